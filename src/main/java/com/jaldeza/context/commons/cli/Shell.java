package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.logging.DependencySafeLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Utility class for executing commands on the shell.
 * Commands are run through {@code sh}, so this class is not cross-platform.  */
public final class Shell {

	/**
	 * Only static members; not meant to be instantiated.
	 */
	private Shell() {
	}

	private static final DependencySafeLogger LOG = new DependencySafeLogger(UnixTerminal.class);

	public static String exec(String cmd) throws IOException, InterruptedException {
		// The whole command goes to sh as one argument, so the shell handles quoting, pipes and
		// redirects.
		return exec(new String[]{"sh", "-c", cmd});
	}
    
	private static String exec(String[] cmd) throws IOException, InterruptedException {
        // Standard error is merged into standard output, so a command that fills the error pipe
        // cannot block while standard output is read.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream inputStream = process.getInputStream();
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        int c;
        // The result holds standard output and standard error in the order they were written.
        while ((c = inputStream.read()) != -1) {
        	byteOutputStream.write(c);
        }
        // The exit status is not checked or returned; callers get only the combined, trimmed
        // output.
        process.waitFor();
        String response = new String(byteOutputStream.toByteArray()).trim();
        if (LOG.isDebugEnabled()) {
        	LOG.debug("Response from shell " + Arrays.toString(cmd) + " : " + response);
        }
        return response;
	}
}
