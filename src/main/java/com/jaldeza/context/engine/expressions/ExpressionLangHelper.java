package com.jaldeza.context.engine.expressions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of logic which allows the expression language to have additional user specified operations.
 *
 */
public class ExpressionLangHelper {

	private static final Logger LOG = LoggerFactory.getLogger(ExpressionLangHelper.class);

	/**
	 * Called from expressions as lang:ifNull; the default is returned only when the property is
	 * null.
	 */
	public Object ifNull(final Object property, final Object defaultValue)  {
		LOG.debug("Evaluating ifNull({} , {})", property, defaultValue);
		return property == null ? defaultValue : property;
	}

}
