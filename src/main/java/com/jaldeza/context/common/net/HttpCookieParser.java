package com.jaldeza.context.common.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the value of an HTTP Cookie request header: name=value pairs separated by ';'.
 */
public final class HttpCookieParser {

    private HttpCookieParser() {
        // helper class
    }

    /**
     * Cookies in header order. Names and values are trimmed; the value is everything after the
     * first '=', so "a=b=c" gives value "b=c". Empty pairs are skipped.
     *
     * @throws IllegalArgumentException when a pair has no '=' or no name
     */
    public static List<Cookie> parse(String cookieHeader) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String pair : cookieHeader.split(";")) {
            String trimmedPair = pair.trim();
            if (trimmedPair.length() == 0) {
                continue;
            }
            int iEquals = trimmedPair.indexOf('=');
            if (iEquals < 0 || trimmedPair.substring(0, iEquals).trim().length() == 0) {
                throw new IllegalArgumentException("Invalid cookie \"" + trimmedPair + "\"");
            }
            cookies.add(new Cookie(trimmedPair.substring(0, iEquals).trim(), trimmedPair.substring(iEquals + 1).trim()));
        }
        return cookies;
    }

    /**
     * One cookie of a Cookie header.
     */
    public static class Cookie {

        private final String name;

        private final String value;

        public Cookie(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
