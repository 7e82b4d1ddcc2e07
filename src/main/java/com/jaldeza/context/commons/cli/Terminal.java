package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.OsUtils;
import com.jaldeza.context.commons.lang.StringUtils;
import com.jaldeza.context.commons.logging.DependencySafeLogger;

/**
 * REUSABLE CLASS
 * <p/>
 * Console capture input including key presses and special characters.
 */
public abstract class Terminal {
    private static final DependencySafeLogger LOG = new DependencySafeLogger(Terminal.class);
    /**
     * In this class these flags only record the requested mode. Subclasses apply it to the device.
     */
    private boolean lineBuffering;
    private boolean echo;

    /**
     * Initialise the terminal, called after construction.
     */
    public void initialise() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Initialising " + getClass().getName());
        }
    }

    /**
     * Called during program termination to clean up any resources.
     */
    public void close() {
        // do nothing
    }

    /**
     * Instantiate a terminal.
     *
     * @return The initialised terminal for the current environment
     */
    public static Terminal create() {
        // Cygwin is checked inside the Unix-shell branch, so it takes precedence over the plain
        // Unix terminal. Every other environment gets the Windows terminal.
        Terminal terminal;
        if (OsUtils.isUnixShell()) {
            if (OsUtils.isCygwin()) {
                terminal = new CygwinTerminal();
            } else {
                terminal = new UnixTerminal();
            }
        } else {
            terminal = new WindowsTerminal();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Created " + terminal.getClass().getName());
        }
        // initialise runs after construction so that subclasses can capture device state, as
        // UnixTerminal does with stty.
        terminal.initialise();
        return terminal;
    }

    public void setLineBuffering(boolean lineBuffering) {
        this.lineBuffering = lineBuffering;
    }

    public boolean isLineBuffering() {
        return lineBuffering;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public boolean isEcho() {
        return echo;
    }

    /**
     * The terminal supports the ASCII control code \r as return character.
     * If the current thread is running in an environment which supports \r as function to reset the output cursor
     * to its initial position at current line, then we can use this feature to reset the current line.
     */
    public void resetLine(int lineLength) {
        // Carriage return, then lineLength spaces, then carriage return again leaves the cursor at
        // column 0 of a blank line. Text longer than lineLength leaves characters behind.
        displayLineFeed();
        clearLine(lineLength);
        displayLineFeed();
    }

    /**
     * The terminal supports the ASCII control code \r as return character.
     * If the current thread is running in an environment which supports \r as function to reset the output cursor
     * to its initial position at current line, then we can use this feature to reset the current line.
     */
    protected void displayLineFeed() {
        System.out.print("\r");
    }

    /**
     * Serves as helper for reset line.
     *
     * @param lineLength Number of spaces to print
     */
    protected void clearLine(int lineLength) {
        System.out.print(StringUtils.repeat(" ", lineLength));
    }

    /**
     * Method to emulate "backspace"
     *
     * @param numberOfBacks Number of times to backspace
     */
    public void backDelete(final int numberOfBacks) {
        for (int i = 0; i < numberOfBacks; i++) {
            // delete character just before cursor
            System.out.print("\b \b");
        }
    }

    /**
     * Emulate "backspace" visible on terminal
     *
     * @param numberOfBacks Number of times to backspace
     */
    public void backDeleteVisible(int numberOfBacks) {
        // Here this behaves the same as backDelete. Subclasses may override it separately.
        backDelete(numberOfBacks);
    }

    /**
     * Reset state after hitting arrow up
     */
    public void cancelArrowUp() {
        // do nothing
    }
}
