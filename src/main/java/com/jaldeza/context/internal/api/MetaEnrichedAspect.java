/*
 * Aspect whose properties carry their own metadata, and which also exposes its own metadata and
 * definition.
 */
package com.jaldeza.context.internal.api;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.definition.AspectDefinition;

/**
 * An aspect whose properties carry their metadata.
 */
public interface MetaEnrichedAspect extends Aspect {

    MetaEnrichedContextProperty getProperty(String name);

    ContextMetaData getMetaData();

    AspectDefinition getDefinition();
}
