/*
 * Parses decimal text into an Integer, returning null for null or empty input. Other unparseable
 * text throws NumberFormatException.
 */
package com.jaldeza.context.common.lang;

public final class NumberUtils {

	private NumberUtils() {
        // Nothing to do : prevent instantiation
	}
	
	public static Integer toInteger(String integerAsString) {
		if (integerAsString == null) {
			return null;
		}
		
		if (integerAsString.length() == 0) {
			return null;
		}
		
		return Integer.parseInt(integerAsString);
	}
}
