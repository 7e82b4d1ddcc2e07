package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.logging.DependencySafeLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shell interaction.
 */
public final class Shell {

    /** The logger instance. */
    private static final DependencySafeLogger LOG = new DependencySafeLogger(UnixTerminal.class);

    /**
     * Private constructor to prevent instantiating this utility class.
     */
    private Shell() {
    }

    /**
     * Runs a command in the shell and returns the result.
     * 
     * @param cmd The command to run.
     * @return The result of the command.
     * @throws IOException
     */
    public static String exec(final String cmd) throws IOException, InterruptedException {
        // Going through "sh -c" lets the shell parse pipes and quoting in cmd. sh must be
        // available.
        return exec(new String[] {"sh", "-c", cmd});
    }

    /**
     * Runs a command in the shell and returns the result.
     * 
     * @param cmd The array of parts of the command to run.
     * @return The result of the command.
     * @throws IOException
     */
    private static String exec(final String[] cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, so a command that writes much to stderr cannot block
        // while stdout is read.
        final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        int c;
        final InputStream inputStream = process.getInputStream();
        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        // stdout and stderr end up in one buffer, in the order they were written.
        while ((c = inputStream.read()) != -1) {
            byteOutputStream.write(c);
        }

        // Only the combined text is returned. The exit status is not.
        process.waitFor();

        // Decoded with the platform default charset and trimmed.
        final String response = new String(byteOutputStream.toByteArray()).trim();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Response from shell : " + response);
        }
        return response;
    }
}
