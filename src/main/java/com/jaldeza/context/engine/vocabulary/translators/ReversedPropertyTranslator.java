/*
 * Wraps a property translator and swaps its directions. Each method delegates to the opposite
 * method of the wrapped translator, so the forward name and value are the wrapped translator's
 * back name and value. Wrapping twice restores the original direction.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.internal.api.translation.PropertyTranslator;

public class ReversedPropertyTranslator implements PropertyTranslator {

    private PropertyTranslator propertyTranslator;

    public ReversedPropertyTranslator(PropertyTranslator propertyTranslator) {
        this.propertyTranslator = propertyTranslator;
    }

    @Override
    public ContextPropertyName translateName() {
        return propertyTranslator.translateNameBack();
    }

    @Override
    public ContextPropertyName translateNameBack() {
        return propertyTranslator.translateName();
    }

    @Override
    public Object translateValue(Object value) {
        return propertyTranslator.translateValueBack(value);
    }

    @Override
    public Object translateValueBack(Object value) {
        return propertyTranslator.translateValue(value);
    }
}
