/*
 * Mutable serializable bean for a vocabulary entity: an id and a list of property definitions that
 * starts empty.
 */
package com.jaldeza.context.odata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The vocabulary entity: its id and its property definitions in evaluation order.
 */
public class ODataContextVocabulary implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private List<ODataPropertyDefinition> propertyDefinitions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the list itself. Its order is exactly the order callers insert, because nothing here
     * sorts it.
     */
    public List<ODataPropertyDefinition> getPropertyDefinitions() {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(List<ODataPropertyDefinition> propertyDefinitions) {
        this.propertyDefinitions = propertyDefinitions;
    }
}
