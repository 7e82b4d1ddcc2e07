package com.jaldeza.context.engine.discover;

import java.util.HashMap;
import java.util.Map;

/**
 * The ContextCookieDeserializer extracts Discover properties from a cookie string
 */
public final class ContextCookieDeserializer {

    private ContextCookieDeserializer() {
        // prevent instantiation
    }

    private static final char VALUE_SEPARATOR = '~';
    /**
     * A regular expression, because String.split takes one; the pipe is escaped so it matches
     * literally.
     */
    private static final String PROPERTY_SEPARATOR = "\\|";

    /**
     * Gets the properties encoded in the cookie.
     *
     * @param cookieText A string representing the value of the cookie, null if not defined
     * @return a map of key value pairs for each property in the cookie
     */
    public static Map<String, String> getProperties ( final String cookieText ) {
        final Map<String, String> propertiesMap = new HashMap<String, String>();

        if ( cookieText != null && cookieText.length() > 0 ) {
            final String[] props = cookieText.split(PROPERTY_SEPARATOR);
            for ( final String prop : props ) {
                // Only the first '~' splits key from value, so "a~x~y" gives key "a" and value
                // "x~y". Pieces with no '~' are dropped, and a repeated key keeps its last value.
                final int separatorPos = prop.indexOf(VALUE_SEPARATOR);
                if ( separatorPos > -1 ) {
                    final String key = prop.substring(0, separatorPos);
                    final String value = prop.substring(separatorPos + 1);
                    propertiesMap.put(key, value);
                }
            }
        }
        return propertiesMap;
    }
}
