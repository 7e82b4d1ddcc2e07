package com.jaldeza.context.internal.api;

import com.jaldeza.context.api.ContextProperty;

/**
 * A context property that carries the metadata of its resolution (trust, source, resolver).
 */
public interface MetaEnrichedContextProperty extends ContextProperty {

    ContextMetaData getMetaData();
}
