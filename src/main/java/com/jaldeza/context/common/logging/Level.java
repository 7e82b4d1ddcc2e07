package com.jaldeza.context.common.logging;

/**
 * Indicate the default level to apply 
 */
public enum Level {
    /**
     * Only these three are mapped to logback levels, by LogCapture.atLevel.
     */
    INFO,
    WARN,
    ERROR
}
