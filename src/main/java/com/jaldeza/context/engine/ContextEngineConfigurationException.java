/*
 * Unchecked exception carrying just a message; its constructor sets no cause.
 */
package com.jaldeza.context.engine;

public class ContextEngineConfigurationException extends RuntimeException {
	private static final long serialVersionUID = -8653739466800862036L;

	public ContextEngineConfigurationException (String message){
		super(message);
	}
}
