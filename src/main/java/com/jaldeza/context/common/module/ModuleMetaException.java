/*
 * Checked exception raised when module metadata cannot be read, carrying a message, a cause, or
 * both.
 */
package com.jaldeza.context.common.module;

public class ModuleMetaException extends Exception {

    public ModuleMetaException(String message) {
        super(message);
    }

    public ModuleMetaException(String message, Throwable t) {
        super(message, t);
    }

    public ModuleMetaException(Throwable t) {
        super(t);
    }

}
