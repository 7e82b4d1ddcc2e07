package com.jaldeza.context.common.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows to a file in UTF-8, one line per row, joined as CsvRow does (plain commas, no
 * quoting). A null item is written as an empty cell.
 */
public class FileCsvOutputSource implements CsvOutputSource {

  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final File file;

  private BufferedWriter writer;

  /**
   * The file is created or overwritten by the first row, so a source that gets no row (the context
   * shell makes one for every batch report) leaves an existing file alone.
   */
  public FileCsvOutputSource(File file) throws IOException {
    this.file = file;
  }

  @Override
  public void addRow(List<Object> items) throws IOException {
    if (writer == null) {
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF8));
    }
    List<String> itemsAsStrings = new ArrayList<String>();
    for (Object item : items) {
      itemsAsStrings.add(item == null ? "" : item.toString());
    }
    writer.write(new CsvRow(itemsAsStrings).asString());
    writer.newLine();
  }

  @Override
  public void close() throws IOException {
    if (writer != null) {
      writer.close();
    }
  }
}
