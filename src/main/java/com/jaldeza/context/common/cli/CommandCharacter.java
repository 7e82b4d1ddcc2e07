package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.logging.DependencySafeLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a single character from the input buffer including command sequences.
 */
class CommandCharacter {

    /** The logger instance. */
    private static final DependencySafeLogger LOG = new DependencySafeLogger(CommandCharacter.class);

    /** The maximum number of characters read. */
    private static final int MAX_CHARACTER_BUFFER_LENGTH = 3;

    /** Default length for debug string and string builder. */
    private static final int DEBUG_STRING_DEFAULT_LENGTH = 16;

    /** Command matching character mapping. The root of our special keys map. */
    private static SpecialCharacter specialKeys;

    /**
     * Contains the set of bytes that was read to form a character.
     */
    private final char[] buffer = new char[MAX_CHARACTER_BUFFER_LENGTH];

    /**
     * The number of characters read into the buffer.
     */
    private int bufferLength = 0;

    /**
     * The type of character we've read.
     */
    private CharacterType type;

    /**
     * The current character map path for special characters. Move in and out of category depending on the key that was pressed.
     */
    private SpecialCharacter specialCharacter = specialKeys;

    /** The input stream to read from. */
    private InputStream inputStream;

    /**
     * The string builder containing the current command.
     */
    private StringBuilder currentCommand;

    /**
     * The terminal.
     */
    private Terminal terminal;

    /**
     * Mask the characters displayed when the "*" character when this is set to true.
     */
    private boolean maskCharacters;

    /**
     * End of stream.
     */
    private static final int END_OF_STREAM = 65535;

    /** Character translation for ARROW_UP. */
    private static final int ARROW_UP_REFERENCE = 65;

    /** Character translation for ARROW_DOWN. */
    private static final int ARROW_DOWN_REFERENCE = 66;

    /** This number signifies the start of a sequence. */
    private static final int CURSOR_KEYS_REFERENCE_1 = 27;

    /** Character translation for CURSOR KEYS. */
    private static final int CURSOR_KEYS_REFERENCE_2 = 91;

    /** End reference. */
    private static final int CURSOR_KEY_END_REFERENCE = 10;

    /** Character translation for CURSOR KEYS BACK in Unix Terminal. */
    private static final int CURSOR_KEY_BACK_REFERENCE = 127;

    /*
     * Builds the tree of special key sequences.
     */
    static {
        // The keys A and B at the end are up and down arrows.
        final SpecialCharacter cursorKeys = new SpecialCharacter();
        // The tree is ESC (27) then '[' (91) then 'A' (65) or 'B' (66). Each node sits at one more
        // byte of depth.
        cursorKeys.put(ARROW_UP_REFERENCE, CharacterType.ARROW_UP);
        cursorKeys.put(ARROW_DOWN_REFERENCE, CharacterType.ARROW_DOWN);

        // The [ prefix is for arrow keys
        final SpecialCharacter special2Keys = new SpecialCharacter();
        // The erase count belongs to the node reached, not the byte read. Reaching this node after
        // ESC erases 2, and ESC [ A erases 2 + 1 + 1 = 4 in all.
        special2Keys.setVisibleCharacters(2);
        special2Keys.put(CURSOR_KEYS_REFERENCE_2, cursorKeys);

        // The root holds newline, delete and escape
        specialKeys = new SpecialCharacter();
        specialKeys.put(CURSOR_KEY_END_REFERENCE, CharacterType.END);
        // DEL erases 2 echoed characters. backDelete then removes one more from the command when
        // it is not empty.
        specialKeys.put(CURSOR_KEY_BACK_REFERENCE, CharacterType.BACK, 2);
        specialKeys.put(CURSOR_KEYS_REFERENCE_1, special2Keys);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Sequences : " + specialKeys);
        }
    }

    /**
     * A class to hold the bytes read from the console that represent the characters.
     * 
     * @param terminal The terminal.
     */
    public CommandCharacter(Terminal terminal) {
        // Nothing is read, so the buffer is empty and isEnd() and isDisplay() are both false.
        setType(CharacterType.START);
        this.terminal = terminal;
    }

    /**
     * A class to hold the bytes read from the console that represent the characters.
     * 
     * @param terminal The terminal.
     * @param inputStream The stream of characters to read.
     * @param currentCommand The current command.
     * @throws IOException
     */
    public CommandCharacter(Terminal terminal, InputStream inputStream, StringBuilder currentCommand) throws IOException {
        this(terminal, inputStream, currentCommand, false);
    }

    /**
     * A class to hold the bytes read from the console that represent the characters.
     * 
     * @param terminal The terminal.
     * @param inputStream The stream of characters to read.
     * @param currentCommand The current command.
     * @param maskCharacters Mask the characters displayed when the "*" character when this is set to true.
     * @throws IOException
     */
    public CommandCharacter(Terminal terminal, InputStream inputStream, StringBuilder currentCommand, boolean maskCharacters)
            throws IOException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Instantiating character from " + inputStream);
        }
        this.terminal = terminal;
        this.maskCharacters = maskCharacters;
        this.inputStream = inputStream;
        this.currentCommand = currentCommand;
        readCharacter();
    }

    /**
     * @return the string representation of the character as a Unicode point.
     */
    @Override
    public String toString() {
        return String.valueOf(buffer, 0, bufferLength);
    }

    /**
     * @return the string array/enum representation of the character as a Unicode points with some suffix for decode.
     */
    public String toDebugString() {
        final StringBuilder sb = new StringBuilder(DEBUG_STRING_DEFAULT_LENGTH);

        sb.append("[");
        for (int i = 0; i < bufferLength; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append((int) buffer[i]);
        }
        sb.append("]");

        // Append the enum type.
        if (type != CharacterType.DISPLAY) {
            // For example "[27,91,65](ARROW_UP)". The type is omitted for plain display
            // characters.
            sb.append("(").append(type).append(")");
        }

        return sb.toString();
    }

    /**
     * Reads in the next byte and evaluates the status of the character itself.
     * 
     * @throws IOException
     */
    private void readCharacter() throws IOException {
        // Read the next byte.
        buffer[bufferLength] = (char) inputStream.read();
        if (maskCharacters) {
            // Each byte read, including each byte of an escape sequence, has its echo overwritten
            // with '*'.
            print("\b*");
        }
        // read() returns -1 at end of stream. Cast to char, that is 65535, which END_OF_STREAM
        // matches.
        int nextCharacter = buffer[bufferLength];

        if (LOG.isDebugEnabled()) {
            LOG.debug("(" + nextCharacter + ")  ");
            LOG.debug("Read character " + bufferLength + " = " + nextCharacter);
        }
        bufferLength++;

        // Check for end of stream flag
        if (nextCharacter == END_OF_STREAM) {
            type = CharacterType.QUIT;
        } else { // Find out what sort of character it is.
            readOtherRequiredCharacters();
        }
    }

    /**
     * Reads in other characters that are required to form part of a command. Sequences such as backspace, arrow keys, delete, up, down etc
     * are analyzed here.
     * 
     * @throws IOException
     */
    private void readOtherRequiredCharacters() throws IOException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("readOtherRequiredCharacters with sequence : " + specialCharacter);
        }

        // Check the last character read.
        specialCharacter = specialCharacter.get(buffer[bufferLength - 1]);

        // Walking off the tree makes the whole buffer displayable, so ESC followed by 'x' becomes
        // a two-byte DISPLAY. Characters already erased for earlier nodes are not restored.
        if (specialCharacter == null) {
            type = CharacterType.DISPLAY; // Display the character.
        } else {
            // Remove however many characters we need (esc [A, esc [B etc)
            terminal.backDeleteVisible(specialCharacter.getVisibleCharacters());

            if (specialCharacter.hasType()) { // We've found the end of sequence.
                type = specialCharacter.getType(); // Flag the type of character.

                // Back delete
                if (type == CharacterType.BACK && currentCommand.length() > 0) {
                    backDelete();
                } else if (type == CharacterType.ARROW_UP) {
                    terminal.cancelArrowUp();
                }
            } else { // Read the next character.
                // The recursion reads one byte per tree level. The deepest path, ESC [ A, is 3
                // bytes, which matches MAX_CHARACTER_BUFFER_LENGTH.
                readCharacter();
            }
        }
    }

    /**
     * Back deletes 1 character from the interactive console.
     */
    private void backDelete() {
        terminal.backDelete(1);
    }

    /**
     * Accessor to read the character type.
     * 
     * @return the type of the character.
     */
    public CharacterType getType() {
        return type;
    }

    /**
     * Mutator for the character type.
     * 
     * @param type the type of the character.
     */
    private void setType(CharacterType type) {
        this.type = type;
    }

    /**
     * The number of bytes read from the input stream to form this character.
     * 
     * @return the number of bytes read.
     */
    public int getBufferLength() {
        return bufferLength;
    }

    /**
     * @return true if the type is an END or QUIT type.
     */
    public boolean isEnd() {
        // A newline or end of stream both finish the current command.
        return type == CharacterType.END || type == CharacterType.QUIT;
    }

    /**
     * @return true if the type is DISPLAY.
     */
    public boolean isDisplay() {
        return type == CharacterType.DISPLAY;
    }

    /**
     * Print to the console.
     * 
     * @param message
     */
    protected void print(String message) {
        System.out.print(message);
    }
}
