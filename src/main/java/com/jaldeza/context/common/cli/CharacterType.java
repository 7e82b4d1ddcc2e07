package com.jaldeza.context.common.cli;

/**
 * Types of character read from the terminal.
 */
public enum CharacterType {
  /**
   * START belongs to a character built without reading input. QUIT marks end of stream.
   */
  START, END, BACK, ARROW_UP, ARROW_DOWN, DISPLAY, QUIT;
}
