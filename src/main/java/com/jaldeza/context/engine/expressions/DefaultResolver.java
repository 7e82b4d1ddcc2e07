/*
 * Fills vocabulary properties that have no expression with default values when the map holds no
 * usable value for them. enhance walks every property definition in the vocabulary.
 * setDefaultValue takes the definition's own default, or one built for its type, and writes it at
 * trust 2 with source "server". The expression resolver subclass reuses setDefaultValue as its
 * fallback.
 */
package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.AbstractContextResolver;
import com.jaldeza.context.engine.vocabulary.translators.values.DefaultValueFactory;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultResolver extends AbstractContextResolver {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultResolver.class);

    private static final DefaultValueFactory DEFAULT_VALUE_FACTORY = new DefaultValueFactory();
    private static final String RESOLVER_NAME = DefaultResolver.class.getSimpleName();
    private static final String SOURCE = "server";

    /**
     * The name recorded by setDefaultValue comes from here, so a subclass that does not override
     * this still records "DefaultResolver".
     */
    protected String getResolverName() {
        return RESOLVER_NAME;
    }

    @Override
    public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {
        LOG.debug("Enhancing context map with default resolver");
        for (ContextPropertyDefinition propertyDefinition : contextMap.getVocabulary().getPropertyDefinitions()) {
            MetaEnrichedAspect aspect = contextMap.get(propertyDefinition.getAspectName());
            // A default is written only for properties without an expression whose aspect is
            // missing, whose value is null, or whose trust is zero or below; for example, a value
            // stored at trust 0 is overwritten, while one at trust 1 is kept.
            if (!propertyDefinition.hasExpression() && (aspect == null
                    || aspect.get(propertyDefinition.getPropertyName()) == null
                    || aspect.getProperty(propertyDefinition.getPropertyName()).getMetaData().getTrust() <= 0)) {
                setDefaultValue(contextMap, propertyDefinition);
            }
        }
    }


    protected void setDefaultValue(MutableContextMap contextMap, ContextPropertyDefinition definition) throws ResolverException {
        Object defaultValue = definition.getDefaultValue();
        // A definition without its own default falls back to a value the default value factory
        // creates for its type.
        if (defaultValue == null) {
            defaultValue = DEFAULT_VALUE_FACTORY.createForType(definition.getType());
        }
        setProperty(contextMap, definition.getName(), defaultValue, 2, SOURCE, getResolverName());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enhancing context property {} with default value = {} from definition {}", definition.getName().getAspectQualifiedName(), defaultValue, definition);
        }
    }

}
