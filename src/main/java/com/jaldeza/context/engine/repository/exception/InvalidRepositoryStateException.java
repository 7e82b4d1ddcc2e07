/*
 * Unchecked exception carrying only a message, so callers need no throws clause and no cause can
 * be attached.
 */
package com.jaldeza.context.engine.repository.exception;

public class InvalidRepositoryStateException extends RuntimeException {

    private static final long serialVersionUID = -1671496618015108865L;

    public InvalidRepositoryStateException(String message) {
        super(message);
    }
}
