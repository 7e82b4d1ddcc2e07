/*
 * Mutable serializable bean for one aspect: a name and a property list that starts empty rather
 * than null.
 */
package com.jaldeza.context.odata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One aspect of a context map entity and its properties.
 */
public class ODataAspect implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<ODataContextProperty> properties = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so adding to it changes this aspect. setProperties may replace it,
     * including with null.
     */
    public List<ODataContextProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<ODataContextProperty> properties) {
        this.properties = properties;
    }
}
