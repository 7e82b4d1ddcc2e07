package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.resolution.Evidence;

import java.util.Set;

import org.apache.commons.jexl2.JexlContext;

/**
 * The expression engine is the facade to the underlying expression engine.
 *
 */
public interface ExpressionEngine {

	/**
	 * Evaluates the passed context, calling the expression language engine.
	 * 
	 * @param jexlContext The expression language context
	 * @param expression The expression string
	 * @return The result of evaluating the string.  Null if there are any errors encountered.
	 */
    Object evaluate(JexlContext jexlContext, String expression);
    
    /**
     * Same as the two-argument form with no evidence, so no evidence bindings are available to
     * expressions.
     */
    public JexlContext getOrCreateJexlContext(ContextMap contextMap);
    
    JexlContext getOrCreateJexlContext(ContextMap contextMap, Evidence evidence);
    
    /**
     * Evidence names that are exposed to expressions as variables.
     */
    Set<String> getEvidenceNameBindings();
}
