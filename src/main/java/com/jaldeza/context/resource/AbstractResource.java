package com.jaldeza.context.resource;

import java.util.Map;

/**
 * A named resource whose content type is looked up by the extension of its name in the
 * extension to content type mappings (the resource.contentType settings).
 */
public abstract class AbstractResource {

    private Map<String, String> mimeMappings;
    private String fileName;

    public void setMimeMappings(Map<String, String> mimeMappings) {
        this.mimeMappings = mimeMappings;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The text after the last dot of the name, lower-cased, e.g. "png" for "file:/tmp/a.PNG".
     */
    public String getContentTypeExtension() {
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * Null when the extension has no mapping.
     */
    public String getContentType() {
        return mimeMappings.get(getContentTypeExtension());
    }
}
