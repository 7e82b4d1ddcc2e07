package com.jaldeza.context.image.api.exception;

/**
 * Thrown when a transformation URI cannot be parsed into a source image and rules.
 */
public class UriParsingException extends TransformationException {

    private static final long serialVersionUID = 1L;

    public UriParsingException(String message) {
        super(message);
    }

    public UriParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
