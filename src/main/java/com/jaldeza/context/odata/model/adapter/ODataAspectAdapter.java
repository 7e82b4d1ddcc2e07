/*
 * Exposes an OData aspect entity as an Aspect. Each property value is converted once, at
 * construction, into a typed value and held in an insertion-ordered map. Size, lookups and the key
 * set all read that map, so later changes to the source entity are not seen.
 */
package com.jaldeza.context.odata.model.adapter;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.odata.model.ODataAspect;
import com.jaldeza.context.odata.model.ODataContextProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An {@link Aspect} over one aspect of a context map entity; each value is turned back from its
 * string form into a value of its type.
 */
public class ODataAspectAdapter implements Aspect {

    private static final long serialVersionUID = 1L;
    private static final ValueConverter VALUE_CONVERTER = new ValueConverter();

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public ODataAspectAdapter(ODataAspect aspect) {
        for (ODataContextProperty property : aspect.getProperties()) {
            // A null string stays null without conversion. Otherwise the stored type name picks
            // the ContextPropertyType constant, and Enum.valueOf throws for an unknown or null
            // name.
            Object value = property.getValue() == null ? null
                    : VALUE_CONVERTER.convert(property.getValue(), ContextPropertyType.valueOf(property.getType()));
            // A repeated name keeps the last value, at the position of its first occurrence.
            properties.put(property.getName(), value);
        }
    }

    @Override
    public int size() {
        return properties.size();
    }

    @Override
    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @Override
    public boolean containsKey(String name) {
        return properties.containsKey(name);
    }

    @Override
    public Object get(String name) {
        return properties.get(name);
    }

    @Override
    public Set<String> keySet() {
        // Wrapped so callers cannot remove keys through the set.
        return Collections.unmodifiableSet(properties.keySet());
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
