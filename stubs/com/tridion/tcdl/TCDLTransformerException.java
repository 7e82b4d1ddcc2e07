/*
 * Stand-in for com.tridion.tcdl.TCDLTransformerException of the TCDL engine (not served by any registry),
 * written from this project's callers (renderer.*, transformer.*): the checked exception of tag
 * transformation and rendering.
 */
package com.tridion.tcdl;

public class TCDLTransformerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TCDLTransformerException(String message) {
        super(message);
    }

    public TCDLTransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
