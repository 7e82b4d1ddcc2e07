package com.jaldeza.context.common.cli;

/**
 * Top level command line exception for the cli package.
 */
public class CommandLineException extends Exception {

    /** The identifier for the serialisation version of this class. */
    private static final long serialVersionUID = 8034068348914495782L;

    /**
     * Constructor.
     * 
     * @param t The throwable.
     */
    public CommandLineException(final Throwable t) {
        // As with Throwable(Throwable), the message becomes the cause's toString().
        super(t);
    }

    /**
     * Constructor.
     * 
     * @param message The exception message.
     */
    public CommandLineException(final String message) {
        // Checked, unlike Command.CommandException, so callers must declare or handle it.
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message The exception message.
     * @param e the exception context.
     */
    public CommandLineException(final String message, final Exception e) {
        super(message, e);
    }
}
