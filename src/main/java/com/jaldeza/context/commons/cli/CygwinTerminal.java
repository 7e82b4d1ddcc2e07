package com.jaldeza.context.commons.cli;

public class CygwinTerminal extends UnixTerminal {

    @Override
    protected String createSttyCommand(String param) {
        return "stty " + param;
    }

    @Override
    public void cancelArrowUp() {
        // Arrow up only moves to a new line.
        System.out.print('\n');
    }


    @Override
    // Cygwin doesn't appear to need to correct the visibility of the screen
    public void backDeleteVisible(int numberOfBacks) {
    }
}
