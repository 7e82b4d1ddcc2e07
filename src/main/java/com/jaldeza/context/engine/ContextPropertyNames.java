package com.jaldeza.context.engine;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.definition.ContextPropertyName;

/**
 * Utility operations for {@link ContextPropertyName}
 *
 * @see com.jaldeza.context.api.definition.ContextPropertyName
 */
public final class ContextPropertyNames {
    private ContextPropertyNames() {
    }

    /**
     * Gets property value for given {@link com.jaldeza.context.api.definition.ContextPropertyName} and {@link ContextMap}
     *
     * @param contextMap   context map
     * @param propertyName property name
     * @return Returns null if property is undefined
     */
    public static Object getPropertyValue(ContextMap contextMap, ContextPropertyName propertyName) {
        // Returns null both for a missing aspect and for a missing or null property, and callers
        // cannot tell these apart.
        Aspect aspect = contextMap.get(propertyName.getAspectName());
        if (aspect == null) {
            return null;
        }
        return aspect.get(propertyName.getLocalPropertyName());
    }

}
