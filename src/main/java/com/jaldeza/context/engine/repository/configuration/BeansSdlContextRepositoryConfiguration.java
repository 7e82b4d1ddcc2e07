/*
 * Groups the repository beans by importing the IO, file persistence, persistence and resolver
 * configurations. It declares no beans itself, so loading it brings in all four sets together.
 */
package com.jaldeza.context.engine.repository.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
@Import(value = {
    BeansSdlContextRepositoryIoConfiguration.class,
	BeansSdlContextRepositoryPersistenceFileConfiguration.class,
	BeansSdlContextRepositoryPersistenceConfiguration.class,
	BeansSdlContextRepositoryResolverConfiguration.class
})
public class BeansSdlContextRepositoryConfiguration {
}
