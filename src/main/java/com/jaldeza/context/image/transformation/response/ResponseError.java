package com.jaldeza.context.image.transformation.response;

import java.io.Serializable;

/**
 * An HTTP error status and message sent instead of an image.
 */
public class ResponseError implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int status;
    private final String message;

    public ResponseError(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
