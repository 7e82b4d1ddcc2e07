/*
 * Loads the CSV rows of a file at construction and closes the file stream whether or not load
 * throws.
 */
package com.jaldeza.context.common.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public class FileCsvInputSource extends InputStreamCsvInputSource {

  public FileCsvInputSource(Path path) throws IOException {
    InputStream inputStream = new FileInputStream(path.toFile());
    try {
      load(inputStream);
    } finally {
      inputStream.close();
    }
  }
}
