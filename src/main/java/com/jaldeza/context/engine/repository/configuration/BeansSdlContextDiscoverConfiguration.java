/*
 * Registers one DiscoverResolver singleton under the name discoverResolver; the container builds
 * it with its no-argument constructor only when a bean or lookup first asks for it.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.discover.DiscoverResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Discover resolver configuration.
 */
@Configuration
@Lazy
public class BeansSdlContextDiscoverConfiguration {
    @Bean
    public DiscoverResolver discoverResolver() {
        return new DiscoverResolver();
    }
}
