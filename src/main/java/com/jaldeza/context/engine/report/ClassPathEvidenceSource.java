/*
 * Reads evidence from a resource found through this class's class loader.
 */
package com.jaldeza.context.engine.report;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassPathEvidenceSource extends InputStreamEvidenceSource {
    private static final Logger LOG = LoggerFactory.getLogger(ClassPathEvidenceSource.class);

    /**
     * The constructor fails with IOException when the resource is absent.
     */
    public ClassPathEvidenceSource(String classPathUri) throws IOException {
        super(createInputStream(classPathUri));
        LOG.debug("Created class path evidence source {}", classPathUri);
    }

    /**
     * This helper is static because it runs inside the super call, before the instance exists.
     */
    private static InputStream createInputStream(String classPathUri) throws IOException {
        InputStream inputStream = ClassPathEvidenceSource.class
                .getClassLoader()
                .getResourceAsStream(classPathUri);
        // getResourceAsStream signals a missing resource with null, and that null is turned into
        // an IOException here.
        if (inputStream == null) {
            throw new IOException("Cannot find resource at " + classPathUri);
        }
        return inputStream;
    }

}
