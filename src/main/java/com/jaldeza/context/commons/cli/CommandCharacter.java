/*
 * Reads one key press from an input stream and classifies it as a CharacterType. Multi-code escape
 * sequences are recognised by walking a static tree of SpecialCharacter nodes. Reading starts in
 * the constructor: readCharacter stores one char, then readOtherRequiredCharacters looks it up in
 * the current node. No match gives DISPLAY, a node with a type ends the read, and a node without a
 * type reads the next char. While walking, it asks the Terminal to erase echoed characters, to
 * delete one character on BACK and to cancel ARROW_UP. End of stream gives QUIT.
 */
package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.logging.DependencySafeLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is internal class used to help read individual characters and understand escape sequences and the like within the
 * Terminal class. You should never require direct access to this class.
 */
class CommandCharacter {
    private static final DependencySafeLogger LOG = new DependencySafeLogger(CommandCharacter.class);
    /**
     * The longest sequence in the tree is three codes (27, 91, then 'A' or 'B'). A deeper tree
     * would overflow buffer unless this value grows too.
     */
    private final static int MAX_CHARACTER_BUFFER_LENGTH = 3;
    private final static int DEBUG_STRING_DEFAULT_LENGTH = 16;
    /**
     * Root of the sequence tree, built once in the static block and shared by every instance.
     */
    private static SpecialCharacter specialKeys;
    private final char[] buffer = new char[MAX_CHARACTER_BUFFER_LENGTH];
    private int bufferLength = 0;
    private CharacterType type;
    /**
     * The static block has already run when this initialiser runs, so each instance starts at the
     * root. The walk then replaces this with the matched child node.
     */
    private SpecialCharacter specialCharacter = specialKeys;
    private InputStream inputStream;
    private StringBuilder currentCommand;
    private Terminal terminal;
    private boolean maskCharacters; // Controls whether we print the actual character (false) or a * (true)

    /**
     * inputStream.read() returns -1 at end of stream, and the cast to char turns that into 0xFFFF,
     * the value compared here.
     */
    private static final int END_OF_STREAM = 0xFFFF;
    private static final int ARROW_UP_REFERENCE = 'A';
    private static final int ARROW_DOWN_REFERENCE = 'B';
    private static final int CURSOR_KEYS_REFERENCE_1 = 27;
    private static final int CURSOR_KEYS_REFERENCE_2 = 91;
    private static final int CURSOR_KEY_END_REFERENCE = 10;
    private static final int CURSOR_KEY_BACK_REFERENCE = 127;

    static {
        // Built from the leaves up. 27 then 91 then 'A' or 'B' gives ARROW_UP or ARROW_DOWN, 10
        // alone gives END, and 127 alone gives BACK.
        SpecialCharacter cursorKeys = new SpecialCharacter();
        cursorKeys.put(ARROW_UP_REFERENCE, CharacterType.ARROW_UP);
        cursorKeys.put(ARROW_DOWN_REFERENCE, CharacterType.ARROW_DOWN);

        SpecialCharacter special2Keys = new SpecialCharacter();
        // readOtherRequiredCharacters passes this count to terminal.backDeleteVisible when the
        // first code, 27, leads to this node.
        special2Keys.setVisibleCharacters(2);
        special2Keys.put(CURSOR_KEYS_REFERENCE_2, cursorKeys);

        specialKeys = new SpecialCharacter();
        specialKeys.put(CURSOR_KEY_END_REFERENCE, CharacterType.END);
        specialKeys.put(CURSOR_KEY_BACK_REFERENCE, CharacterType.BACK, 2);
        specialKeys.put(CURSOR_KEYS_REFERENCE_1, special2Keys);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sequences : " + specialKeys);
        }
    }


    /**
     * Sets START without reading anything; no stream or command buffer is attached.
     */
    public CommandCharacter(Terminal terminal) {
        setType(CharacterType.START);
        this.terminal = terminal;
    }

    public CommandCharacter(Terminal terminal, InputStream inputStream, StringBuilder currentCommand) throws IOException {
        this(terminal, inputStream, currentCommand, false);
    }

    /**
     * Reads a complete key press before returning, so construction blocks until the stream
     * supplies every code of the sequence.
     */
    public CommandCharacter(Terminal terminal, InputStream inputStream, StringBuilder currentCommand, boolean maskCharacters) throws IOException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Instantiating character from " + inputStream);
        }
        this.terminal = terminal;
        this.maskCharacters = maskCharacters;
        this.inputStream = inputStream;
        this.currentCommand = currentCommand;
        readCharacter();
    }

    @Override
    public String toString() {
        return String.valueOf(buffer, 0, bufferLength);
    }

    /**
     * For example, the up arrow gives "[27,91,65](ARROW_UP)", and a plain 'x' gives "[120]"
     * because the DISPLAY type is left out.
     */
    public String toDebugString() {
        StringBuilder sb = new StringBuilder(DEBUG_STRING_DEFAULT_LENGTH);
        sb.append("[");
        for (int i = 0; i < bufferLength; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append((int) buffer[i]);
        }
        sb.append("]");
        if (type != CharacterType.DISPLAY) {
            sb.append("(").append(type).append(")");
        }
        return sb.toString();
    }

    /**
     * Each call stores one code; readOtherRequiredCharacters calls back into this method until the
     * sequence ends.
     */
    private void readCharacter() throws IOException {
        buffer[bufferLength] = (char) inputStream.read();
        // With masking on, a backspace and '*' are printed after each code read, including every
        // code of an escape sequence.
        if (maskCharacters) System.out.print("\b*");
        int nextCharacter = buffer[bufferLength];

        if (LOG.isDebugEnabled()) {
            LOG.debug("(" + nextCharacter + ")  ");
            LOG.debug("Read character " + bufferLength + " = " + nextCharacter);
        }
        // Incremented before the checks, so the end-of-stream char is kept in the buffer and shows
        // up in toString.
        bufferLength++;

        if (nextCharacter == END_OF_STREAM) {
            type = CharacterType.QUIT;
        } else {
            readOtherRequiredCharacters();
        }
    }

    private void readOtherRequiredCharacters() throws IOException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("readOtherRequiredCharacters with sequence : " + specialCharacter);
        }
        // Looks up the newest code among the children of the node reached so far.
        specialCharacter = specialCharacter.get(buffer[bufferLength - 1]);
        // A mismatch partway through gives DISPLAY with the codes read so far: 27 then 'x' leaves
        // the buffer as [27,120].
        if (specialCharacter == null) {
            type = CharacterType.DISPLAY;
        } else {
            terminal.backDeleteVisible(specialCharacter.getVisibleCharacters());
            if (specialCharacter.hasType()) {
                type = specialCharacter.getType();
                // On an empty command, BACK is still reported but nothing is deleted.
                if (type == CharacterType.BACK && currentCommand.length() > 0) {
                    backDelete();
                } else if (type == CharacterType.ARROW_UP) {
                    terminal.cancelArrowUp();
                }
            } else {
                // Untyped node: the sequence is not complete, so another code is read.
                readCharacter();
            }
        }
    }

    private void backDelete() {
        terminal.backDelete(1);
    }

    public CharacterType getType() {
        return type;
    }

    private void setType(CharacterType type) {
        this.type = type;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    /**
     * QUIT counts as an end so that a reading loop also stops at end of stream.
     */
    public boolean isEnd() {
        return (type == CharacterType.END || type == CharacterType.QUIT);
    }

    public boolean isDisplay() {
        return type == CharacterType.DISPLAY;
    }
}
