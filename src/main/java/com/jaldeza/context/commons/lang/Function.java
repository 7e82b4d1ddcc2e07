/*
 * One-method transformation from an A to a B, implemented by DebugRegexFunction.
 */
package com.jaldeza.context.commons.lang;

public interface Function<A, B> {
    B apply(A input);
}
