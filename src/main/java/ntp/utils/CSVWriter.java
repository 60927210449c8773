/*
 * Writes a list of strings as a single CSV record to a writer the caller supplies, opens, and
 * closes; the method keeps no state between calls.
 */
package ntp.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.csv.CSVFormat;

public class CSVWriter {

    /**
     * Writes the values as one record in CSVFormat.DEFAULT, the format CSVReader reads, so a value
     * holding a comma or a quote is quoted and reads back whole.
     */
    public static void writeLine(Writer writer, List<String> values) throws IOException
    {
        CSVFormat.DEFAULT.printRecord(writer, values.toArray());
    }
}
