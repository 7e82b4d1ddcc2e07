package com.jaldeza.context.engine.expressions;

import org.apache.commons.jexl2.JexlContext;

/**
 * The JEXL context will need to be bound to the context map for the bridge to work.
 *
 */
public interface JexlContextBoundContextMap {

	/**
	 * Holds the context built for this map so later calls reuse it and skip rebuilding evidence
	 * bindings.
	 */
	void setJexlContext(JexlContext context);

	JexlContext getJexlContext();
}
