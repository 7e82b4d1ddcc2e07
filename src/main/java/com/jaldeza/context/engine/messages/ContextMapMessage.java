package com.jaldeza.context.engine.messages;

import java.io.Serializable;

/**
 * Interface defining context map messages.
 */
public interface ContextMapMessage extends Serializable {

    /**
     * Returns the actual message.
     *
     * @return the message.
     */
    String getMessage();

    /**
     * Returns the timestamp of this message.
     *
     * @return the timestamp.
     */
    long getTimestamp();
}
