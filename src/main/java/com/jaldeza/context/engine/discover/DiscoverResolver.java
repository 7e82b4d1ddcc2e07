/*
 * Reads a discover cookie from request evidence and copies the values it carries into the context
 * map. enhance fetches the cookie value, splits it into short-key/value pairs with
 * ContextCookieDeserializer, checks its version, then looks up each short key in a mapping built
 * from configuration under "resolvers.discover" and sets the matching aspect property. That
 * mapping is built lazily on the first enhance call using double-checked locking on a volatile
 * field, so contextConfiguration must be injected before then, and the mapping is then reused for
 * the resolver's lifetime.
 */
package com.jaldeza.context.engine.discover;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.AbstractContextResolver;
import com.jaldeza.context.engine.evidence.EvidenceCookieHandler;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscoverResolver extends AbstractContextResolver {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoverResolver.class);

    @Autowired
    private ContextConfiguration contextConfiguration;

    private volatile DiscoverResolverConfig discoverResolverConfig;

    private static final String COOKIES_EVIDENCE_NAME = "cookie";
    private static final String DISCOVER_RESOLVER_CONFIG_ENTRY_LOCATION = "resolvers.discover";
    private static final String VERSION_PROPERTY_NAME = "version";
    private static final String COOKIE_VERSION_SUPPORTED = "1";

    @Override
    public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {
        // Every property set below is tagged with source "server" and this class's simple name as
        // the resolver name.
        String source = "server";
        String resolverName = this.getClass().getSimpleName();

        DiscoverResolverConfig resolverConfig = getConfig();

        // The cookie is looked up under the evidence name "cookie" and the configured cookie name;
        // a null result means no such cookie, and the context map is left unchanged.
        final String discoverCookieStringValue = EvidenceCookieHandler.getCookieValueFromEvidence(evidence, resolverConfig.getCookiesEvidenceName(), resolverConfig.getCookieName());

        if (discoverCookieStringValue != null) {

            final Map<String, String> cookieProperties = ContextCookieDeserializer.getProperties(discoverCookieStringValue);
            final String discoverCookieVersion = getDiscoverCookieVersion(cookieProperties, resolverConfig);

            // A version mismatch only logs two warnings; the properties are still copied below. An
            // absent or empty version passes silently, while "2" warns and then maps as usual.
            if ((discoverCookieVersion.length() > 0) && (!discoverCookieVersion.equals(COOKIE_VERSION_SUPPORTED))) {
                LOG.warn("Discover cookie \"" + resolverConfig.getCookieName() + "\" has a specified version of \"" + discoverCookieVersion + "\", however this resolver only supports version \"" + COOKIE_VERSION_SUPPORTED + "\"");
                LOG.warn("Full discover cookie value \"" + discoverCookieStringValue + "\"");
            }

            for (Map.Entry<String, String> cookieProperty : cookieProperties.entrySet()) {
                String propertyKey = cookieProperty.getKey();
                String propertyValue = cookieProperty.getValue();
                // Short keys with no configured mapping are skipped without notice.
                TargetProperty targetProperty = resolverConfig.getCookieMappingMap().get(propertyKey);

                if (targetProperty != null) {
                    setProperty(contextMap, targetProperty.getName(), propertyValue, Constants.Default.DISCOVER_TRUST, source, resolverName);
                }
            }
        }
    }

    /**
     * Returns the trimmed version, or "" when the property is absent or empty, so the caller can
     * test length without a null check; " 1 " gives "1".
     */
    private String getDiscoverCookieVersion(Map<String, String> cookieProperties, DiscoverResolverConfig resolverConfig) {
        String version = cookieProperties.get(resolverConfig.getVersionPropertyName());
        if (version != null) {
            if (version.length() > 0) {
                version = version.trim();
            } else {
                version = ""; //  clean string format
            }
        } else {
            version = ""; //  clean string format
        }
        return version;
    }

    public void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    /**
     * The volatile read lets later calls return the built config without locking; only calls that
     * see null enter the synchronized initializer.
     */
    private DiscoverResolverConfig getConfig() {
        if (discoverResolverConfig == null) {
            discoverResolverConfig = initialiseDiscoverResolverConfig();
        }
        return discoverResolverConfig;
    }

    /**
     * Checks again under the lock so concurrent first calls build the config only once.
     */
    private synchronized DiscoverResolverConfig initialiseDiscoverResolverConfig() {
        if (discoverResolverConfig == null) {
            discoverResolverConfig = buildDiscoverResolverConfig();
        }
        return discoverResolverConfig;
    }

    private DiscoverResolverConfig buildDiscoverResolverConfig() {
        final ContextConfiguration discoverContextResolverConfig = contextConfiguration.configurationAt(DISCOVER_RESOLVER_CONFIG_ENTRY_LOCATION);

        // create resolver config
        DiscoverResolverConfig config = new DiscoverResolverConfig();
        // The version property name and the evidence name are fixed constants; only the cookie
        // name comes from configuration.
        config.setVersionPropertyName(VERSION_PROPERTY_NAME);
        config.setCookieName(discoverContextResolverConfig.getString("cookieName"));
        config.setCookiesEvidenceName(COOKIES_EVIDENCE_NAME);

        // add all properties to map
        Map<String, TargetProperty> cookieMappingMap = config.getCookieMappingMap();

        // Each child of "aspects" is one aspect, and each of its children is a property whose
        // "shortKey" becomes the map key; a duplicate short key replaces the earlier mapping
        // because HashMap.put overwrites.
        Collection<ContextConfiguration> aspectsConfig = discoverContextResolverConfig.configurationsAt("aspects");

        for (ContextConfiguration aspectConfig : aspectsConfig) {
            final String aspectName = aspectConfig.getName();

            for (ContextConfiguration propertyConfig : aspectConfig.getConfigurations()) {
                final String propertyName = propertyConfig.getName();
                final String cookieShortKey = propertyConfig.getString("shortKey");

                cookieMappingMap.put(cookieShortKey, new TargetProperty(aspectName, propertyName));
            }
        }

        return config;
    }

    /**
     * Holds the resolved settings; its cookie mapping map is returned by reference and filled in
     * place by buildDiscoverResolverConfig.
     */
    public static class DiscoverResolverConfig {

        private String versionPropertyName;
        private String cookieName;
        private String cookiesEvidenceName;

        public String getCookiesEvidenceName() {
            return cookiesEvidenceName;
        }

        public void setCookiesEvidenceName(String cookiesEvidenceName) {
            this.cookiesEvidenceName = cookiesEvidenceName;
        }

        private Map<String, TargetProperty> cookieMappingMap = new HashMap<String, TargetProperty>();

        public Map<String, TargetProperty> getCookieMappingMap() {
            return cookieMappingMap;
        }

        public void setCookieMappingMap(Map<String, TargetProperty> cookieMappingMap) {
            this.cookieMappingMap = cookieMappingMap;
        }

        public String getCookieName() {
            return cookieName;
        }

        public void setCookieName(String cookieName) {
            this.cookieName = cookieName;
        }

        public String getVersionPropertyName() {
            return versionPropertyName;
        }

        public void setVersionPropertyName(String versionPropertyName) {
            this.versionPropertyName = versionPropertyName;
        }
    }

    /**
     * Target of a cookie short key: the aspect and property names, plus the ContextPropertyName
     * built from them in the constructor and returned by getName.
     */
    public static class TargetProperty {

        private String aspectName;
        private String propertyName;
        private ContextPropertyName contextPropertyName;

        public TargetProperty(String aspectName, String propertyName) {
            this.aspectName = aspectName;
            this.propertyName = propertyName;
            this.contextPropertyName = new GenericContextPropertyName(aspectName, propertyName);
        }

        public String getAspectName() {
            return aspectName;
        }

        public void setAspectName(String aspectName) {
            this.aspectName = aspectName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

        public ContextPropertyName getName() {
            return contextPropertyName;
        }
    }
}
