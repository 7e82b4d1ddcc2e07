/*
 * Flattens one property definition into strings, an int, a flag and two name lists, with no checks
 * in any setter.
 */
package com.jaldeza.context.odata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One property definition of the vocabulary entity. The type is a
 * {@link com.jaldeza.context.api.definition.ContextPropertyType} name and the default value is in its string form.
 */
public class ODataPropertyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String aspectName;
    private String propertyName;
    private String type;
    private String expression;
    /**
     * A primitive, so it reads 0 until set.
     */
    private int expressionTrust;
    private String defaultValue;
    /**
     * False until set.
     */
    private boolean identifier;
    /**
     * Both name lists start empty, not null, so they can be iterated without a check unless a
     * setter replaces them with null.
     */
    private List<String> requires = new ArrayList<>();
    private List<String> implies = new ArrayList<>();

    public String getAspectName() {
        return aspectName;
    }

    public void setAspectName(String aspectName) {
        this.aspectName = aspectName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * A ContextPropertyType name kept as text. Nothing here checks that it names a real constant.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public int getExpressionTrust() {
        return expressionTrust;
    }

    public void setExpressionTrust(int expressionTrust) {
        this.expressionTrust = expressionTrust;
    }

    /**
     * Kept as text, and nothing in this class converts it to the declared type.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isIdentifier() {
        return identifier;
    }

    public void setIdentifier(boolean identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns the live list, so edits through it change this definition.
     */
    public List<String> getRequires() {
        return requires;
    }

    public void setRequires(List<String> requires) {
        this.requires = requires;
    }

    public List<String> getImplies() {
        return implies;
    }

    public void setImplies(List<String> implies) {
        this.implies = implies;
    }
}
