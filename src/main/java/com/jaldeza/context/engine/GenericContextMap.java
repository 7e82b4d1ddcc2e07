/*
 * Keeps a user's resolved context as a hash map from aspect name to mutable aspect, built against
 * one vocabulary. Writes go through findOrCreate or the three-argument put, and both create a
 * missing aspect from the vocabulary's definition for that name before storing a property in it.
 * The three-argument put first builds the property with a factory that converts the raw value to
 * the type the vocabulary declares. Progress messages are logged and recorded in the map's
 * metadata, and mergeInto hands each aspect to another map together with that metadata.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.expressions.JexlContextBoundContextMap;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableAspect;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl2.JexlContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the current context data for a user.
 */
public class GenericContextMap implements MutableContextMap, JexlContextBoundContextMap {
    private static final Logger LOG = LoggerFactory.getLogger(GenericContextMap.class);
    private static final long serialVersionUID = -7980970932275870463L;

    /**
     * Keys are aspect names; put(String, MutableAspect) replaces any aspect already stored under
     * the same name, and its properties go with it.
     */
    private Map<String, MutableAspect> map = new HashMap<>();
    /**
     * Collects the processMessage text for this map; mergeInto passes it to each aspect it merges.
     */
    private MutableContextMetaData metaData = new GenericContextMetaData();
    private ContextVocabulary contextVocabulary;
    /**
     * Transient, so after deserialization it is null until setJexlContext is called again.
     */
    private transient JexlContext jexlContext;
    /**
     * Built in the constructor from the same vocabulary the map uses for aspect definitions, so
     * both lookups go to one vocabulary.
     */
    private ContextPropertyFactory contextPropertyFactory;

    @Override
    public ContextVocabulary getVocabulary() {
        return contextVocabulary;
    }

    public GenericContextMap(ContextVocabulary contextVocabulary) {
        this.contextVocabulary = contextVocabulary;
        this.contextPropertyFactory = new GenericContextPropertyFactory(contextVocabulary);
        this.metaData = new GenericContextMetaData();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public MutableAspect get(String key) {
        return map.get(key);
    }

    @Override
    public Object get(ContextPropertyName propertyName) {
        // The lookup of the aspect and property named by propertyName is left to
        // ContextPropertyNames, which receives this map.
        return ContextPropertyNames.getPropertyValue(this, propertyName);
    }

    @Override
    public void put(String key, MutableAspect value) {
        map.put(key, value);
    }

    @Override
    public void put(MetaEnrichedContextProperty property) {
        // A property without a definition has no aspect name to be filed under, so it is rejected
        // before any aspect is created.
        ContextPropertyDefinition definition = property.getDefinition();
        if (definition == null)
            throw new IllegalStateException("Property definition must not be null");
        // Stores the property under its definition's property name, in the aspect named by the
        // definition, creating that aspect first if it is missing.
        this.findOrCreate(definition.getAspectName()).put(definition.getPropertyName(), property);
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public ContextMetaData getMetaData() {
        return metaData;
    }

    /**
     * merge this contextMap into another contextMap.
     *
     * @param contextMapTo the contextmap that is being merged to
     */
    @Override
    public void mergeInto(MutableContextMap contextMapTo) {
        // Only this map's aspect names are visited; aspects that exist only in the target are left
        // untouched.
        for (String key : map.keySet()) {
            // When the target has no aspect of this name, the target's own findOrCreate supplies
            // one, so the merge always has an aspect to write into.
            MutableAspect aspectTo = contextMapTo.get(key);
            get(key).mergeInto(aspectTo != null ? aspectTo : contextMapTo.findOrCreate(key), getMetaData());
        }
    }

    @Override
    public MutableAspect findOrCreate(String aspectName) {
        MutableAspect aspect = get(aspectName);
        // A missing aspect is built from the vocabulary's definition for the name and stored, so
        // later calls return the same instance.
        if (aspect == null) {
            aspect = new GenericAspect(contextVocabulary.get(aspectName));
            put(aspectName, aspect);
        }
        return aspect;
    }

    @Override
    public void processMessage(String message) {
        LOG.debug(message);
        // Besides logging, the message is kept in the metadata so it travels with the map, such as
        // the start and end markers written during resolution.
        metaData.processMessage(message);
    }

    @Override
    public void put(String aspectName, String propertyName, Object propertyValue) throws VocabularyException {
        LOG.debug("Aspect Name : {} | Property Name : {} {}", aspectName, propertyName, propertyValue);
        // Same create-if-missing steps as findOrCreate, with the definition taken through
        // getVocabulary().
        MutableAspect aspect = get(aspectName);
        if (aspect == null) {
            AspectDefinition aspectDefinition = getVocabulary().get(aspectName);
            aspect = new GenericAspect(aspectDefinition);
            put(aspectName, aspect);
        }
        // The factory may throw VocabularyException; a newly created aspect has already been
        // stored in the map by then.
        aspect.put(propertyName, contextPropertyFactory.createProperty(aspectName, propertyName, propertyValue));
    }

    @Override
    public void setJexlContext(JexlContext jexlContext) {
        this.jexlContext = jexlContext;
    }

    @Override
    public JexlContext getJexlContext() {
        return this.jexlContext;
    }
}
