package com.jaldeza.context.image.transformation.parser;

/**
 * The type of the URL fragment digestor characteristic defines the conditions under which the
 * digestor should be invoked
 */
public enum DigestorType {
    /**
     * Digestors of URI type process the non-rule URI fragments; a trailing 'to' conversion rule
     * is hidden from them
     */
    URI,

    /**
     * Rule type digestors process rule fragments
     */
    Rule
}
