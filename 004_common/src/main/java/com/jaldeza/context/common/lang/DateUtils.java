package com.jaldeza.context.common.lang;

/**
 * Static helper for formatting time values; not instantiable.
 */
public final class DateUtils {

    private DateUtils() {
        // Nothing to do
    }

    public static String millisToPeriodAsString(long millis) {
        return (millis / 1000) + "s";
    }
}
