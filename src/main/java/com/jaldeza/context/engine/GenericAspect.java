/*
 * Stores an aspect's properties in a HashMap keyed by local property name, together with the
 * AspectDefinition it was created for and its own metadata object. The accessors size,
 * containsKey, keySet, get and values read that map, with get and values returning unwrapped
 * property values, while getProperty returns the full MetaEnrichedContextProperty with its
 * metadata. put and addProperty both store into the same map, replacing any property already held
 * under that key.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableAspect;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GenericAspect implements MutableAspect {

    private static final long serialVersionUID = 6021152909993265279L;

    /**
     * A HashMap, so keySet() and values() have no defined order and a null key is accepted.
     */
    private Map<String, MetaEnrichedContextProperty> map = new HashMap<>();

    private MutableContextMetaData metaData;

    private AspectDefinition definition;


    public GenericAspect(AspectDefinition definition) {
        this.definition = definition;
        // Each aspect starts with its own empty metadata object, and getMetaData() returns this
        // same instance for callers to change.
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
    public Object get(String key) {
        // Returns null both when the key is absent and when the stored property's value is null,
        // so containsKey is needed to tell these cases apart.
        MetaEnrichedContextProperty property = map.get(key);
        if (property != null) {
            return map.get(key).getValue();
        }
        return null;
    }

    @Override
    public void put(String key, MetaEnrichedContextProperty value) {
        map.put(key, value);
    }

    @Override
    public Set<String> keySet() {
        // This is the map's live key view, so removing a key through it removes the property from
        // the aspect.
        return map.keySet();
    }

    public Collection<Object> values() {         //TODO: create a wrapper for faster access to sub-properties
        // Builds a fresh list on every call by unwrapping each property's value, so changing the
        // list does not affect the aspect.
        Collection<Object> valuesList = new ArrayList<>();
        for (MetaEnrichedContextProperty contextProperty : map.values()) {
            valuesList.add(contextProperty.getValue());
        }
        return valuesList;
    }

    @Override
    public MetaEnrichedContextProperty getProperty(String name) {
        return map.get(name);
    }

    public void addProperty(String name, MetaEnrichedContextProperty contextProperty ) {
        map.put(name, contextProperty);
    }

    @Override
    public MutableContextMetaData getMetaData() {
        return metaData;
    }

    @Override
    public void mergeInto(MutableAspect aspect, ContextMetaData defaultMetaData) {
        // Each entry is handed to the target's put() under the same key, replacing whatever the
        // target held there; this aspect itself is left unchanged.
        for (Map.Entry<String, MetaEnrichedContextProperty> entry : map.entrySet()) {
            aspect.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public AspectDefinition getDefinition() {
        return definition;
    }
}
