/*
 * Abstract console wrapper. create() picks the subclass from OsUtils checks: Cygwin, then any
 * other Unix shell, and otherwise Windows. It then calls initialise() before returning, so callers
 * receive a terminal that is already set up. Line buffering and echo are plain flags here, which
 * subclasses can override to change the real terminal first. All output goes through print to
 * System.out, and resetLine and backDelete are built on it.
 */
package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.OsUtils;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.common.logging.DependencySafeLogger;

public abstract class Terminal {
  private static final DependencySafeLogger LOG = new DependencySafeLogger(Terminal.class);
  private boolean lineBuffering;
  private boolean echo;

  // Hook to initialise the terminal
  public void initialise() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Initialising " + getClass().getName());
    }
  }

  // Hook to close the terminal
  public void close() {}

  public static Terminal create() {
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
    // Runs after the subclass is chosen, so subclass setup, such as saving terminal settings,
    // happens before any caller uses the terminal.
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
   * Prints a carriage return, lineLength spaces, then another carriage return, which leaves the
   * cursor at the start of a blanked line; lineLength 5 prints "\r     \r".
   */
  public void resetLine(int lineLength) {
    displayLineFeed();
    clearLine(lineLength);
    displayLineFeed();
  }

  protected void print(String message) {
    System.out.print(message);
  }

  protected void displayLineFeed() {
    print("\r");
  }

  protected void clearLine(int lineLength) {
    print(StringUtils.repeat(" ", lineLength));
  }

  public void backDelete(int numberOfBacks) {
    for (int i = 0; i < numberOfBacks; i++) {
      // Each "\b \b" steps back one column, overwrites that character with a space and steps back
      // again, so 3 calls erase the last 3 characters.
      print("\b \b");
    }
  }

  /**
   * In this class it is identical to backDelete, so subclasses can override it separately.
   */
  public void backDeleteVisible(int numberOfBacks) {
    backDelete(numberOfBacks);
  }

  public void cancelArrowUp() {}
}
