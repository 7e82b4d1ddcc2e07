/*
 * Stand-in for com.tridion.ambientdata.AmbientDataException of the ambient-data framework (not served by
 * any registry), written from this project's callers (ContextEngineClaimProcessor and its config provider):
 * the checked exception of claim processing.
 */
package com.tridion.ambientdata;

public class AmbientDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public AmbientDataException(Throwable cause) {
        super(cause);
    }

    public AmbientDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
