package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.logging.DependencySafeLogger;

import java.io.IOException;

class UnixTerminal extends Terminal {

    private static final DependencySafeLogger LOG = new DependencySafeLogger(UnixTerminal.class);
    private String originalTty;

    @Override
    public void initialise() {
        // initialise terminal support
        originalTty = stty("-g");

        super.initialise();
    }

    @Override
    public void close() {
        // This restores the settings captured in initialise.
        if (originalTty != null) {
            stty(originalTty);
        }
    }

    /**
     * stty Run the system command as a shell command. We need this for
     * setup terminal.
     *
     */
    protected String stty(final String args) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("calling stty using Shell " + args);
            }
            return Shell.exec(createSttyCommand(args));
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        // Failures are only logged, and null is returned in their place.
        return null;
    }

    /**
     * Create stty command.
     *
     * @param args arguments for stty command
     * @return a complete stty command
     */
    protected String createSttyCommand(final String args) {
        // Input is redirected from /dev/tty so that stty acts on the controlling terminal, because
        // the child's standard input is a pipe from ProcessBuilder.
        return "stty " + args + " < /dev/tty";
    }

    @Override
    public void setLineBuffering(boolean lineBuffering) {
        String result;
        if (lineBuffering) {
            // icanon restores line-at-a-time input.
            result = stty("icanon");
        } else {
            // min 1 means a read returns as soon as at least one character is there
            result = stty("-icanon min 1");
        }
        if (result != null) {
            super.setLineBuffering(lineBuffering);
        }
    }

    @Override
    public void setEcho(boolean echo) {
        String result;
        if (echo) {
            result = stty("echo");
        } else {
            result = stty("-echo");
        }
        if (result != null) {
            super.setEcho(echo);
        }
    }
}
