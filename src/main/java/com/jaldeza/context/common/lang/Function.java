/*
 * Single-method transformation from one input type to a result type.
 */
package com.jaldeza.context.common.lang;

public interface Function<A, B> {
	public B apply(A input);
}
