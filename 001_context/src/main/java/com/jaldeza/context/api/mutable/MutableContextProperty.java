package com.jaldeza.context.api.mutable;

import com.jaldeza.context.api.ContextProperty;

/**
 * Extends ContextProperty for the mutable part.
 */
public interface MutableContextProperty extends ContextProperty {

    /**
     * @return the mutable version of the Context Map Meta Data.
     */
    MutableContextMetaData getMutableMetaData();
}
