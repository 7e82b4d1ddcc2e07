/*
 * Holds one context property value together with its vocabulary definition and its own metadata.
 * The value is stored as given, with no conversion in the constructor or setValue;
 * getValueAsString converts it to a string through ValueConverter on every call. Equality and hash
 * code depend only on the definition, so two properties with the same definition but different
 * values are equal.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;
import com.jaldeza.context.internal.api.mutable.MutableContextProperty;

import org.springframework.core.style.ToStringCreator;

/**
 * This is not thread-safe
 */
public class GenericContextProperty implements MutableContextProperty {

    private static final long serialVersionUID = -7476557820362760231L;

    private Object value;

    /**
     * Always created as GenericContextMetaData, which is what lets getMutableMetaData cast it.
     */
    private ContextMetaData metaData = new GenericContextMetaData();

    private ContextPropertyDefinition propertyDefinition;

    /**
     * One converter per property instance, used only by getValueAsString.
     */
    private ValueConverter valueConverter = new ValueConverter();


    public GenericContextProperty(ContextPropertyDefinition propertyDefinition) {
        this.propertyDefinition = propertyDefinition;
    }

    public GenericContextProperty(ContextPropertyDefinition propertyDefinition, Object value) {
        this(propertyDefinition);
        this.value = value;
    }

    @Override
    public ContextMetaData getMetaData() {
        return metaData;
    }

    @Override
    public ContextPropertyDefinition getDefinition() {
        return propertyDefinition;
    }


    @Override
    public Object getValue() {
        return value;
    }

    public ContextPropertyName getName() {
        // Throws NullPointerException if the property was built with a null definition.
        return propertyDefinition.getName();
    }

    @Override
    public String getValueAsString() throws VocabularyException {
        // The cast relies on the conversion to STRING returning a String; the current value is
        // handed to the converter as it is.
        return (String) valueConverter.convert(getValue(), ContextPropertyType.STRING);
    }


    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public MutableContextMetaData getMutableMetaData() {
        // The cast succeeds because metaData is only ever assigned a GenericContextMetaData, a
        // type the context map also stores as MutableContextMetaData.
        return (MutableContextMetaData) metaData;
    }

    @Override
    public String toString() {
        // The printed hashCode is the definition's hash, so equal properties print the same
        // hashCode entry.
        return new ToStringCreator(this)
                .append("hashCode", hashCode())
                .append("definition", propertyDefinition)
                .append("value", value)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenericContextProperty that = (GenericContextProperty) o;
        // Value and metadata are ignored, so a hash set already holding a property will not add
        // another one with the same definition and a new value.
        if (!propertyDefinition.equals(that.propertyDefinition)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return propertyDefinition.hashCode();
    }
}
