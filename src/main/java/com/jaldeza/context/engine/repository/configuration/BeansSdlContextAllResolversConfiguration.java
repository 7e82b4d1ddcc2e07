package com.jaldeza.context.engine.repository.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * All lazy resolvers on classpath.
 */
@Configuration
@Lazy
@Import(value = {
		  BeansSdlContextDiscoverConfiguration.class,
		  BeansSdlContextUaParserConfiguration.class,
		  BeansSdlContextEvidenceTranslationResolverConfiguration.class,
		  BeansSdlContextPresetPropertyResolverConfiguration.class,
		  BeansSdlContextDefaultResolverConfiguration.class,
		  BeansSdlContextConfiguration.class,
		  BeansSdlContextRepositoryConfiguration.class,
		  BeansSdlContextExpressionResolverConfiguration.class
})
public class BeansSdlContextAllResolversConfiguration {
}
