package com.jaldeza.context.odata.client;

import com.jaldeza.web.client.configuration.ConfigurationPath;
import com.jaldeza.web.client.configuration.XMLConfigurationReaderImpl;
import com.jaldeza.web.client.configuration.api.ConfigurationException;
import com.jaldeza.web.client.configuration.api.ConfigurationHolder;
import com.jaldeza.web.client.configuration.api.XMLConfigurationReader;
import com.jaldeza.web.client.impl.CapabilityProviderFactory;
import com.jaldeza.web.discovery.datalayer.model.ContextServiceCapability;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextServiceClientConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(ContextServiceClientConfiguration.class);

    private static final String CLIENT_CONFIGURATION_FILE_NAME = "cwd_client_conf.xml";
    private String discoveryServiceUri;
    private Properties clientConfigurationProperties;

    /**
     * Uses {@link XMLConfigurationReader} to read {@value #CLIENT_CONFIGURATION_FILE_NAME} file.
     * Configuration settings allow to locate ContextServiceCapability.
     * Expected configuration paths: /DiscoveryService, /TokenService, /ContextService.
     *
     * Uses {@link CapabilityProviderFactory} to determine or fetch cached ContextServiceCapability.
     * If ContextServiceCapability is not available then ContextService uri will be resolved using fallback mechanism.
     *
     * @return configuration that was assembled from provided file and retrieved ContextServiceCapability (if any)
     * @throws ConfigurationException when ContextService uri could not be resolved using both mechanisms
     */
    public Properties readClientConfiguration() throws ConfigurationException {
        XMLConfigurationReader configurationReader = new XMLConfigurationReaderImpl();
        ConfigurationHolder configurationHolder = configurationReader.readConfiguration(CLIENT_CONFIGURATION_FILE_NAME);
        Optional<String> contextServiceUri = Optional.empty();
        // Any exception from discovery, not only ConfigurationException, is logged and leads to
        // the /ContextService fallback.
        try {
            contextServiceUri = Optional.of(resolveContextServiceUriUsingDiscoveryService(configurationHolder));
        } catch (Exception ex) {
            LOG.warn("Unable to resolve ContextService uri using discovery service. Proceeding with fallback variant.", ex);
        }
        if (!contextServiceUri.isPresent()) {
            try {
                // The fallback reads ServiceUri from the /ContextService section. If that is
                // missing too, the whole read fails.
                contextServiceUri = Optional.of(configurationHolder.getConfiguration(new ConfigurationPath("/ContextService")).getValue("ServiceUri"));
                LOG.info("Successfully resolved ContextService uri: {} using fallback variant", contextServiceUri.get());
            } catch (ConfigurationException ex) {
                throw new ConfigurationException("Could not resolve ContextService Uri", ex);
            }
        }
        LOG.info("Context service configured " + contextServiceUri.get());
        // The returned properties hold only the top-level values plus the resolved ServiceUri,
        // which replaces any top-level ServiceUri. Section values stay in the client configuration
        // properties.
        Map<String, String> commonConfiguration = configurationHolder.getValues();
        commonConfiguration.put("ServiceUri", contextServiceUri.get());
        if (clientConfigurationProperties == null) {
            clientConfigurationProperties = mapsToPropertiesConverted(commonConfiguration);
        }
        clientConfigurationProperties.put("ServiceUri", contextServiceUri.get());
        return mapsToPropertiesConverted(commonConfiguration);
    }

    /**
     * Reads the "ServiceUri" of the item with path="/DiscoveryService" from the configuration holder and uses
     * {@link CapabilityProviderFactory} to get the {@link ContextServiceCapability}.
     * A secured capability provider is used when /TokenService properties are configured, a default one otherwise.
     *
     * @param configurationHolder a {@link ConfigurationHolder} that contains the client configuration information
     * @return the Uri of the ContextService
     * @throws ConfigurationException when the configuration or the capability is missing
     */
    protected String resolveContextServiceUriUsingDiscoveryService(ConfigurationHolder configurationHolder) throws ConfigurationException{

        Map<String, String> commonConfiguration = configurationHolder.getValues();
        Map<String, String> discoveryServiceConfiguration = configurationHolder.getConfiguration(new ConfigurationPath("/DiscoveryService")).getValues();
        // Stays empty when /TokenService is absent, which selects the default rather than the
        // secured capability provider below.
        Map<String, String> tokenServiceConfiguration = new HashMap<>();
        try {
            tokenServiceConfiguration = configurationHolder.getConfiguration(new ConfigurationPath("/TokenService")).getValues();
        } catch (ConfigurationException ce) {
            LOG.warn("TokenService properties are not configured for client.");
        }

        // Later maps win on duplicate keys: a key in /TokenService overrides the same key in
        // /DiscoveryService, which overrides a top-level one. These are the properties
        // getClientConfigurations returns.
        clientConfigurationProperties = mapsToPropertiesConverted(commonConfiguration, discoveryServiceConfiguration, tokenServiceConfiguration);
        
        // Null if the /DiscoveryService section has no ServiceUri entry.
        discoveryServiceUri = discoveryServiceConfiguration.get("ServiceUri");
        LOG.info("Discovery service configured " + discoveryServiceUri);

        /* We define Context Service's capability retriever as caching capability provider,
        this way the capability will be fetched from discovery service uri once
        and only if it's expired when needed next time */
        Optional<ContextServiceCapability> capability = (tokenServiceConfiguration.isEmpty() ? CapabilityProviderFactory.getCachingDefaultCapabilityProvider(clientConfigurationProperties)
                :CapabilityProviderFactory.getCachingSecuredCapabilityProvider(clientConfigurationProperties))
                .getCapability(ContextServiceCapability.class);

        // An empty capability is an error here, which readClientConfiguration turns into the
        // fallback lookup.
        ContextServiceCapability csc = capability.orElseThrow(() -> new ConfigurationException("ContextServiceCapability not defined!"));
        LOG.info("Resolved ContextService capability: {} using discovery service.", csc);
        return csc.getUri();
    }

    /**
     * A null array yields empty properties and null entries are skipped. Keys and values must
     * still be non-null, because Properties rejects nulls.
     */
    protected Properties mapsToPropertiesConverted(Map<String, String>... configurations) {
        Properties props = new Properties();
        if (configurations != null) {
            Stream.of(configurations)
                    .map(Map::entrySet)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .forEach(entry -> props.put(entry.getKey(), entry.getValue()));
        }
        return props;
    }

    /**
     * Both getters return null until resolveContextServiceUriUsingDiscoveryService has run.
     */
    public String getDiscoveryServiceUri() {
        return discoveryServiceUri;
    }
    public Properties getClientConfigurations() {
        return clientConfigurationProperties;
    }

}
