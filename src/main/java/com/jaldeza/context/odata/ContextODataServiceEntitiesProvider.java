package com.jaldeza.context.odata;

import com.jaldeza.context.odata.model.ODataContextMap;
import com.jaldeza.context.odata.model.ODataContextVocabulary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the entity classes of the context OData service, in the namespace
 * {@link Constants.OData#ODATA_CONTEXT_NAMESPACE}.
 */
public final class ContextODataServiceEntitiesProvider {

    private static final List<Class<?>> ENTITIES = Collections.unmodifiableList(
            Arrays.<Class<?>>asList(ODataContextMap.class, ODataContextVocabulary.class));

    private ContextODataServiceEntitiesProvider() {
    }

    public static List<Class<?>> getODataServiceEntities() {
        return ENTITIES;
    }
}
