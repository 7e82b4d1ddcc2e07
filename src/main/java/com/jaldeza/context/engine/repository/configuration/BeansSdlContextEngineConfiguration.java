package com.jaldeza.context.engine.repository.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * Initialize main context engine spring features.
 */
@Configuration
@Lazy
@Import(value = {
		    BeansSdlContextCachingConfiguration.class,
			BeansSdlContextRepositoryIoConfiguration.class,
			BeansSdlContextAllResolversConfiguration.class,
			BeansSdlContextRepositoryPersistenceFileConfiguration.class,
            BeansSdlContextPropertyPlaceholderConfiguration.class
})
public class BeansSdlContextEngineConfiguration {
}
