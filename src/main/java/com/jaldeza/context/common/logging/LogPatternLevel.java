/*
 * Pairs a logger name with an integer level, read by LogUtils.getLevel and kept by LogCapture so
 * stopping a capture restores the logger's initial level.
 */
package com.jaldeza.context.common.logging;

import com.jaldeza.context.common.lang.ToStringBuilder;

/**
 * Match pattern + level.
 */
public class LogPatternLevel {

	private String pattern;

	/**
	 * From LogUtils.getLevel this is a logback level int, or -1 when the logger has no level of
	 * its own, which setLevel turns back into an inherited level.
	 */
	private int level;

	public LogPatternLevel( String pattern, int level ) {
		this.pattern = pattern;
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public String getPattern() {
		return pattern;
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder( this ).append( "pattern", pattern ).append( "level", level ).toString();
	}
}
