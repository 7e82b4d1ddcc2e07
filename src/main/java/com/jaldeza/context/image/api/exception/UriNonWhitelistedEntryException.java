/*
 * A URI parsing failure that also carries the source image URL it concerns, which callers read
 * back through the getter.
 */
package com.jaldeza.context.image.api.exception;

public class UriNonWhitelistedEntryException extends UriParsingException {

    private static final long serialVersionUID = 1399735716732191686L;
    private String sourceImageUrl;

    public UriNonWhitelistedEntryException(String message, String sourceImageUrl) {
        super(message);
        this.sourceImageUrl = sourceImageUrl;
    }

    public String getSourceImageUrl() {
        return sourceImageUrl;
    }
}
