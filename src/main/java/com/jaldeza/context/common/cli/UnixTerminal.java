/*
 * Drives a Unix terminal by running stty against /dev/tty through Shell.exec. initialise saves the
 * current settings with "stty -g", and close restores them only if that save succeeded. The
 * buffering and echo setters switch canonical mode and echo on the real terminal. They update the
 * inherited flag only when stty returned non-null output, so a failed call leaves the stored flag
 * unchanged.
 */
package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.logging.DependencySafeLogger;

import java.io.IOException;

class UnixTerminal extends Terminal {
  private static final DependencySafeLogger LOG = new DependencySafeLogger(UnixTerminal.class);
  private String originalTty;


  @Override
  public void initialise() {
    // Grab the terminal config so we can restore it later on
    originalTty = stty("-g");
    super.initialise();
  }

  @Override
  public void close() {
    if (originalTty != null) {
      stty(originalTty);
    }
  }

  /**
   * Returns the command output, or null on IOException or InterruptedException. On interruption
   * the thread's interrupt flag is set again so callers can still see it.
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
      Thread.currentThread().interrupt();
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  protected String createSttyCommand(final String args) {
    // Redirecting input from /dev/tty makes stty act on the controlling terminal rather than on
    // whatever the process input happens to be.
    return "stty " + args + " < /dev/tty";
  }


  @Override
  public void setLineBuffering(boolean lineBuffering) {
    String result;
    if (lineBuffering) {
      result = stty("icanon");
    } else {
      // "-icanon min 1" lets a read return as soon as one character is typed instead of waiting
      // for Enter.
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
