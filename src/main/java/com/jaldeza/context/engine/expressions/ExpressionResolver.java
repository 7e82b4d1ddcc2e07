/*
 * Resolves vocabulary properties by evaluating their JEXL expressions against the context map and
 * evidence, using the default resolver's defaults as fallback. enhance gets a JEXL context from
 * the injected engine, then visits definitions in vocabulary order. Names implied by an earlier
 * true property are set true, and properties whose required properties are not all true are set
 * false. The rest have their expression evaluated when its trust beats the stored value's, and a
 * null or failed result falls back to the definition's default.
 */
package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.NullAspect;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl2.JexlContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExpressionResolver extends DefaultResolver {

    private static final Logger LOG = LoggerFactory.getLogger(ExpressionResolver.class);
    private static final String SOURCE = "server";
    private static final String RESOLVER_NAME = ExpressionResolver.class.getSimpleName();

    @Autowired
    private ExpressionEngine expressionEngine;

    /**
     * Returned by getValueConverter and also used directly by the requires check, so both apply
     * the same conversion.
     */
    private final ValueConverter valueConverter = new ValueConverter(false);

    @Override
    protected ValueConverter getValueConverter() {
        return valueConverter;
    }

    @Override
    public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {
        LOG.debug("Enhancing context map with expression resolver");
        ContextVocabulary contextVocabulary = contextMap.getVocabulary();
        JexlContext jexlContext = expressionEngine.getOrCreateJexlContext(contextMap, evidence);
        // The JEXL context reads the map live, so values set earlier in this pass are visible to
        // later expressions.
        enhanceContextProperties(contextMap, contextVocabulary.getPropertyDefinitions(), jexlContext);
    }

    private void enhanceContextProperties(MutableContextMap contextMap, Iterable<ContextPropertyDefinition> definitions, JexlContext jexlContext) throws ResolverException {
        // Implied names are collected as aspect-qualified strings and only affect definitions
        // later in the order; for example, if a.x implies a.y but a.y comes first, a.y is resolved
        // normally.
        List<String> impliedProperties = new ArrayList<>();
        // process in original vocabulary order; properties with unmet requirements are set to false
        for (ContextPropertyDefinition definition : definitions) {
            // An implied property is forced true without checking its requirements or evaluating
            // its expression, and it passes its own implications on.
            if (isImplied(impliedProperties, definition)) {
                LOG.debug("Property {} implied", definition);
                setProperty(contextMap, definition, Boolean.TRUE);
                if (definition.hasImplies()) {
                    registerImpliedProperties(impliedProperties, definition);
                }
            } else {
                Object evaluationResult = null;
                // Expressions run only when there are no requirements or all of them are true; a
                // failed requirement forces this property false and leaves the result null, so it
                // implies nothing.
                if (!definition.hasRequires() || areAllRequiredPropertiesTrue(contextMap, definition)) {
                    evaluationResult = processExpressionEvaluation(contextMap, jexlContext, definition);
                } else {
                    setProperty(contextMap, definition, Boolean.FALSE);
                }
                // Only a Boolean TRUE result triggers implications; a non-Boolean result such as
                // the string "true" does not.
                if (Boolean.TRUE.equals(evaluationResult) && definition.hasImplies()) {
                    registerImpliedProperties(impliedProperties, definition);
                }
            }
        }
    }

    private boolean areAllRequiredPropertiesTrue(MutableContextMap contextMap, ContextPropertyDefinition definition) {
        for (String requiredPropertyName : definition.getRequires()) {
            final GenericContextPropertyName propertyName = GenericContextPropertyName.fromAspectQualifiedName(requiredPropertyName);
            // Each required name is read as a Boolean; for example, requires [a.b] with a.b false,
            // or converting to null, fails the check.
            final Boolean value = (Boolean)valueConverter.convert(contextMap.get(propertyName), ContextPropertyType.BOOLEAN);
            if(value == null || !value) {
                return false;
            }
        }
        return true;
    }

    private void setProperty(MutableContextMap contextMap, ContextPropertyDefinition definition, Object value) throws ResolverException {
        // Implied and requirement-failed values are always written at trust 80, whatever the
        // definition's expression trust is.
        setProperty(contextMap, definition.getName(), value, 80, SOURCE, RESOLVER_NAME);
    }

    private boolean isImplied(List<String> impliedProperties, ContextPropertyDefinition definition) {
        return impliedProperties.contains(definition.getName().getAspectQualifiedName());
    }

    private void registerImpliedProperties(List<String> impliedProperties, ContextPropertyDefinition definition) {
        for (String implied : definition.getImplies()) {
            impliedProperties.add(implied);
        }
    }

    private Object processExpressionEvaluation(MutableContextMap contextMap, JexlContext jexlContext, ContextPropertyDefinition definition) throws ResolverException {
        Object result = null;
        // findOrCreate ensures the aspect exists before the property is read, so a null here means
        // only the property is absent.
        MetaEnrichedContextProperty property = contextMap.findOrCreate(definition.getAspectName()).getProperty(definition.getPropertyName());
        // An expression runs only when nothing usable is stored or its trust beats the stored
        // trust; for example, expression trust 50 against a value stored at trust 80 leaves the
        // value and returns null.
        if (definition.hasExpression() &&
                (property == null ||
                        property.getValue() == null ||
                        definition.getExpressionTrust() > property.getMetaData().getTrust())) {
            result = evaluateExpression(jexlContext, definition.getExpression());
            // A NullAspect result comes from a name the context could not resolve, and is treated
            // like null.
            if (result != null && !(result instanceof NullAspect)) {
                LOG.debug("Enhancing context map from expression ; {} = {}", definition.getName(), result);
                try {
                    setProperty(contextMap, definition.getName(), result, definition.getExpressionTrust(), SOURCE, RESOLVER_NAME);
                } catch (Exception e) {
                    LOG.error("Set property {}.{} error for {} to {}. {}", definition.getAspectName(), definition.getPropertyName(), result, definition.getType(), e.getMessage());
                    LOG.trace("Exception context for \"Set property error\"", e);
                    setDefaultValue(contextMap, definition);
                }
            } else {
                LOG.debug("Expression {} is null, reverting to default resolution", definition.getName());
                setDefaultValue(contextMap, definition);
            }
        }
        // Returns the raw result even when the default replaced it after a store failure, so a
        // TRUE result still triggers implications.
        return result;
    }

    private Object evaluateExpression(JexlContext jexlContext, String expression) {
        return expressionEngine.evaluate(jexlContext, expression);
    }

    public ExpressionEngine getExpressionEngine() {
        return expressionEngine;
    }

}
