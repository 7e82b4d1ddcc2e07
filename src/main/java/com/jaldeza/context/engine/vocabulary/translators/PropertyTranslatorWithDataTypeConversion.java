/*
 * Translates a property by converting its value to one data type going forward and to another
 * going back, using a ValueConverter created for each instance. The constructor records both
 * property names through the inherited setters and keeps the two types, which the getters expose.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;

/**
 * <p>
 * Defines a property translator which makes use of data type conversion.
 * </p>
 */
public class PropertyTranslatorWithDataTypeConversion extends AbstractPropertyTranslator {

    private ContextPropertyType fromPropertyType;
    private ContextPropertyType toPropertyType;
    private ValueConverter valueConverter;

    public PropertyTranslatorWithDataTypeConversion(ContextPropertyName propertyName, ContextPropertyName translatedPropertyName, ContextPropertyType fromPropertyType, ContextPropertyType toPropertyType) {
        valueConverter = new ValueConverter();
        setPropertyName(propertyName);
        setTranslatedPropertyName(translatedPropertyName);
        this.fromPropertyType = fromPropertyType;
        this.toPropertyType = toPropertyType;
    }

    @Override
    public Object translateValue(Object value) {
        // Forward translation converts to the translated type, whatever type the value arrived as.
        return valueConverter.convert(value, toPropertyType);
    }

    @Override
    public Object translateValueBack(Object value) {
        // Going back converts to the source type, so a forward-then-back round trip ends with a
        // value of the type the constructor was given first.
        return valueConverter.convert(value, fromPropertyType);
    }

    /**
     * Reports the type that translateValueBack converts values to.
     */
    public ContextPropertyType getSourcePropertyType() {
        return fromPropertyType;
    }

    public ContextPropertyType getTranslatedPropertyType() {
        return toPropertyType;
    }

}
