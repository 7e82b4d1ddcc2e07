/*
 * Sink for CSV output: each addRow call takes one row's values, close ends the output, and both
 * may throw IOException.
 */
package com.jaldeza.context.common.csv;

import java.io.IOException;
import java.util.List;

public interface CsvOutputSource {
  void addRow(List<Object> items) throws IOException;

  void close() throws IOException;
}
