/*
 * Registers the engine's bootstrap beans: a configuration factory, the configuration it produces,
 * and an initializer. Because of @Lazy, each bean is created only when it is first requested. The
 * configuration bean is read from the factory bean, so asking for the configuration also creates
 * the factory.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.config.ContextConfigurationFactory;
import com.jaldeza.context.config.ContextEngineContextInitializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Bootstrap context engine
 */
@Configuration
@Lazy
public class BeansSdlContextBootstrapConfiguration {
	@Bean
	public ContextConfigurationFactory contextConfigurationFactory() {
		return new ContextConfigurationFactory();
	}

	@Bean
	public ContextConfiguration contextConfiguration() {
		// The call goes through Spring's proxy of this @Configuration class, so it returns the
		// container's one factory instead of building a new one.
		return contextConfigurationFactory().getConfiguration();
	}

	@Bean
	public ContextEngineContextInitializer contextEngineContextInitializer() {
		return new ContextEngineContextInitializer();
	}
}
