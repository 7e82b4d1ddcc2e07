/*
 * Immutable, serializable pair of a header name and value, both set once in the constructor and
 * not checked for null.
 */
package com.jaldeza.context.image.transformation.response;

import java.io.Serializable;

/**
 * A response header name and value.
 */
public class ResponseHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
