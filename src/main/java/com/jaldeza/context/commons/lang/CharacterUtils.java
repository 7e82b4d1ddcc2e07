/*
 * Turns bytes, chars and strings into upper-case hex, two digits per byte, optionally separated
 * and followed by each byte shown as a character. All public hex methods reach the private nibble
 * helper appendHexString, which indexes the HEX table; the class also reports the default
 * encoding.
 */
package com.jaldeza.context.commons.lang;

/**
 * Various utils for characters.
 *
 */
public final class CharacterUtils {
    private static final String CODE_DEFAULT_CHARACTER_ENCODING = getEncoding("utf-8");

    private static final String HEX_LINE_FEED = "OA";
    private static final String HEX_CARRIAGE_RETURN = "0D";

    private static final int DEC_LINE_FEED = 0xA;
    private static final int DEC_CARRIAGE_RETURN = 0xD;


    private static final String[] HEX = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
    private static final int BYTE_FIRST_HALF_SHIFT = 4;
    private static final int BYTE_FIRST_HALF = 0xf0;
    private static final int BYTE_SECOND_HALF = 0x0f;

    private static final int OUTPUT_LENGTH_OF_SINGLE_BYTE = 3;

    private CharacterUtils() {
    }

    private static void appendHexString(StringBuilder sb, byte b) {
        // The byte is sign-extended to int, so the mask keeps only the high nibble: -1 (0xFF)
        // becomes 0xF0, shifts to 15 and gives "F".
        sb.append(HEX[(b & BYTE_FIRST_HALF) >>> BYTE_FIRST_HALF_SHIFT & 0x0f]);
        sb.append(HEX[b & BYTE_SECOND_HALF]);
    }

    public static String getDefaultCharacterEncoding() {
        // Falls back to the lower-cased "utf-8" constant only when file.encoding is unset.
        return System.getProperty("file.encoding") != null ? System.getProperty("file.encoding") : CODE_DEFAULT_CHARACTER_ENCODING;
    }

    private static String getEncoding(String encoding) {
        assert encoding != null : "Null encoding is not valid";
        return encoding.toLowerCase();
    }

    public static String toHexString(char c) {
        // The cast keeps only the low eight bits, so a char above 0xFF loses its high byte.
        return toHexString((byte) c);
    }

    public static String toHexString(String s) {
        return toHexString(s.getBytes());
    }

    public static String toHexString(byte[] in) {
        return toHexString(in, false);
    }

    private static String toHexString(byte b) {
        StringBuilder sb = new StringBuilder(2);
        appendHexString(sb, b);
        return sb.toString();
    }

    public static String toHexString(byte[] in, boolean outputCharacter) {
        return toHexString(in, outputCharacter, ' ');
    }

    public static String toHexString(byte[] in, boolean outputCharacter, char separator) {
        // A null or empty array yields null rather than an empty string.
        if (in != null && in.length > 0) {
            StringBuilder out = new StringBuilder(in.length * OUTPUT_LENGTH_OF_SINGLE_BYTE);

            for (int i = 0; i < in.length; ++i) {
                // A separator of (char) 0 means none, which gives one unbroken run of hex digits.
                if (i > 0 && separator != 0) {
                    out.append(separator);
                }

                StringBuilder charOut = new StringBuilder(2);
                appendHexString(charOut, in[i]);
                String charAsHex = charOut.toString();
                out.append(charAsHex);
                if (outputCharacter) {
                    out.append("(");
                    // Example: bytes 0x41 and 0x0A with outputCharacter true give "41(A) 0A( )",
                    // since a line feed is shown as a space.
                    if (charAsHex.equals("0A")) {
                        out.append(" ");
                    } else {
                        out.append((char) in[i]);
                    }
                    out.append(")");
                }
            }

            return out.toString();
        }
        return null;
    }
}
