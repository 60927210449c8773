/*
 * Loads an entire CSV file into memory with Apache Commons CSV, naming columns from the caller's
 * header array. Opening, parsing and fetching run in sequence, each only if the previous step
 * produced its object; every failure is logged as a warning instead of thrown, and the method
 * returns null.
 */
package ntp.utils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVReader {

    /**
     * The first file line is returned as an ordinary record, because an explicit header without a
     * skip setting does not consume it.
     */
    public static List<CSVRecord> readCSVFile(String[] FILE_HEADER_MAPPING,String inputCSVFile, Logger logger)
    {
        FileReader fileReader = null;
        CSVParser csvFileParser = null;
        List<CSVRecord> csvRecords = null;

        //Create the CSVFormat object with the header mapping
        final CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(FILE_HEADER_MAPPING);

        try {
            //Initialize the FileReader object
            fileReader = new FileReader(inputCSVFile);
        } catch (FileNotFoundException e) {
            logger.warning("File Not Found --> " + inputCSVFile);
        }


        //Initialize CSVParser object
        if (fileReader != null) {
            try {
                csvFileParser = new CSVParser(fileReader, csvFileFormat);
            } catch (IOException e) {
                logger.warning("Error while parsing CSV file --> " + inputCSVFile);
            }
        }


        //Get a list of CSV file records
        if (csvFileParser != null) {
            try {
                // Reads every remaining row at once, so each record can be looked up by the
                // supplied column names.
                csvRecords = csvFileParser.getRecords();
            } catch (IOException e) {
                logger.warning("Error while fetching records from CSV file --> " + inputCSVFile);

            }
        }

        //Close the parser and the file reader, whether or not the records were read
        try {
            // The null checks ensure only objects that were actually created get closed.
            if (csvFileParser != null) {
                csvFileParser.close();
            }
            if (fileReader != null) {
                fileReader.close();
            }
        } catch (IOException e) {
            logger.warning("Error while closing CSV file --> " + inputCSVFile);
        }

        // Null means some step failed, while an empty file yields an empty list.
        return csvRecords;
    }
}
