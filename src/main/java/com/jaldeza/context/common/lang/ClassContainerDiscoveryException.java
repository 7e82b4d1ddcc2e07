/*
 * Checked exception thrown when the location holding a class cannot be found; it carries a
 * message, a cause, or both.
 */
package com.jaldeza.context.common.lang;

public class ClassContainerDiscoveryException extends Exception {

    private static final long serialVersionUID = 6674837340743933426L;

    public ClassContainerDiscoveryException(String message) {
        super(message);
    }

    public ClassContainerDiscoveryException(String message, Throwable t) {
        super(message, t);
    }

    public ClassContainerDiscoveryException(Throwable t) {
        super(t);
    }
}
