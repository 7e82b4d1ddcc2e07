package com.jaldeza.context.api.engine;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;

/**
 * Resolves evidence into a context map. A fixes the concrete map type that callers get back.
 */
public interface ContextEngine<A extends ContextMap<? extends Aspect>> {

    A resolve(Evidence evidence) throws ResolverException;

    ContextVocabulary getVocabulary();

    /**
     * Evaluates an expression and gives its result as a value of the given type.
     */
    Object evaluateExpression(String expressionString, ContextPropertyType type);

}
