package com.jaldeza.context.internal.api.mutable;

import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

/**
 * Extends ContextProperty for the mutable part.
 */
public interface MutableContextProperty extends MetaEnrichedContextProperty {

    /**
     * @return the mutable version of the Context Map Meta Data.
     */
    MutableContextMetaData getMutableMetaData();
}
