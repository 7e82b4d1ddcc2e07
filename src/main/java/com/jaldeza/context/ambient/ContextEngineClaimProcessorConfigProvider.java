/*
 * Tells the ambient data framework which claims the context engine claim processor reads and
 * writes. The input claims are URIs read from the adf translator settings in the context
 * configuration. The output claims are one URI for each property definition in the broker's
 * context vocabulary. Both kinds are request-scoped. The definition ties that claim set to
 * ContextEngineClaimProcessor and is rebuilt on every call, with nothing cached between calls.
 */
package com.jaldeza.context.ambient;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.ContextualDelivery;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.config.ContextConfigurationFactory;
import com.jaldeza.context.config.DefaultContextConfiguration;
import com.tridion.ambientdata.AmbientDataException;
import com.tridion.ambientdata.processing.ClaimDefinition;
import com.tridion.ambientdata.processing.ClaimProcessorConfigProvider;
import com.tridion.ambientdata.processing.ClaimProcessorDefinition;
import com.tridion.ambientdata.processing.ClaimProcessorMethodSpec;
import com.tridion.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextEngineClaimProcessorConfigProvider implements ClaimProcessorConfigProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ContextEngineClaimProcessorConfigProvider.class);

	/* (non-Javadoc)
	 * @see com.tridion.ambientdata.processing.ClaimProcessorConfigProvider#getClaimProcessorDefinition(java.net.URI)
	 */
    @Override
    public ClaimProcessorDefinition getClaimProcessorDefinition(URI claimProcessorUri) throws AmbientDataException {

        LOG.info("Initialising claim processor definition");
        long start = System.currentTimeMillis();

        // Java evaluates arguments left to right, so the configuration is read for input claims
        // before the broker vocabulary is consulted for output claims.
        ClaimProcessorMethodSpec claimProcessorMethodSpec = new ClaimProcessorMethodSpec(buildInputClaims(), buildOutputClaims());

        // Only the first method-spec slot carries claims; the other two get the library's EMPTY
        // spec, and the processor class named here is the one the framework is pointed at.
        ClaimProcessorDefinition claimProcessorDefinition =
                new ClaimProcessorDefinition(claimProcessorUri,
                        claimProcessorMethodSpec,
                        ClaimProcessorMethodSpec.EMPTY,
                        ClaimProcessorMethodSpec.EMPTY,
                        ContextEngineClaimProcessor.class,
                        "Context Engine Claim Processor");

        LOG.info("Initialised claim processor definition in {}ms", (System.currentTimeMillis() - start));

        return claimProcessorDefinition;
    }

    /**
     * Each vocabulary property becomes one request-scoped output claim whose URI follows the same
     * taf:claim:context:aspect:property pattern that CwdToAdfUriVocabularyTranslator registers, so
     * processor output and translation agree on names.
     */
    private Set<ClaimDefinition> buildOutputClaims() throws AmbientDataException {

        Set<ClaimDefinition> outClaims = new HashSet<>();

        // iterate through contextVocabulary providing Output claims

        ContextVocabulary vocabulary = ContextualDelivery.getBroker().getVocabulary();
        for (ContextPropertyDefinition definition : vocabulary.getPropertyDefinitions()) {
            // For aspect "browser" and property "model" this gives
            // "taf:claim:context:browser:model".
            String localPropertyName = "taf:claim:context:" + definition.getAspectName()
                    + ":" + definition.getPropertyName();
            LOG.debug("Configuring output claim {}", localPropertyName);
            // URI.create throws an unchecked IllegalArgumentException for a name that is not a
            // valid URI, which aborts the whole definition rather than skipping the property.
            ClaimDefinition outClaim = new ClaimDefinition(URI.create(localPropertyName),
                    ClaimValueScope.REQUEST, null, "");
            outClaims.add(outClaim);
        }

        return outClaims;
    }

    /**
     * Walks resolvers.translation.translators, then each child under adf.aspects, and turns every
     * property value of every grandchild configuration into a request-scoped input claim URI.
     */
    protected Set<ClaimDefinition> buildInputClaims() {

        Set<ClaimDefinition> inputClaims = new HashSet<>();

        ContextConfigurationFactory contextConfigurationFactory = new ContextConfigurationFactory();
        ContextConfiguration configuration = contextConfigurationFactory.getConfiguration();
        ContextConfiguration translationConfig = configuration.configurationAt("resolvers.translation.translators");
        // A configuration without a translators section yields an empty input claim set rather
        // than an error.
        if (translationConfig != null) {
            Collection<ContextConfiguration> translatorConfigs = translationConfig.configurationsAt("adf.aspects");
            for (ContextConfiguration translatorConfig : translatorConfigs) {
                String fromOrigin = translatorConfig.getName();
                // The cast assumes the configuration implementation is
                // DefaultContextConfiguration; any other type throws ClassCastException here.
                DefaultContextConfiguration defaultContextConfiguration = (DefaultContextConfiguration) translationConfig.configurationAt("adf.aspects."
                        + fromOrigin);
                if (defaultContextConfiguration != null) {
                    for (DefaultContextConfiguration s : defaultContextConfiguration.getChildConfigurations()) {
                        Map<String, Object> map = s.getPropertyValues();
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            LOG.debug("Configuring input claim {}", entry.getValue());
                            // Each configured value must be a String that parses as a URI,
                            // otherwise a ClassCastException or IllegalArgumentException escapes;
                            // duplicate values collapse only as far as ClaimDefinition equality
                            // allows in the HashSet.
                            ClaimDefinition inClaim = new ClaimDefinition(URI.create((String) entry.getValue()), ClaimValueScope.REQUEST, null, "");
                            inputClaims.add(inClaim);
                        }
                    }
                }
            }
        }

        return inputClaims;
    }
}
