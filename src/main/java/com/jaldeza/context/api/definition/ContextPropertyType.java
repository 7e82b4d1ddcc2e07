package com.jaldeza.context.api.definition;

import java.io.Serializable;

/**
 * Possible property type within the context model.
 */
public enum ContextPropertyType implements Serializable {
    /**
     * Boolean type.
     */
    BOOLEAN,

    /**
     * Integer type.
     */
    INTEGER,

    /**
     * Float values.
     */
    FLOAT,

    /**
     * Set of unique values property type.
     */
    SET,

    /**
     * Casually String custom type.
     */
    STRING,

    /**
     * Schema Version based type.
     */
    VERSION,
    PATH
}
