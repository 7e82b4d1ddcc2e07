/*
 * Evaluates expression strings against the context map that the claim processor stored in a claim
 * store, and converts the results to Boolean or String. Each evaluation fetches the static
 * expression engine through ContextEngineClaimProcessor and the map stored under CONTEXT_MAP_URI.
 * If the expression is blank, or either the engine or the map is missing, the result is null
 * rather than an error. Runtime failures during evaluation are rethrown with the expression text
 * and the original exception in the message.
 */
package com.jaldeza.context.ambient;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.expressions.ExpressionEngine;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.tridion.ambientdata.claimstore.ClaimStore;

import org.apache.commons.jexl2.JexlContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates expressions against the context map held in the current {@link ClaimStore}.
 * When no context map or expression engine can be found, evaluations return null.
 */
public class ClaimStoreExpressionEngine {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimStoreExpressionEngine.class);

    /**
     * May be null. In that case getContextMap logs a warning and every evaluation yields null.
     */
    private ClaimStore claimStore;
    private ValueConverter valueConverter;

    public ClaimStoreExpressionEngine(final ClaimStore claimStore, final ValueConverter valueConverter) {
        this.claimStore = claimStore;
        this.valueConverter = valueConverter;
    }

    public ExpressionEngine getExpressionEngine() {
        // A null engine from this static lookup is treated by evaluateExpression as nothing to
        // evaluate.
        return ContextEngineClaimProcessor.getExpressionEngine();
    }

    private ContextMap getContextMap() {
        ContextMap contextMap = null;
        if (claimStore != null) {
            contextMap = (ContextMap) claimStore.get(CartridgeConstants.CONTEXT_MAP_URI);
            if (contextMap == null) {
                LOG.warn("Cannot locate context map in claim store. Check that context engine cartridge is configured.");
            }
        } else {
            LOG.warn("There is no claim store. Check that the ambient data framework is properly configured.");
        }
        return contextMap;
    }

    public Boolean evaluateBooleanExpression(String expressionValue) throws VocabularyException {
        // A null evaluation skips conversion, so null means "no result" and callers must not read
        // it as false.
        Boolean returnValue = null;
        Object evaluation = evaluateExpression(expressionValue);
        if (evaluation != null) {
            returnValue = (Boolean) valueConverter.convert(evaluation, ContextPropertyType.BOOLEAN);
        }
        return returnValue;
    }

    public String evaluateStringExpression(String expressionValue) throws VocabularyException {
        String returnValue = null;
        Object evaluation = evaluateExpression(expressionValue);
        if (evaluation != null) {
            returnValue = (String) valueConverter.convert(evaluation, ContextPropertyType.STRING);
        }
        return returnValue;
    }

    private Object evaluateExpression(String expressionValue) {
        Object evaluation = null;
        // Null, empty or whitespace-only expressions, such as "  ", return null without touching
        // the claim store.
        if (expressionValue != null && expressionValue.trim().length() > 0) {
            final ExpressionEngine expressionEngine = getExpressionEngine();
            final ContextMap contextMap = getContextMap();
            // Both the engine and the map must be present. Otherwise null is returned silently,
            // after the map lookup has logged its warning.
            if (contextMap != null && expressionEngine != null) {
                JexlContext jexlContext = expressionEngine.getOrCreateJexlContext(contextMap);
                try {
                    evaluation = expressionEngine.evaluate(jexlContext, expressionValue);
                } catch (RuntimeException re) {
                    // The wrapped message adds the expression and the original type, for example
                    // "Cannot evaluate expression 'a.b', exception='X:msg'", and keeps the
                    // original exception as the cause.
                    throw new RuntimeException("Cannot evaluate expression '" + expressionValue + "', exception='" + re.getClass().getSimpleName() + ":" + re.getMessage() + "'", re);
                }
            }
        }
        return evaluation;
    }

}
