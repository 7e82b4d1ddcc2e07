package com.jaldeza.context.internal.api.mutable;

import com.jaldeza.context.internal.api.ContextMetaData;

/**
 * Extension of ContextMetaData for the mutable part.
 */
public interface MutableContextMetaData extends ContextMetaData,
        ContextMapMessageProcessor {
    /**
     * Puts in a field-value pair into the Context Meta Data.
     *
     * @param key   the field to insert into.
     * @param value the value to insert.
     * @throws UnsupportedOperationException in case the used does not allow messages.
     */
    void put(String key, String value);

    /**
     * Process the Message.
     * Supports at least ContextMapMessage.
     * Derivative classes should consider checking it.
     * @param message the message to process.
     */
    @Override
    void processMessage(String message);

    /**
     * Sets the name of the Resolver that handles current Context Map Entity.
     *
     * @param value the Resolver name.
     */
    void setResolverName(String value);

    /**
     * Sets the source of the Context Map Entity.
     *
     * @param value the source.
     */
    void setSource(String value);

    /**
     * Sets the trust.
     *
     * @param value the trust.
     */
    void setTrust(int value);
}
