/*
 * Reads evidence from a named file through the reader-based cursor base class.
 */
package com.jaldeza.context.engine.report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class FileEvidenceSourceCursor extends AbstractReaderEvidenceSourceCursor {

    public FileEvidenceSourceCursor(String evidenceFileName) throws FileNotFoundException {
        // FileReader built without a charset decodes with the platform default charset.
        super(new FileReader(new File(evidenceFileName)));
    }
}
