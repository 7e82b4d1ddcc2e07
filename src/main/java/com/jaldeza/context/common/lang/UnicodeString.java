package com.jaldeza.context.common.lang;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnicodeString {

	private static final Logger LOG = LoggerFactory.getLogger(UnicodeString.class);

	private String string;
	
	// This is a string that is unlikely to appear as a sequence in strings the system produces. So
	// it is being used as a replacement for the backslash character.
	private static final String BACKSLASH_REPLACEMENT = "____";
	
	private static final CharsetEncoder ASCII_ENCODER = Charset.forName("US-ASCII").newEncoder();
	
	/**
	 * Each match is a run of non-quote characters, a double-quoted segment, a single-quoted
	 * segment, or a lone unmatched quote. Quotes stay part of the match.
	 */
	private static final Pattern QUOTE_SPLITTER = Pattern.compile("(([^'\"]+)|(\"[^\"]*\")|('[^']*')|(['\"]))");
	
	public UnicodeString(String string) {
		this.string = string;
	}
	
	// With escape set, a quasi escaped string as produced by toEscaped() is turned
	// back into its unicode form.
	public UnicodeString(String string, boolean escape) {
		
		// Path strings when escaped may contain Windows path elements. Therefore need
		// to look for existence of BACKSLASH_REPLACEMENT before unescaping Java
		if (escape && string.contains(BACKSLASH_REPLACEMENT)) {
			LOG.debug("Un-escaping {}", string);
			this.string = org.apache.commons.lang.StringEscapeUtils.unescapeJava(string.replaceAll(BACKSLASH_REPLACEMENT, "\\\\"));
		} else {
			this.string = string;
		}
	}
	
	public boolean isAscii() {
		synchronized (ASCII_ENCODER) { return ASCII_ENCODER.canEncode(string); }
	}
	
	// Produce an ascii equivalent of the string; quoted parts are left as they are.
	public String toEscaped() {
		// A pure ASCII string is returned as is, so its backslashes are never replaced by the
		// marker.
		if (isAscii()) {
			return string;
		}
		
		StringBuilder sb = new StringBuilder();
		
		Matcher matcher = QUOTE_SPLITTER.matcher(string);
		while (matcher.find()) {
			String part = matcher.group(0);
			
			char firstCharacter = part.charAt(0);
			// Quoted segments are copied verbatim, including any non-ASCII characters inside them.
			if (firstCharacter == '"' || firstCharacter == '\'') {
				sb.append(part);
			} else {
				sb.append(toEscapedPart(matcher.group(0)));
			}
		}
		
		return sb.toString();
	}
	
	private String toEscapedPart(String part) {
		// Escape will also turn backslashes into escaped backslashes. This does not sit well with windows
		// paths, which use backslashes. So we have an additional swap so that backslashes become BACKSLASH_REPLACEMENT
		return org.apache.commons.lang.StringEscapeUtils.escapeJava(part).replaceAll("\\\\", BACKSLASH_REPLACEMENT);
	}
	
	public String getString() {
		return string;
	}
}
