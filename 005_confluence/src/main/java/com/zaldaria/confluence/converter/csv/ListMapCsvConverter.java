/*
 * Writes a list of maps as CSV: the union of all map keys becomes the header, and each map becomes
 * one record. convertListToOutputStream builds the header format from the keys.
 * writeToOutputStream wraps the stream in a buffered writer, prints each record through CSVPrinter
 * and flushes. I/O failures become IllegalCSVCharacterException; the stream is flushed but not
 * closed, so the caller still owns it.
 */
package com.zaldaria.confluence.converter.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

class ListMapCsvConverter {

    /**
     *
     * @param obj the object to be converted
     * @param out the output stream that the converted object will be written to
     * @throws IllegalCSVCharacterException invalid character used within a column name or data value
     */
    static void convertListToOutputStream (final Object obj, final OutputStream out) throws IllegalCSVCharacterException {

        // Only the elements were checked to be maps; a value that is not a String[] fails with
        // ClassCastException when buildRow reads it.
        final List<Map<String, String[]>> listToConvert = (List<Map<String, String[]>>) obj;

        final Set<String> columnNames = extractColumns(listToConvert);

        final CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader(columnNames.stream().toArray(String[]::new));

        writeToOutputStream(out, listToConvert, csvFormat);
    }

    /**
     *
     * @return column names as a set
     */
    private static Set<String> extractColumns(final List<Map<String, String[]>> listToConvert) {
        // LinkedHashSet keeps first-seen order and drops repeats, e.g. keys [a,b] then [b,c] give
        // header a,b,c.
        final Set<String> columnNames = new LinkedHashSet<>();
        listToConvert.forEach(ob -> columnNames.addAll(ob.keySet()));
        return columnNames;
    }

    private static List<String> buildRow(final Map<String, String[]> obj, final Set<String> columnNames) {
        final List<String> row = new ArrayList<>();
        columnNames.forEach(colName -> {
            final String[] content = obj.get(colName);
            // A key missing from this map gives an empty cell; {"x":["1","2"]} gives the cell 1,2,
            // which the printer quotes because it contains the delimiter.
            row.add(String.join(",", content != null ? content : new String[]{""}));
        });
        return row;
    }

    private static void writeToOutputStream(final OutputStream out, final List<Map<String, String[]>> listToConvert, final CSVFormat csvFormat) throws IllegalCSVCharacterException {
        final Writer writer = new BufferedWriter(new OutputStreamWriter(out));

        CSVPrinter csvPrinter;
        try {
            csvPrinter = new CSVPrinter(writer, csvFormat);
            writeListToCsvPrint(listToConvert, csvPrinter);

            // Without this flush, records could stay in the BufferedWriter and never reach the
            // stream.
            csvPrinter.flush();
        } catch (final IOException e) {

            throw new IllegalCSVCharacterException(
                    "Unable to execute CSV conversion. The object to convert may contain illegal characters", e);
        }
    }

    private static void writeListToCsvPrint(final List<Map<String, String[]>> listToConvert, final CSVPrinter csvPrinter) throws IllegalCSVCharacterException {
        for (final Map<String, String[]> item : listToConvert) {
            try {
                // The columns are recomputed from the same list for each item, so every row
                // follows the header order.
                csvPrinter.printRecord(buildRow(item, extractColumns(listToConvert)));
            } catch (final IOException e) {
                throw new IllegalCSVCharacterException(
                        "Unable to execute CSV conversion. The object to convert may contain illegal characters", e);
            }
        }
    }
}
