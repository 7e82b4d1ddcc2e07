package com.jaldeza.context.odata.model;

import java.io.Serializable;

/**
 * One property value of an aspect: the value in its string form and the name of its
 * {@link com.jaldeza.context.api.definition.ContextPropertyType}, which turns it back into a typed value.
 */
public class ODataContextProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
