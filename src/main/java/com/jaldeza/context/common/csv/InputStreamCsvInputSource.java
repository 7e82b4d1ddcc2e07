/*
 * Reads a UTF-8 stream line by line into CsvRow objects, skipping lines that start with '#', and
 * holds the rows in memory for getRows. The protected no-argument constructor lets a subclass open
 * its own stream and then call load.
 */
package com.jaldeza.context.common.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class InputStreamCsvInputSource implements CsvInputSource {
  private List<CsvRow> rows = new ArrayList<>();
  private static final Charset UTF8 = Charset.forName("UTF-8");

  protected InputStreamCsvInputSource() {
    // No-op
  }

  public InputStreamCsvInputSource(InputStream inputStream) throws IOException {
    load(inputStream);
  }

  /**
   * Closes the reader, and with it the given stream, when done; calling it again appends to the
   * same rows list.
   */
  protected void load(final InputStream inputStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines starting with '#' are comments
        if (!line.startsWith("#")) {
          rows.add(new CsvRow(line));
        }
      }
    } finally {
      reader.close();
    }
  }

  @Override
  public List<CsvRow> getRows() {
    // Returns the internal list itself, so changes made by a caller show up in later calls.
    return rows;
  }
}
