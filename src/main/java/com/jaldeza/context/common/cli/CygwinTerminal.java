package com.jaldeza.context.common.cli;

/**
 * Terminal interaction on a cygwin machine.
 */
public class CygwinTerminal extends UnixTerminal {

    @Override
    protected String createSttyCommand(final String args) {
        return "stty " + args;
    }

    /**
     * Instead of erasing, an arrow up moves to a fresh line.
     */
    @Override
    public void cancelArrowUp() {
        // Move to a new line
        print("\n");
    }

    /**
     * No echoed sequence characters are erased here.
     */
    @Override
    public void backDeleteVisible(int numberOfBacks) {
        // Intentionally does nothing
    }
}
