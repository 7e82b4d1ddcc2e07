/*
 * Holds the engine-wide beans: an event publisher and a vocabulary update listener, plus every
 * component found by scanning com.jaldeza.context.spring. Importing the bootstrap configuration
 * makes its factory, configuration and initializer beans available wherever this class is loaded.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.listeners.ContextVocabularyUpdateListener;
import com.jaldeza.context.engine.publishers.ApplicationContextEventPublisher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * Context Engine global configuration.
 */
@Configuration
@ComponentScan("com.jaldeza.context.spring")
@Import(BeansSdlContextBootstrapConfiguration.class)
@Lazy
public class BeansSdlContextConfiguration {
	@Bean
	public ApplicationContextEventPublisher applicationContextEventPublisher() {
		return new ApplicationContextEventPublisher();
	}

	@Bean
	public ContextVocabularyUpdateListener contextVocabularyUpdateListener() {
		return new ContextVocabularyUpdateListener();
	}
}
