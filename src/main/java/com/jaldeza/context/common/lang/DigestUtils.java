/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex with no
 * separators, formatted by CharacterUtils.
 */
package com.jaldeza.context.common.lang;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

	private static final String DEFAULT_ENCODING = "UTF-8";
	
	private DigestUtils() {
		
	}
	
	public static String md5(String s) {
		
		byte[] bytesIncoming = null;
		try {
			bytesIncoming = s.getBytes(DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Cannot find encoding " + DEFAULT_ENCODING, e);
		}
		
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Cannot find message digest instance for MD5", e);
		}

		byte[] digest = md.digest(bytesIncoming);

		// A '\0' separator makes toHexString put nothing between bytes, so the 16-byte digest
		// becomes 32 hex characters.
		return CharacterUtils.toHexString(digest, false, '\0').toLowerCase();
	}
	
}
