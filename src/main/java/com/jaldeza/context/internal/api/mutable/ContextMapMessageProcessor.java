package com.jaldeza.context.internal.api.mutable;

/**
 * A message processor dedicated to Context Map, Properties and Meta Data
 *
 */
public interface ContextMapMessageProcessor {
    /**
     * Process and gives action to the message.
     *
     * @param message the message to process.
     */
    void processMessage(String message);
}
