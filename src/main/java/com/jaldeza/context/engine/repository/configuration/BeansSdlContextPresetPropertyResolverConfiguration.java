/*
 * Registers the PresetPropertyResolver as a lazy singleton named presetPropertyResolver, created
 * with its no-argument constructor when first requested.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.vocabulary.translators.PresetPropertyResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Properties resolver configuration.
 */
@Configuration
@Lazy
public class BeansSdlContextPresetPropertyResolverConfiguration {
	@Bean
	public PresetPropertyResolver presetPropertyResolver() {
		return new PresetPropertyResolver();
	}
}
