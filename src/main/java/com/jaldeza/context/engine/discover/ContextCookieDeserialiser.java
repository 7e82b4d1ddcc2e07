/*
 * Parses cookie text made of pipe-separated key~value pairs into a new mutable map, and returns an
 * empty map for null or empty text.
 */
package com.jaldeza.context.engine.discover;

import java.util.HashMap;
import java.util.Map;

/**
 * Deserialises the context cookie into a Map of properties
 */
public final class ContextCookieDeserialiser {

    private static final char VALUE_SEPARATOR = '~';
    /**
     * This is a regex because split takes one, and the backslashes make the pipe literal.
     */
    private static final String PROPERTY_SEPARATOR = "\\|";

    private ContextCookieDeserialiser() {
    }

    public static Map<String, String> getProperties(final String cookieText) {
        Map<String, String> propertiesMap = new HashMap<String, String>();
        if (cookieText != null && cookieText.length() > 0) {
            String[] props = cookieText.split(PROPERTY_SEPARATOR);
            for (String prop : props) {
                // Only the first tilde splits, so in "a~1|b~2~3|c" b maps to "2~3", c has no tilde
                // and is skipped, and a repeated key keeps its last value.
                int separatorPos = prop.indexOf(VALUE_SEPARATOR);
                if (separatorPos > -1) {
                    String key = prop.substring(0, separatorPos);
                    String value = prop.substring(separatorPos + 1);
                    propertiesMap.put(key, value);
                }
            }
        }
        return propertiesMap;
    }
}
