/*
 * Wraps another meta-enriched context map as a read-only view: every query is forwarded to the
 * wrapped map, and no method here adds or changes aspects or properties. If the wrapped map can
 * hold a JEXL context itself, getting and setting the JEXL context go to it, so both objects share
 * one context. Otherwise the context is kept in this wrapper's own transient field.
 * SimpleContextEngine returns this wrapper around the map its resolvers filled.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.engine.expressions.JexlContextBoundContextMap;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;

import java.util.Set;

import org.apache.commons.jexl2.JexlContext;

/**
 * This context map holds a contextMap, keeping track of the origin and meta data information for each property.
 */
public class ImmutableContextMap implements MetaEnrichedContextMap<MetaEnrichedAspect>, JexlContextBoundContextMap {
    private static final long serialVersionUID = 1276644123692737429L;

    /**
     * The wrapped map is not copied, so changes made to it through other references show through
     * this view.
     */
    private MetaEnrichedContextMap<? extends MetaEnrichedAspect> contextMap;

    /**
     * Used only when the wrapped map is not JEXL-bound; being transient, it is null after
     * deserialization.
     */
    private transient JexlContext jexlContext;

    /**
     * Set once in the constructor. It stays null when the wrapped map is not JEXL-bound, and that
     * null selects the local field in setJexlContext and getJexlContext.
     */
    private JexlContextBoundContextMap jexlContextBoundContextMap;

    public ImmutableContextMap(MetaEnrichedContextMap<? extends MetaEnrichedAspect> contextMap) {
        this.contextMap = contextMap;

        if (contextMap instanceof JexlContextBoundContextMap) {
            jexlContextBoundContextMap = (JexlContextBoundContextMap) contextMap;
        }
    }

    @Override
    public ContextVocabulary getVocabulary() {
        return contextMap.getVocabulary();
    }

    @Override
    public int size() {
        return contextMap.size();
    }

    @Override
    public boolean isEmpty() {
        return contextMap.isEmpty();
    }

    @Override
    public boolean containsKey(String key) {
        return contextMap.containsKey(key);
    }

    @Override
    public MetaEnrichedAspect get(String key) {
        return contextMap.get(key);
    }

    @Override
    public Object get(ContextPropertyName propertyName) {
        // This wrapper, not the wrapped map, is handed to ContextPropertyNames for the lookup.
        return ContextPropertyNames.getPropertyValue(this, propertyName);
    }

    @Override
    public Set<String> keySet() {
        return contextMap.keySet();
    }

    @Override
    public ContextMetaData getMetaData() {
        return contextMap.getMetaData();
    }

    @Override
    public void setJexlContext(JexlContext jexlContext) {
        if (jexlContextBoundContextMap == null) {
            this.jexlContext = jexlContext;
        } else {
            jexlContextBoundContextMap.setJexlContext(jexlContext);
        }
    }

    @Override
    public JexlContext getJexlContext() {
        if (jexlContextBoundContextMap == null) {
            return this.jexlContext;
        } else {
            return jexlContextBoundContextMap.getJexlContext();
        }
    }
}
