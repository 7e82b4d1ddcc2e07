package com.jaldeza.context.api;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;

import java.io.Serializable;
import java.util.List;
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
     * Finds the context property definition given its name.
     *
     * @return the context property definition, or null if there is none.
     */
    ContextPropertyDefinition findPropertyDefinition(ContextPropertyName propertyName) throws VocabularyException;

    /**
     * @return the definitions of all properties, in the order in which they can be evaluated.
     */
    List<ContextPropertyDefinition> getPropertyDefinitions();
}
