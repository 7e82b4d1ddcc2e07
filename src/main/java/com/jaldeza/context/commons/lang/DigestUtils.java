/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lower-case hex digits,
 * using CharacterUtils with no separator.
 */
package com.jaldeza.context.commons.lang;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private DigestUtils() {
    }

    public static String md5(String s) {
        byte[] bytesIncoming;

        try {
            bytesIncoming = s.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Both lookups throw checked exceptions that are rethrown unchecked as
            // IllegalStateException, so callers need no handling.
            throw new IllegalStateException("Cannot find encoding " + DEFAULT_ENCODING, e);
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot find message digest instance for MD5", e);
        }
        byte[] digest = md.digest(bytesIncoming);

        return CharacterUtils.toHexString(digest, false, (char) 0).toLowerCase();
    }

}
