/*
 * Turns a millisecond count into text by integer division by a shared constant, then appends "s".
 */
package com.jaldeza.context.common.lang;

import com.jaldeza.context.common.CommonsConstants;

public final class DateUtils {

    private DateUtils() {
        // Nothing to do
    }

    public static String millisToPeriodAsString(long millis) {
        // Integer division drops any remainder rather than rounding it.
        return (millis / CommonsConstants.Universal.MILLIS) + "s";
    }
}
