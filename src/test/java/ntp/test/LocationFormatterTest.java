/*
 * Runs the block and cluster location programs end to end on small location.csv inputs and checks
 * the per-state CSV files they leave behind. Each test builds a working folder with folder(),
 * starts the program in a child JVM with run(), and reads every output file back with outputs().
 * Rows are compared as sets of "|"-joined values, so the order of rows and files does not matter.
 * One test also checks the log file's name against the run time. Another counts this JVM's open
 * file descriptors around CSVReader.readCSVFile.
 */
package ntp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import ntp.utils.CSVReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Runs each program's main in a child JVM started in a fresh working folder, as a user does, and
 * reads once through CSVReader in this JVM to count its open files.
 */
public class LocationFormatterTest {

    /**
     * A two-state tree in which each row's ParentId holds its parent's UUID; states have an empty
     * ParentId, and each state has one district and one block.
     */
    private static final String STATES = "UUID,Code,Name,ParentId,Type\n"
            + "s1,KA,Karnataka,,state\ns2,TN,Tamil Nadu,,state\n"
            + "d1,KA01,North,s1,district\nd2,TN01,South,s2,district\n"
            + "b1,KA0101,Hill,d1,block\nb2,TN0101,Coast,d2,block\n";
    /**
     * Twelve columns, written the way outputs() joins values, because each output file's header
     * line is read back and compared like any other row.
     */
    private static final String BLOCK_HEADER = "State UUID|State Code|State Name|District UUID|District Code|District Name"
            + "|Block UUID|Block Code|Block Name|School UUID|School Code|School Name";
    private static final String CLUSTER_HEADER = "State UUID|State Code|State Name|District UUID|District Code|District Name"
            + "|Block UUID|Block Code|Block Name|Cluster UUID|Cluster Code|Cluster Name|School UUID|School Code|School Name";

    /** The children's time zone, where it is now afternoon, so a 12-hour log name would show. */
    private static final String ZONE = "GMT+" + (15 - new Date().getTime() / 3600000 % 24 + 24) % 24;

    /**
     * The rule gives each test a fresh directory, removed afterwards; it also holds the file that
     * takes each child's console output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blockProgramWritesARowPerSchoolPerStateAndLogsOnThe24HourClock() throws Exception {
        File dir = folder(STATES + "h1,1001,Alpha,b1,school\nh2,1002,Beta,b1,school\nh3,2001,Gamma,b2,school\ns3,AP,,,state\n", true);
        // This is cut down to whole seconds because the log name carries no milliseconds. A run
        // starting at 12:00:05.700 names its log 12:00:05, which parses to 12:00:05.000 and would
        // otherwise fall before the start.
        long before = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(0, run(LocationFormatterBlock.class, dir));
        long after = System.currentTimeMillis();

        Map<String, Set<String>> expected = new HashMap<>();
        expected.put("KA_Karnataka.csv", rows(BLOCK_HEADER, "s1|KA|Karnataka|d1|KA01|North|b1|KA0101|Hill|h1|1001|Alpha",
                "s1|KA|Karnataka|d1|KA01|North|b1|KA0101|Hill|h2|1002|Beta"));
        expected.put("TN_Tamil Nadu.csv", rows(BLOCK_HEADER, "s2|TN|Tamil Nadu|d2|TN01|South|b2|TN0101|Coast|h3|2001|Gamma"));
        // State s3 has no children, yet it still gets one row: its UUID and code, an empty name,
        // and nine empty columns, twelve in all.
        expected.put("AP_.csv", rows(BLOCK_HEADER, "s3|AP||||||||||"));
        assertEquals(expected, outputs(dir));

        String[] logs = new File(dir, "logs").list((d, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss");
        // ZONE sets the child's local hour to 15 at start. At 09 UTC it is GMT+6, and 9 + 6 = 15.
        // A name written with a 12-hour pattern would read 03, parse twelve hours early, and fail
        // the range check.
        format.setTimeZone(TimeZone.getTimeZone(ZONE));
        // DateFormat.parse stops once the pattern is matched, so the trailing ".log" is ignored.
        Date logged = format.parse(logs[0].replace("LocationFormatter_Log_", ""));
        assertTrue(logs[0], logged.getTime() >= before && logged.getTime() <= after);
    }

    @Test
    public void clusterProgramWritesARowPerSchoolPerState() throws Exception {
        File dir = folder(STATES + "c1,KA010101,Lake,b1,cluster\nc2,TN010101,Bay,b2,cluster\n"
                + "h1,1001,Alpha,c1,school\nh2,1002,Beta,c1,school\nh3,2001,Gamma,c2,school\n", true);
        assertEquals(0, run(LocationFormatterCluster.class, dir));

        Map<String, Set<String>> expected = new HashMap<>();
        expected.put("KA_Karnataka.csv", rows(CLUSTER_HEADER,
                "s1|KA|Karnataka|d1|KA01|North|b1|KA0101|Hill|c1|KA010101|Lake|h1|1001|Alpha",
                "s1|KA|Karnataka|d1|KA01|North|b1|KA0101|Hill|c1|KA010101|Lake|h2|1002|Beta"));
        expected.put("TN_Tamil Nadu.csv", rows(CLUSTER_HEADER,
                "s2|TN|Tamil Nadu|d2|TN01|South|b2|TN0101|Coast|c2|TN010101|Bay|h3|2001|Gamma"));
        assertEquals(expected, outputs(dir));
    }

    /** A blank Type, a state without districts, a name with a comma and empty names at every level. */
    @Test
    public void edgeRowsKeepTheirColumns() throws Exception {
        // Row x1 has a blank Type, so it must not count as KA's district; the expected KA row
        // therefore has only state columns. The quoted name keeps its comma in both the file name
        // and the row.
        File dir = folder("UUID,Code,Name,ParentId,Type\n"
                + "s1,KA,\"Kar, nataka\",,state\nx1,KA09,Ghost,s1,\n"
                + "s2,TN,,,state\nd2,TN01,,s2,district\nb2,TN0101,,d2,block\nc2,TN010101,,b2,cluster\nh2,2001,,c2,school\n", true);
        assertEquals(0, run(LocationFormatterCluster.class, dir));

        Map<String, Set<String>> expected = new HashMap<>();
        expected.put("KA_Kar, nataka.csv", rows(CLUSTER_HEADER, "s1|KA|Kar, nataka||||||||||||"));
        // With every name empty, the codes and UUIDs still fill their columns, and the file name
        // becomes the code plus "_".
        expected.put("TN_.csv", rows(CLUSTER_HEADER, "s2|TN||d2|TN01||b2|TN0101||c2|TN010101||h2|2001|"));
        assertEquals(expected, outputs(dir));
    }

    /** No input/location.csv ends quietly after the warning; no logs folder fails before any output. */
    @Test
    public void writesNothingWithoutInputOrLogsFolder() throws Exception {
        // The input folder is never created, but the logs folder exists, so the warning has
        // somewhere to go.
        File noInput = folder(null, true);
        assertEquals(0, run(LocationFormatterBlock.class, noInput));
        assertEquals(new HashMap<String, Set<String>>(), outputs(noInput));
        File log = new File(noInput, "logs").listFiles((d, name) -> name.endsWith(".log"))[0];
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("File Not Found"));

        File noLogs = folder(STATES, false);
        // With the input present but no logs folder, the program exits with status 1 and writes no
        // output.
        assertEquals(1, run(LocationFormatterBlock.class, noLogs));
        assertEquals(new HashMap<String, Set<String>>(), outputs(noLogs));
    }

    /**
     * The output folder is always created, because outputs() lists it; the input is written as
     * UTF-8.
     */
    private File folder(String locations, boolean logs) throws IOException {
        File dir = tmp.newFolder();
        new File(dir, "output").mkdir();
        if (logs) {
            new File(dir, "logs").mkdir();
        }
        if (locations != null) {
            new File(dir, "input").mkdir();
            Files.write(new File(dir, "input/location.csv").toPath(), locations.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** Reading the input leaves no file open. */
    @Test
    public void readerClosesTheInputFile() throws Exception {
        String input = new File(folder(STATES, true), "input/location.csv").getPath();
        String[] header = { "UUID", "Code", "Name", "ParentId", "Type" };
        // The first read loads commons-csv, whose jar then stays open; the second is counted.
        CSVReader.readCSVFile(header, input, Logger.getLogger("test"));
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        // STATES has seven lines, counting its header, and the reader must return seven entries.
        assertEquals(7, CSVReader.readCSVFile(header, input, Logger.getLogger("test")).size());
        // Equal counts before and after the second read mean every descriptor the read opened has
        // been closed. The cast on the line above works only on a Unix-like JVM.
        assertEquals(open, os.getOpenFileDescriptorCount());
    }

    /** Starts the program in dir and returns its exit status. */
    private int run(Class<?> program, File dir) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child inherits this JVM's class path, so the program and commons-csv resolve. Using
        // dir as its working directory makes the relative input, output and logs paths land in the
        // test folder.
        Process process = new ProcessBuilder(java, "-Duser.timezone=" + ZONE, "-cp", System.getProperty("java.class.path"), program.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        return process.waitFor();
    }

    private static Set<String> rows(String... rows) {
        // As a set, a duplicate row counts only once.
        return new HashSet<>(Arrays.asList(rows));
    }

    /** Each written file's rows, the values of a row joined with "|". */
    private static Map<String, Set<String>> outputs(File dir) throws IOException {
        Map<String, Set<String>> files = new HashMap<>();
        for (File file : new File(dir, "output").listFiles()) {
            Set<String> rows = new HashSet<>();
            try (Reader reader = new FileReader(file)) {
                // Output is parsed with CSVFormat.DEFAULT, the same format CSVWriter prints, so
                // quoted commas come back inside one value.
                for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
                    List<String> values = new ArrayList<>();
                    record.forEach(values::add);
                    rows.add(String.join("|", values));
                }
            }
            files.put(file.getName(), rows);
        }
        return files;
    }
}
