package com.jaldeza.context.engine.repository.configuration;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;

/**
 * The SDL Context caching Spring configuration. With the "performance" profile the cacheManager
 * holds the ehcache caches (among them "contextMap") of the configuration that Hibernate's
 * second-level cache shares; without it nothing is cached. The proxies are class based, so a
 * cached repository is still its own class.
 */
@Configuration
@EnableCaching(proxyTargetClass = true)
public class BeansSdlContextCachingConfiguration {

    @Value("${cache.repository.configurationResourceName}")
    private Resource configuration;

    /**
     * Primary: @EnableCaching takes the one CacheManager of the context, and a context that also
     * scans the image service (com.jaldeza.context.spring) holds its "imageCacheManager" too.
     */
    @Bean
    @Primary
    public CacheManager cacheManager(Environment environment) throws IOException {
        if (environment.acceptsProfiles("performance")) {
            // The singleton is the one that Hibernate's SingletonEhCacheRegionFactory uses.
            return new EhCacheCacheManager(net.sf.ehcache.CacheManager.create(configuration.getURL()));
        }
        return new NoOpCacheManager();
    }
}
