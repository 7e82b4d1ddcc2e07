package com.jaldeza.context.internal.api.translation;

import com.jaldeza.context.api.definition.ContextPropertyName;

/**
 * This interface defines a vocabulary translator. It defines methods which are able to find a translator and translate names back and forth.
 */
public interface VocabularyTranslator {
    /**
     * This method returns translator for specific property name.
     *
     * @param translateName property name
     * @return translator
     */
    PropertyTranslator findPropertyTranslatorFor(ContextPropertyName translateName);

    /**
     * This method returns the reverse translator for specific property name.
     *
     * @param translateName property name which is source of back translation
     * @return translator
     */
    PropertyTranslator findBackPropertyTranslatorFor(ContextPropertyName translateName);

    /**
     * This method translates a property name.
     *
     * @param translateName property name to translate
     * @return translated back and forth property name
     */
    ContextPropertyName translateName(ContextPropertyName translateName);

    /**
     * This method translates a property name back.
     *
     * @param translateName source of the back translation
     * @return translated back property name
     */
    ContextPropertyName translateNameBack(ContextPropertyName translateName);

    /**
     * This method translates a property value back and forth.
     *
     * @param translateName property name to which translate value
     * @param value         value to translate back and forth
     * @return translated value
     */
    Object translate(ContextPropertyName translateName, Object value);

    /**
     * This method translates a property value back.
     *
     * @param translateName property name to which translate value
     * @param value         value to translate back
     * @return translated value
     */
    Object translateBack(ContextPropertyName translateName, Object value);
}
