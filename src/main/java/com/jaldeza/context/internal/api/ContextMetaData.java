package com.jaldeza.context.internal.api;

import com.jaldeza.context.engine.messages.ContextMapMessage;

import java.io.Serializable;
import java.util.Set;

/**
 * Extra information attached to a Context Entity.
 */
public interface ContextMetaData extends Serializable {
    /**
     * Returns a value from the Context Meta Data.
     *
     * @param key the key to use when looking for the value.
     * @return the value
     */
    String get(String key);

    /**
     * Returns a boolean value from the Context Meta Data.
     *
     * @param key the key to use when looking for the value.
     * @return the value
     */
    boolean getAsBoolean(String key);

    /**
     * @return a copy of all mapped keys.
     */
    Set<String> keySet();

    /**
     * Returns the current Context Meta data trust level.
     *
     * @return the current trust level.
     */
    int getTrust();

    /**
     * @return current meta data source.
     */
    String getSource();

    /**
     * @return the name of the Resolver that made the Context Entity(Map/Property).
     */
    String getResolverName();
    
    /**
     * Returns the messages associated.
     * @return an iterable of all messages.
     */
    Iterable<ContextMapMessage> getMessages();
}
