package com.jaldeza.context.engine;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableAspect;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;
import com.jaldeza.context.internal.api.resolution.ContextResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for resolvers that write properties into a MutableContextMap, converting each value to the
 * type its vocabulary definition declares.
 */
public abstract class AbstractContextResolver implements ContextResolver {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractContextResolver.class);
    private final ValueConverter valueConverter = new ValueConverter();

    protected ValueConverter getValueConverter() {
        return valueConverter;
    }

    /**
     * Sets a property in a {@link com.jaldeza.context.internal.api.mutable.MutableContextMap}, creating any new objects as required.
     * <p>
     * The value will only be used if its trust is greater than or equal to the existing value's.
     * <p>
     * This is really just a convenience method for setting value with default meta data.
     *
     * @param contextMap       the map to add the property to
     * @param aspectName       the name of the aspect the property belongs to
     * @param propertyName     the name of the property to set
     * @param propertyValue    the value of the property
     * @param trust            the trust to assign to the property
     * @param source           an indication of this property's source.  This value will be set in the new property's {@link com.jaldeza.context.internal.api.ContextMetaData#getSource()}
     * @param resolverName     the name of the resolver - will be used in meta data's {@link com.jaldeza.context.internal.api.ContextMetaData#getResolverName()}
     * @throws com.jaldeza.context.api.exception.ResolverException
     *          if there was a problem setting the property
     * @deprecated moved to ContextPropertyName type
     */
    @Deprecated
    protected void setProperty(MutableContextMap contextMap, String aspectName, String propertyName, Object propertyValue, int trust, String source, String resolverName) throws ResolverException {
        setProperty(contextMap, new GenericContextPropertyName(aspectName, propertyName), propertyValue, trust, source, resolverName);
    }

    /**
     * Wraps trust, source and resolver name in fresh meta data with no extra items.
     */
    protected void setProperty(MutableContextMap contextMap, ContextPropertyName name, Object propertyValue, int trust, String source, String resolverName) throws ResolverException {
        // TODO - value's type should be checked against vocabulary
        ContextMetaData contextMetaData = createMetaData(trust, source, resolverName, null, null);
        setProperty(contextMap, name, propertyValue, contextMetaData);
    }

    /**
     * Sets a property in a {@link com.jaldeza.context.internal.api.mutable.MutableContextMap}, creating any new objects as required.
     * <p>
     * The value will only be used if its trust is greater than or equal to the existing value's.
     *
     * @param contextMap       the map to add the property to
     * @param aspectName       the name of the aspect the property belongs to
     * @param propertyName     the name of the property to set
     * @param propertyValue    the value of the property
     * @param contextMetaData context meta data to set
     * @throws com.jaldeza.context.api.exception.ResolverException
     *          if there was a problem setting the property
     * @deprecated moved to ContextPropertyName type
     */
    @Deprecated
    protected void setProperty(MutableContextMap contextMap, String aspectName, String propertyName, Object propertyValue, ContextMetaData contextMetaData) throws ResolverException {
        setProperty(contextMap, new GenericContextPropertyName(aspectName, propertyName), propertyValue, contextMetaData);
    }

    protected void setProperty(MutableContextMap contextMap, ContextPropertyName name, Object propertyValue, ContextMetaData contextMetaData) throws ResolverException {
        // The aspect is found or created before the null check, so even a null value leaves the
        // aspect in the map.
        MutableAspect aspect = contextMap.findOrCreate(name.getAspectName());
        // A null value is ignored and never clears an existing property.
        if (propertyValue == null) {
            return;
        }

        int trust = contextMetaData.getTrust();

        MetaEnrichedContextProperty contextProperty = aspect.getProperty(name.getLocalPropertyName());
        assert (contextProperty == null || contextProperty.getMetaData() != null) : "Context property meta data must not be null for " + contextProperty;
        // TODO - only overwrite if trust level is higher, but in any case update contextProperty meta data

        if (LOG.isDebugEnabled()) {
            LOG.debug("Setting property " + name + " = " + propertyValue + " with trust " + trust + (contextProperty == null ? "" : ".  Existing property has trust " + contextProperty.getMetaData().getTrust()));
        }

        // Use int since getTrust() returns primitive value and can never be null
        if (contextProperty == null || contextProperty.getValue() == null || trust >= contextProperty.getMetaData().getTrust()) {
            final GenericContextProperty newContextProperty;
            try {
                // A name missing from the vocabulary comes out as a ResolverException carrying the
                // vocabulary message.
                ContextPropertyDefinition definition = contextMap.getVocabulary().findPropertyDefinition(name);
                newContextProperty = new GenericContextProperty(definition, getValueConverter().convert(propertyValue, definition.getType()));
            } catch (VocabularyException e) {
                throw new ResolverException("Cannot create property " + name + " - " + e.getMessage(), e);
            }
            // The given meta data's values are copied into the new property's own meta data; the
            // given object itself is not stored.
            updateExistingMetaData(newContextProperty, contextMetaData);
            contextMap.put(newContextProperty);
        }
    }

    /**
     * At most one extra meta data item can be set. A null key adds none, while a non-null key is
     * stored even with a null value.
     */
    protected ContextMetaData createMetaData(int trust, String source, String resolverName,
                                             String metaDataItemKey, String metaDataValue) {
        final MutableContextMetaData contextMetaData = new GenericContextMetaData();
        contextMetaData.setTrust(trust);
        contextMetaData.setSource(source);
        contextMetaData.setResolverName(resolverName);
        if (metaDataItemKey != null) {
            contextMetaData.put(metaDataItemKey, metaDataValue);
        }
        return contextMetaData;
    }

    private void updateExistingMetaData(GenericContextProperty contextProperty, ContextMetaData desiredMetaData) {
        // Requires that a GenericContextProperty carries GenericContextMetaData; any other type
        // fails here with a ClassCastException.
        final GenericContextMetaData currentPropertyMetaData = (GenericContextMetaData) contextProperty.getMetaData();
        // just copy values into existing meta data, expecting that we never replace a property that already has meta data
        currentPropertyMetaData.setTrust(desiredMetaData.getTrust());
        currentPropertyMetaData.setSource(desiredMetaData.getSource());
        currentPropertyMetaData.setResolverName(desiredMetaData.getResolverName());
        // With a null key set, only trust, source and resolver name are copied. Otherwise extra
        // items are added over existing ones, and keys absent from the desired meta data are kept.
        if (desiredMetaData.keySet() != null) {
            for (String key : desiredMetaData.keySet()) {
                currentPropertyMetaData.put(key, desiredMetaData.get(key));
            }
        }
    }

}
