/*
 * Streams evidence from a named file through the input-stream-based source.
 */
package com.jaldeza.context.engine.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileEvidenceSource extends InputStreamEvidenceSource {

    public FileEvidenceSource(String userAgentsFileName) throws FileNotFoundException {
        // FileInputStream throws FileNotFoundException here when the file cannot be opened.
        super(new FileInputStream(new File(userAgentsFileName)));

    }
}
