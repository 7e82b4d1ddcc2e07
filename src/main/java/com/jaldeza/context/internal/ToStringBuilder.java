/*
 * The constructor writes the class simple name, the identity hash in hex and an opening bracket,
 * and append adds comma-separated name=value pairs.
 */
package com.jaldeza.context.internal;

/**
 * Builds "SimpleName@hash[name=value, ...]" for toString methods.
 */
public class ToStringBuilder {
    private final StringBuilder builder = new StringBuilder();
    private boolean first = true;

    public ToStringBuilder(Object object) {
        builder.append(object.getClass().getSimpleName()).append('@')
                .append(Integer.toHexString(System.identityHashCode(object))).append('[');
    }

    public ToStringBuilder append(String name, Object value) {
        // Example: append("a", 1) then append("b", null) gives Foo@…[a=1, b=null].
        if (!first) {
            builder.append(", ");
        }
        first = false;
        builder.append(name).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        // The bracket goes onto a copy, so toString can be called again.
        return builder.toString() + ']';
    }
}
