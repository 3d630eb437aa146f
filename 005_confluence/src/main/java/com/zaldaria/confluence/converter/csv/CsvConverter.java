/*
 * Entry point for CSV conversion. toCsv passes a list whose elements are all maps to
 * ListMapCsvConverter, which writes it to the stream. fromCsv parses a CSV string with the default
 * format into a parser that the caller reads records from.
 */
package com.zaldaria.confluence.converter.csv;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/*
 * Exposes methods to convert to and from CSV formats. This class uses the Apache Commons CSV library
 * with the DEFAULT CSV format.
 */
public class CsvConverter {

  public static void toCsv(final Object obj, final OutputStream out) throws IllegalCSVCharacterException {
    final Type listOfMapsType = new TypeToken<List<Map<String, String[]>>>() {
    }.getType();
    // Any other object, including a non-list, writes nothing and raises no error; an empty list
    // passes allMatch and is handed on.
    if (obj instanceof List && ((List<?>) obj).stream().allMatch(item -> item instanceof Map)) {
      ListMapCsvConverter.convertListToOutputStream(obj, out);
    }
  }

  public static CSVParser fromCsv(final String csv) throws IllegalCSVCharacterException {
    final CSVFormat csvFormat = CSVFormat.DEFAULT;

    try {
      return CSVParser.parse(csv, csvFormat);
    } catch (final IOException e) {
      // Parse I/O failures surface as the checked CSV exception, with the original as cause.
      throw new IllegalCSVCharacterException(
          "Unable to execute CSV conversion. The object to convert may contain illegal characters", e);
    }
  }
}
