/*
 * Copies evidence values into the context map without translation, but only when the evidence has
 * an item with origin "context". Each property defined in the vocabulary whose aspect-qualified
 * name is an evidence key is set with the preset trust and source "server". afterPropertiesSet
 * replaces the default trust with the configured one.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.AbstractContextResolver;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides preset values still being pedantic to hierarchy.
 */
public class PresetPropertyResolver extends AbstractContextResolver {

    private static final Logger LOG = LoggerFactory.getLogger(PresetPropertyResolver.class);

    /**
     * Used as it stands if afterPropertiesSet is never called.
     */
    private int presetTrust = Constants.Context.CONTEXT_EVIDENCE_PRESET_TRUST;

    private static final String PRESET_TRUST_CONFIG_ENTRY_LOCATION = "resolvers.preset.priority";

    @Autowired
    private ContextConfiguration contextConfiguration;

    public void afterPropertiesSet() {
        // Needs contextConfiguration set first; the configured value replaces the constant
        // default.
        this.presetTrust = contextConfiguration.getInt(PRESET_TRUST_CONFIG_ENTRY_LOCATION);
        LOG.debug("Preset trust: {}", presetTrust);
    }

    @Override
    public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {
        String resolverName = getClass().getSimpleName();
        if (evidence.containsOrigin("context")) {
            ContextVocabulary vocabulary = contextMap.getVocabulary();
            contextMap.processMessage("Enhancing context map with preset properties");
            // Only vocabulary properties are considered, so evidence keys with no definition are
            // ignored. The evidence value, including null, is set unchanged.
            for (ContextPropertyDefinition contextPropertyDefinition : vocabulary.getPropertyDefinitions()) {
                if (evidence.containsKey(contextPropertyDefinition.getName().getAspectQualifiedName())) {
                    setProperty(contextMap, contextPropertyDefinition.getName(),
                                evidence.get(contextPropertyDefinition.getName().getAspectQualifiedName()).getValue(),
                                presetTrust, "server", resolverName);
                }
            }
        }
    }
}
