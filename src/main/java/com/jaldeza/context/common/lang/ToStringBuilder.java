/*
 * The constructor writes the name and identity hash, each append adds one field, and toString
 * closes the bracket.
 */
package com.jaldeza.context.common.lang;

/**
 * Builds toString text without a Spring dependency: Name@hash[field=value, field=value].
 */
public class ToStringBuilder {

    private final StringBuilder sb = new StringBuilder();

    private boolean hasFields = false;

    public ToStringBuilder(Object object) {
        sb.append(object.getClass().getSimpleName()).append('@').append(Integer.toHexString(System.identityHashCode(object)));
    }

    public ToStringBuilder append(String fieldName, Object value) {
        // The first field opens the bracket; later ones get ", ". For example, append("a",
        // 1).append("b", null) gives [a=1, b=null].
        sb.append(hasFields ? ", " : "[").append(fieldName).append('=').append(value);
        hasFields = true;
        return this;
    }

    @Override
    public String toString() {
        // The buffer is left unchanged, so appends may continue after toString.
        return sb.toString() + (hasFields ? "]" : "[]");
    }
}
