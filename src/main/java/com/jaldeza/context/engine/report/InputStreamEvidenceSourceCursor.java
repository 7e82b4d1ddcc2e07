package com.jaldeza.context.engine.report;

import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamEvidenceSourceCursor extends AbstractReaderEvidenceSourceCursor {

    public InputStreamEvidenceSourceCursor(InputStream inputStream) {
        // Read with the default charset, as the file cursor does.
        super(new InputStreamReader(inputStream));
    }
}
