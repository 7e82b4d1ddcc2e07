package com.jaldeza.context.engine.messages;

/**
 * Generic context map message.
 */
public class GenericContextMapMessage implements ContextMapMessage {

    private static final long serialVersionUID = -1979584418877814031L;

    private String message;

    private long timestamp = System.nanoTime();

    /**
     * Creates a new context map message.
     *
     * @param message   the message.
     */
    public GenericContextMapMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
