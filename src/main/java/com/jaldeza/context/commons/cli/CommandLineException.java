/*
 * Checked exception for command-line failures; its constructors take a cause, a message, or a
 * message and an exception.
 */
package com.jaldeza.context.commons.cli;

public class CommandLineException extends Exception {

    private static final long serialVersionUID = 8034068348914495782L;

    public CommandLineException(Throwable t) {
        super(t);
    }

    public CommandLineException(String message) {
        super(message);
    }

    public CommandLineException(String message, Exception e) {
        super(message, e);
    }
}
