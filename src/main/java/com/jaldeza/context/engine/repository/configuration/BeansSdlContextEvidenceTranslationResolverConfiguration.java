/*
 * Registers the EvidenceTranslationResolver as a lazy singleton named evidenceTranslationResolver,
 * built with its no-argument constructor; no dependencies are set on it in this class.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.vocabulary.translators.EvidenceTranslationResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Evidence translation resolver configuration.
 */
@Configuration
@Lazy
public class BeansSdlContextEvidenceTranslationResolverConfiguration {
	@Bean
	public EvidenceTranslationResolver evidenceTranslationResolver() {
		return new EvidenceTranslationResolver();
	}

}
