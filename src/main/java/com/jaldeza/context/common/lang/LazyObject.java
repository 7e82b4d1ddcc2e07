package com.jaldeza.context.common.lang;

/**
 * A value worked out on first use by initialize() and then kept, null included.
 *
 * @param <T> the type of the value
 */
public abstract class LazyObject<T> {

    private T value;

    private boolean initialized = false;

    /**
     * Works out the value; called once, by the first get().
     */
    protected abstract T initialize();

    public T get() {
        if (!initialized) {
            value = initialize();
            initialized = true;
        }
        return value;
    }
}
