package com.jaldeza.context.commons.csv;

import java.io.IOException;
import java.util.List;

/**
 * Interface to an output source that CSV rows are written to.
 *
 */
public interface CsvOutputSource {

    /**
     * Add a new row to the current output source.
     *
     * @param itemsInRow The items in the row
     * @throws IOException When the output source throws an exception.
     */
    void addRow(List<Object> itemsInRow) throws IOException;

    /**
     * Close the output source.
     *
     * @throws IOException When the output source throws an exception.
     */
    void close() throws IOException;
}
