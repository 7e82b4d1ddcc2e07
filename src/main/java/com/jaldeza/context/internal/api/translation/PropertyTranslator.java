package com.jaldeza.context.internal.api.translation;

import com.jaldeza.context.api.definition.ContextPropertyName;

/**
 * This interface defines a translator which is able to translate context property name and value back and forth.
 */
public interface PropertyTranslator {
    /**
     * This method returns property name which is translatable.
     *
     * @return property name
     */
    ContextPropertyName translateName();

    /**
     * This method returns property name to which it can be translated.
     *
     * @return property name
     */
    ContextPropertyName translateNameBack();

    /**
     * This method translates a property value back and forth.
     *
     * @param value value to translate
     * @return translated value back and forth
     */
    Object translateValue(Object value);

    /**
     * This method translates a property value back.
     *
     * @param value value to translate
     * @return translated value back
     */
    Object translateValueBack(Object value);
}
