package com.jaldeza.context.image.api.exception;

/**
 * Thrown when an image cannot be transformed; ImageTransformationManager answers it with the error image.
 */
public class TransformationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransformationException(String message) {
        super(message);
    }

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
