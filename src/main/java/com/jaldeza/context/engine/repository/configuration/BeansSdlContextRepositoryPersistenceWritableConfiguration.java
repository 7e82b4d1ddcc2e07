/*
 * Registers a placeholder configurer that supplies false under repository.readOnly, so a context
 * that loads this class resolves the repository in writable mode. The bean method is static so
 * Spring can create this post-processor before it processes the other configuration classes.
 */
package com.jaldeza.context.engine.repository.configuration;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
public class BeansSdlContextRepositoryPersistenceWritableConfiguration {

    private static final int PLACEHOLDER_CONFIGURER_ORDER = 2;

    @Bean
    public static PropertyPlaceholderConfigurer propertyPlaceholderConfigurer() {
        PropertyPlaceholderConfigurer placeholderConfigurer = new PropertyPlaceholderConfigurer();
        // Order 2 places this configurer after any lower-ordered configurers; because unresolvable
        // placeholders are ignored, it leaves unknown keys for those other configurers.
        placeholderConfigurer.setOrder(PLACEHOLDER_CONFIGURER_ORDER);
        placeholderConfigurer.setIgnoreUnresolvablePlaceholders(true);
        Properties properties = new Properties();
        properties.put("repository.readOnly", false);
        placeholderConfigurer.setProperties(properties);
        return placeholderConfigurer;
    }
}
