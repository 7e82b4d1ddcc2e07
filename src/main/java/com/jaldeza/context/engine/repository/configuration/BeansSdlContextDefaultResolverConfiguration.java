/*
 * Registers one DefaultResolver singleton, named defaultResolver after the method and created only
 * on first request, that other beans can receive by type or by that name.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.expressions.DefaultResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Default values resolver configuration.
 */
@Configuration
@Lazy
public class BeansSdlContextDefaultResolverConfiguration {
	@Bean
	public DefaultResolver defaultResolver() {
		return new DefaultResolver();
	}
}
