package com.jaldeza.context.api.types;

/**
 * Comparable object which may be coerced to another type.
 *
 */
public interface ComparableAndCoercible<T> extends Comparable<T> {
    /**
     * Converts the argument to T. The conversion rules are left to each implementation.
     */
    T coerce(Object o);
}
