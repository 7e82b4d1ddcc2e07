package com.jaldeza.context.common.lang;

/**
 * Static helpers that format bytes and characters as hex text; not instantiable.
 */
public final class CharacterUtils {

	private static final String CODE_DEFAULT_CHARACTER_ENCODING = getEncoding("utf-8");
	
	// Do not instantiate -- util class
	private CharacterUtils() {
		// Nothing to do
	}
	
	private static final String HEX_LINE_FEED = "0A";
	
	private static final String[] HEX = { "0", "1", "2", "3", 
		"4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
	
	private static final int BYTE_FIRST_HALF_SHIFT = 4;
    // 1111 0000
    private static final int BYTE_FIRST_HALF = 240;
    private static final int BYTE_SECOND_HALF = 15;
    private static final int OUTPUT_LENGTH_OF_SINGLE_BYTE = 3;
 
	private static void appendHexString(StringBuilder sb, byte b) {
        // Masking before the shift avoids sign extension. For example, byte -1 (0xFF) & 240 = 240,
        // and 240 >>> 4 = 15, giving "F".
        sb.append(HEX[(b & BYTE_FIRST_HALF) >>> BYTE_FIRST_HALF_SHIFT & BYTE_SECOND_HALF]);
        sb.append(HEX[b & BYTE_SECOND_HALF]);
    }

    public static String getDefaultCharacterEncoding() {
    	// The file.encoding system property wins; the lowercased "utf-8" is used only when that
    	// property is absent.
    	return System.getProperty("file.encoding") != null ? System.getProperty("file.encoding")
    		: CODE_DEFAULT_CHARACTER_ENCODING;
    }
    
    private static String getEncoding(String encoding) {
    	assert encoding != null : "Null encoding is not valid";
    	return encoding.toLowerCase();
    }

    public static String toHexString(byte[] in) {
    	return toHexString(in, false);
    }
    
	private static String toHexString(byte b) {
		StringBuilder sb = new StringBuilder(2);
		appendHexString(sb, b);
		return sb.toString();
	}
	
	/**
	 * Produce a list of characters represented by hexidecimal values.
	 * 
	 * Presume separating with a space.
	 * 
	 * @param in The bytes to convert to hex
	 * @return   A hex representation of the input bytes, or null if there are none
	 */
	public static String toHexString(byte[] in, boolean outputCharacter) {
		return toHexString(in, outputCharacter, ' ');
	}
	
	public static String toHexString(byte[] in, boolean outputCharacter, char separator) {
		// Null or empty input gives null, not an empty string.
		if (in == null || in.length <= 0) {
			return null;
		}

		// Three characters per byte: two hex digits plus one separator.
		StringBuilder out = new StringBuilder(in.length * OUTPUT_LENGTH_OF_SINGLE_BYTE);

		for (int i = 0; i < in.length; i++) {
			// A '\0' separator means no separator at all, so the digits run together.
			if (i > 0 && separator != '\0') {
				out.append(separator);
			}

			StringBuilder charOut = new StringBuilder(2);
			appendHexString(charOut, in[i]);
			String charAsHex = charOut.toString();
			
			out.append(charAsHex);
			
			if (outputCharacter) {
				out.append("(");
				// A line feed is shown as a space so the output stays on one line.
				if (HEX_LINE_FEED.equals(charAsHex)) {
					out.append(" ");
				} else {
					out.append((char) in[i]);
				}
				out.append(")");
			}
		}

		return out.toString();
	}
	
	public static String toHexString(char c) {
		// Only the low 8 bits of the char are kept, so 'A' gives "41".
		return toHexString((byte) c);
	}
	
	/**
	 * Short cut to produce a hex string of the characters in a string.
	 * @param s The string to convert
	 * @return  The hex string representation of the string
	 */
	public static String toHexString(String s) {
		// Encodes with the platform default charset, so the result can differ between machines.
		return toHexString(s.getBytes());
	}

}
