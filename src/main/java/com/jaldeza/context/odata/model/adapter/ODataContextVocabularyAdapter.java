/*
 * Copies the property definitions of a vocabulary entity into an engine vocabulary, then delegates
 * every ContextVocabulary call to it. The constructor is the only place that reads the entity:
 * each definition becomes a persistable definition, all of them are put, and the vocabulary is
 * refreshed once. A vocabulary the engine rejects turns the checked VocabularyException into an
 * unchecked RuntimeContextException.
 */
package com.jaldeza.context.odata.model.adapter;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.RuntimeContextException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.DefaultMutableContextVocabulary;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.odata.model.ODataContextVocabulary;
import com.jaldeza.context.odata.model.ODataPropertyDefinition;

import java.util.List;
import java.util.Set;

/**
 * A {@link ContextVocabulary} over a vocabulary entity: its definitions are loaded into a
 * vocabulary of the engine's own kind, which answers every call.
 */
public class ODataContextVocabularyAdapter implements ContextVocabulary {

    private static final long serialVersionUID = 1L;

    /**
     * Built with the entity's id and filled only in the constructor; every accessor below reads
     * from it.
     */
    private final DefaultMutableContextVocabulary vocabulary;

    public ODataContextVocabularyAdapter(ODataContextVocabulary contextVocabulary) {
        vocabulary = new DefaultMutableContextVocabulary(contextVocabulary.getId());
        try {
            for (ODataPropertyDefinition definition : contextVocabulary.getPropertyDefinitions()) {
                // The expression, trust, default value, identifier flag and the requires and
                // implies values are all taken from the entity definition, so a field left out
                // here is lost.
                PersistableContextPropertyDefinition propertyDefinition = new PersistableContextPropertyDefinition(
                        definition.getAspectName(), definition.getPropertyName(),
                        ContextPropertyType.valueOf(definition.getType()), definition.getExpression());
                propertyDefinition.setExpressionTrust(definition.getExpressionTrust());
                propertyDefinition.setDefaultValue(definition.getDefaultValue());
                propertyDefinition.setIdentifier(definition.isIdentifier());
                propertyDefinition.setRequires(definition.getRequires());
                propertyDefinition.setImplies(definition.getImplies());
                vocabulary.put(propertyDefinition);
            }
            // Called once, after the loop, so it runs over the full set of definitions rather than
            // after each put.
            vocabulary.refresh();
        } catch (VocabularyException e) {
            // Only the message of the VocabularyException is kept, prefixed with the vocabulary
            // id; the exception itself is not attached as the cause.
            throw new RuntimeContextException("Invalid vocabulary " + contextVocabulary.getId() + " : " + e.getMessage());
        }
    }

    @Override
    public Set<String> keySet() {
        return vocabulary.keySet();
    }

    @Override
    public String getId() {
        return vocabulary.getId();
    }

    @Override
    public AspectDefinition get(String aspectName) {
        return vocabulary.get(aspectName);
    }

    @Override
    public ContextPropertyDefinition findPropertyDefinition(String aspectName, String propertyName) throws VocabularyException {
        return vocabulary.findPropertyDefinition(aspectName, propertyName);
    }

    @Override
    public ContextPropertyDefinition findPropertyDefinition(ContextPropertyName propertyName) throws VocabularyException {
        return vocabulary.findPropertyDefinition(propertyName);
    }

    @Override
    public List<ContextPropertyDefinition> getPropertyDefinitions() {
        return vocabulary.getPropertyDefinitions();
    }
}
