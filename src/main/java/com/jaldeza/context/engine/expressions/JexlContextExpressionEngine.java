/*
 * Evaluates JEXL expressions for the context engine and builds the JexlContext they run in. The
 * constructor sets up a silent, lenient JEXL engine with the custom arithmetic and the type, lang
 * and context function namespaces. After injection, afterPropertiesSet reads which evidence names
 * are enabled as bindings. getOrCreateJexlContext copies those evidence values into a
 * ContextMapJexlContext and caches it on maps that can hold one. evaluate escapes and runs an
 * expression, returning null on any failure.
 */
package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.common.lang.UnicodeString;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JEXL-based expression engine
 *
 */
@Resource(name = "expressionEngine")
public class JexlContextExpressionEngine implements ExpressionEngine {

    private static final Logger LOG = LoggerFactory.getLogger(JexlContextExpressionEngine.class);

    private JexlEngine jexlEngine;

    /**
     * Empty until afterPropertiesSet runs, so contexts created before then get no evidence
     * bindings.
     */
    private Set<String> evidenceNameBindings = Collections.emptySet();

    /**
     * Passed to every ContextMapJexlContext created here, and also decides whether evaluate
     * escapes the expression text.
     */
    private boolean unicodeSupport = true;

    @Autowired
    private ContextConfiguration contextConfiguration;

    public JexlContextExpressionEngine(boolean unicodeSupport) {
        // Runs the no-argument constructor first, so the engine is fully built before the flag
        // changes.
        this();
        this.unicodeSupport = unicodeSupport;
    }

    public JexlContextExpressionEngine() {
        Map<String, Object> functions = new HashMap<>();
        functions.put("type", new ExpressionTypeHelper());
        functions.put("lang", new ExpressionLangHelper());
        // The functions map given here is replaced by the setFunctions call below, which adds the
        // context namespace.
        jexlEngine = new JexlEngine( null, new ContextArithmetic(), functions, new ExpressionLog());
        // Silent mode makes JEXL log errors instead of throwing them, and lenient mode tolerates
        // undefined variables and nulls.
        jexlEngine.setSilent(true);
        jexlEngine.setLenient(true);
        // A copy leaves the original map unchanged; registering the class itself lets its static
        // methods serve as context functions.
        Map<String, Object> customFunctions = new HashMap<>(functions);
        customFunctions.put("context", JexlContextFunctions.class);
        jexlEngine.setFunctions(customFunctions);
        LOG.debug("Created a new JexlContextExpressionEngine : {}", this);
    }

    @PostConstruct
    public void afterPropertiesSet() throws VocabularyException, ContextRepositoryException {
        // Each key under resolvers.expression.evidenceBindings becomes a binding only if its own
        // flag is true; for example, a key set to false is skipped.
        evidenceNameBindings = new HashSet<>();
        Map<String,Object> definedEvidenceBindings = contextConfiguration.propertyValuesAt("resolvers.expression.evidenceBindings");
        for (String key : definedEvidenceBindings.keySet()) {
            boolean isEnabled = contextConfiguration.is("resolvers.expression.evidenceBindings." + key);
            LOG.trace("Is {} evidence binding enabled : {}", key, isEnabled);
            if (isEnabled) {
                evidenceNameBindings.add(key);
            }
        }
        // The set is made read-only before publishing, so callers of getEvidenceNameBindings
        // cannot alter it.
        evidenceNameBindings = Collections.unmodifiableSet(evidenceNameBindings);
        LOG.debug("Evidence name bindings : {}", evidenceNameBindings);
    }

    /**
     * @see com.jaldeza.context.engine.expressions.ExpressionEngine#evaluate(org.apache.commons.jexl2.JexlContext, String)
     */
    @Override
    public Object evaluate(final JexlContext jexlContext,
                           final String expression) {

        Object result = null;
        try {
            String escapedExpression;
            if (unicodeSupport) {
                escapedExpression = new UnicodeString(expression).toEscaped();
            } else {
                escapedExpression = expression;
            }
            LOG.debug("Executing expression {}", escapedExpression);
            // The expression is parsed afresh on every call; no parsed form is cached here.
            Expression jexlExpression = jexlEngine.createExpression(escapedExpression);
            result = jexlExpression.evaluate(jexlContext);

        } catch (Exception e) {
            // Any parse or evaluation failure is logged with the unescaped expression and null is
            // returned, so callers see failure the same way as a null result.
            LOG.error("Cannot evaluate expression : '{}'.  Exception is '{}:{}'", expression, e.getClass().getSimpleName(), e.getMessage());
            LOG.trace("Exception context for \"Cannot evaluate expression\" ERROR", e);
        }

        return result;

    }

    @Override
    public JexlContext getOrCreateJexlContext(ContextMap contextMap) {
        return getOrCreateJexlContext(contextMap, null);
    }

    @Override
    public JexlContext getOrCreateJexlContext(ContextMap contextMap, Evidence evidence) {
        JexlContextBoundContextMap jexlContextBoundContextMap = null;
        if (contextMap instanceof JexlContextBoundContextMap) {
            jexlContextBoundContextMap = (JexlContextBoundContextMap) contextMap;
            // A context already bound to the map is reused, even when the evidence passed now
            // differs from the evidence it was built with.
            if (jexlContextBoundContextMap.getJexlContext() != null) {
                LOG.debug("Reusing JEXL context");
                return jexlContextBoundContextMap.getJexlContext();
            } else {
                LOG.debug("No JEXL context bound yet");
            }
        } else {
            LOG.debug("Context map {} is not instance of JexlContextBoundContextMap, so no JEXL binding.", contextMap);
        }
        // Only enabled names present in the evidence are bound; for example, with bindings {a, b}
        // and evidence holding only a, the context binds just a.
        Map<String,Object> evidenceBindings = new HashMap<>();
        if (evidence != null) {
            for (String evidenceName : evidenceNameBindings) {
                if (evidence.containsKey(evidenceName)) {
                    Object evidenceBinding = evidence.get(evidenceName).getValue();
                    LOG.debug("Binding {} to {}", evidenceName, evidenceBinding);
                    evidenceBindings.put(evidenceName, evidenceBinding);
                }
            }
        }
        JexlContext jexlContext = new ContextMapJexlContext(contextMap, evidenceBindings, unicodeSupport);
        if (jexlContextBoundContextMap != null) {
            // A context made without evidence is returned but not cached, so a later call with
            // evidence can still bind one.
            if (evidence == null) {
                LOG.debug("Not binding JEXL context since no evidence provided");
            } else {
                LOG.debug("Binding JEXL context to context map");
                jexlContextBoundContextMap.setJexlContext(jexlContext);
            }
        }
        return jexlContext;
    }

    @Override
    public Set<String> getEvidenceNameBindings() {
        return evidenceNameBindings;
    }

}
