/*
 * Kinds of key press that CommandCharacter assigns; DISPLAY means ordinary input.
 */
package com.jaldeza.context.commons.cli;

public enum CharacterType {
    START, END, BACK, ARROW_UP, ARROW_DOWN, DISPLAY, QUIT
}
