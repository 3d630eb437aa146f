/*
 * Checks that CsvConverter writes lists of rows as CSV and reads CSV text back through a Commons
 * CSV parser, including how failures surface on each side.
 */
package com.zaldaria.confluence.converter.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVException;
import org.apache.commons.csv.CSVParser;
import org.junit.Test;

public class CsvConverterTest {

  /**
   * Keys and values alternate, and each value is wrapped as a one-element array. An odd count of
   * arguments overruns the array.
   */
  private static Map<String, String[]> row(final String... keysAndValues) {
    final Map<String, String[]> row = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      row.put(keysAndValues[i], new String[]{keysAndValues[i + 1]});
    }
    return row;
  }

  @Test
  public void toCsvWritesUnionOfKeysAndEmptyCells() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header is the union of keys in order of first appearance: a and b from the first row,
    // then c from the second. A row missing a key gets an empty cell there, and each record ends
    // with CRLF.
    CsvConverter.toCsv(List.of(row("a", "1", "b", "2"), row("b", "3", "c", "4")), out);
    // The printer quotes an empty first cell.
    assertEquals("a,b,c\r\n1,2,\r\n\"\",3,4\r\n", out.toString());
  }

  @Test
  public void toCsvWritesNothingForOtherObjects() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A plain string and a list of strings both write nothing.
    CsvConverter.toCsv("a,b", out);
    CsvConverter.toCsv(List.of("a", "b"), out);
    assertEquals("", out.toString());
  }

  @Test(expected = IllegalCSVCharacterException.class)
  public void toCsvReportsAFailedWrite() throws Exception {
    // Every write fails, and the test expects the converter to report the failure as
    // IllegalCSVCharacterException.
    CsvConverter.toCsv(List.of(row("a", "1")), new OutputStream() {
      @Override
      public void write(final int b) throws IOException {
        throw new IOException("closed");
      }
    });
  }

  @Test
  public void fromCsv() throws Exception {
    final CSVParser parser = CsvConverter.fromCsv("a,b\r\n1,\"x,y\"\r\n");
    // With no header set, the first line is record 0, so the data row is index 1. The quoted comma
    // stays inside one value.
    assertEquals(List.of("1", "x,y"), parser.getRecords().get(1).toList());
  }

  @Test
  public void fromCsvFailsOnlyWhenRecordsAreRead() throws Exception {
    // An unterminated quote is not seen by fromCsv, which reads nothing yet.
    final CSVParser parser = CsvConverter.fromCsv("a,\"b\nc");
    // Reaching the catch passes the test; falling through fails it.
    try {
      parser.getRecords();
    } catch (final UncheckedIOException e) {
      assertTrue(e.getCause() instanceof CSVException);
      return;
    }
    throw new AssertionError("no exception");
  }
}
