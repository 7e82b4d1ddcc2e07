package com.jaldeza.context.api;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.VocabularyException;

import java.io.Serializable;
import java.util.Set;

/**
 * VocabularyManager stores the aspect definitions and their related property definitions.
 * This is like a registry of available aspects and their contained properties.
 */
public interface ContextVocabulary extends Serializable {

    /**
     * All the namespaces defined in this vocabulary.
     *
     * @return the set of namespaces.
     */
    Set<String> keySet();

    /**
     * @return the id of this vocabulary.
     */
    String getId();

    /**
     * Finds the aspect definition given its name
     *
     * @param aspectName the aspect definition to look for
     * @return the aspect definition
     */
    AspectDefinition get(String aspectName);

    /**
     * Finds the context property definition given aspect and property name.
     *
     * @param aspectName   the aspect.
     * @param propertyName the property.
     * @return the context property definition.
     */
    ContextPropertyDefinition findPropertyDefinition(String aspectName, String propertyName) throws VocabularyException;

    /**
     * Creates the most simple Context Property possible given the aspect name and property name.
     *
     * @param aspectName   the aspect name.
     * @param propertyName the property name.
     * @param value        the value to set to the property.
     * @return the property within the simplest possible mapping.
     * @throws VocabularyException in case aspect or property names unknown or la property value is incompatible.
     */
    ContextProperty createProperty(String aspectName, String propertyName, Object value) throws VocabularyException;
}
