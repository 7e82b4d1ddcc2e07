/*
 * Source of parsed CSV rows, which callers read as one list through getRows.
 */
package com.jaldeza.context.common.csv;

import java.util.List;

public interface CsvInputSource {
  public List<CsvRow> getRows();}
