/*
 * Appends "ms" to a millisecond count without converting units: 1500 gives "1500ms".
 */
package com.jaldeza.context.commons.lang;

public final class DateUtils {
    private DateUtils() {
    }

    public static String millisToPeriodAsString(long millis) {
        return millis + "ms";
    }
}
