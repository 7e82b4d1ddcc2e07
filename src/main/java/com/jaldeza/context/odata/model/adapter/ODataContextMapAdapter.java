/*
 * Wraps the aspects of a context map entity as a read-only ContextMap keyed by aspect name. Each
 * aspect is wrapped once, in the constructor, and every later call reads only that map. A property
 * lookup by full name goes first to the aspect named in it, then asks that aspect for its local
 * property.
 */
package com.jaldeza.context.odata.model.adapter;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.odata.model.ODataAspect;
import com.jaldeza.context.odata.model.ODataContextMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ContextMap} over a context map entity. A null entity gives an empty map.
 */
public class ODataContextMapAdapter implements ContextMap<ODataAspectAdapter> {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps the entity's aspect order, so keySet and toString list aspects in that
     * order.
     */
    private final Map<String, ODataAspectAdapter> aspects = new LinkedHashMap<>();

    public ODataContextMapAdapter(ODataContextMap contextMap) {
        if (contextMap != null && contextMap.getAspects() != null) {
            for (ODataAspect aspect : contextMap.getAspects()) {
                // When two aspects share a name, the later one replaces the earlier value but
                // keeps the first one's position in the order.
                aspects.put(aspect.getName(), new ODataAspectAdapter(aspect));
            }
        }
    }

    @Override
    public int size() {
        return aspects.size();
    }

    @Override
    public boolean isEmpty() {
        return aspects.isEmpty();
    }

    @Override
    public boolean containsKey(String aspectName) {
        return aspects.containsKey(aspectName);
    }

    @Override
    public ODataAspectAdapter get(String name) {
        return aspects.get(name);
    }

    @Override
    public Set<String> keySet() {
        return Collections.unmodifiableSet(aspects.keySet());
    }

    @Override
    public Object get(ContextPropertyName propertyName) {
        ODataAspectAdapter aspect = aspects.get(propertyName.getAspectName());
        // An unknown aspect gives null instead of failing, so a name such as "os.model" on a map
        // without "os" returns null.
        return aspect == null ? null : aspect.get(propertyName.getLocalPropertyName());
    }

    @Override
    public String toString() {
        return aspects.toString();
    }
}
