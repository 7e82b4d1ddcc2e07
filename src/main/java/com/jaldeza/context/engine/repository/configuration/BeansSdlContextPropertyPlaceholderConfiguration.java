/*
 * Supplies the context engine's property placeholder configurer with a fixed order, no
 * system-property fallback, and tolerance of placeholders it cannot resolve.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.config.ConfiguredContextPropertyPlaceholderConfigurer;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 *  Property place holder configurer configuration.
 */
@Configuration
@Lazy
public class BeansSdlContextPropertyPlaceholderConfiguration {
	private static final int PLACEHOLDER_CONFIGURER_ORDER = 10;

    /**
     * Because the method is static, Spring can call it without first creating an instance of this
     * configuration class, so the configurer can be built early in startup.
     */
    @Bean
    public static ConfiguredContextPropertyPlaceholderConfigurer contextPlaceHolderConfigurer() {
		ConfiguredContextPropertyPlaceholderConfigurer placeholderConfigurer = new ConfiguredContextPropertyPlaceholderConfigurer();
		// Among ordered configurers, lower values run earlier, so any with an order below 10 are
		// applied before this one.
		placeholderConfigurer.setOrder(PLACEHOLDER_CONFIGURER_ORDER);
		// Placeholders are never looked up in JVM system properties; only the configurer's own
		// property sources count.
		placeholderConfigurer.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_NEVER);
		// A placeholder it cannot resolve is left in place instead of failing the container, so a
		// configurer that runs later can still resolve it.
		placeholderConfigurer.setIgnoreUnresolvablePlaceholders(true);
		return placeholderConfigurer;
	}
}
