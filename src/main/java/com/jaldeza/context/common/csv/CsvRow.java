/*
 * Holds one CSV line both as its text and as a list of trimmed fields. Text input is split on
 * commas outside double quotes, the quotes themselves are dropped, and a backslash makes the next
 * character literal. A list input is joined with commas and no quoting, so fields containing
 * commas do not survive a round trip.
 */
package com.jaldeza.context.common.csv;

import com.jaldeza.context.common.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class parses a CsvRow
 */
public class CsvRow {
  private final String rowAsString;
  private final List<String> items;

  public CsvRow(String rowAsString) {
    this.rowAsString = rowAsString;
    items = parseRow(rowAsString);
  }

  public CsvRow(List<String> items) {
    this.items = items;
    this.rowAsString = StringUtils.join(items, ",");
  }

  private List<String> parseRow(String rowAsString) {
    char[] chars = rowAsString.toCharArray();
    List<String> items = new ArrayList<String>();
    boolean inQuotes = false;
    boolean escaping = false;
    StringBuilder sb = new StringBuilder();
    // Given the input a, "b,c" ,d\,e the loop yields three fields: "a", then " b,c " trimmed to
    // "b,c", then "d,e" because the escaped comma is appended as text.
    for (char aChar : chars) {
      if (!escaping) {
        if (aChar == '"') {
          inQuotes = !inQuotes;
        } else if (!inQuotes && aChar == ',') {
          add(items, sb);
          sb = new StringBuilder();
        } else if (aChar == '\\') {
          escaping = true;
        } else {
          sb.append(aChar);
        }
      } else {
        sb.append(aChar);
        escaping = false;
      }
    }
    // A trailing empty field is dropped: "a,b," gives two items and an empty line gives none, but
    // a last field of only spaces is kept as "".
    if (sb.length() > 0) {
      add(items, sb);
    }
    return items;
  }

  private void add(List<String> items, StringBuilder sb) {
    items.add(sb.toString().trim());
  }

  public int size() {
    return items.size();
  }

  public List<String> getItems() {
    return items;
  }

  public String getItem(int index) {
    return items.get(index);
  }

  public String asString() {
    return rowAsString;
  }
}
