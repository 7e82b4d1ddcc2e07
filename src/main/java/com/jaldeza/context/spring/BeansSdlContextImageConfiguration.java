package com.jaldeza.context.spring;

import com.jaldeza.context.common.uri.UriPatternFactory;
import com.jaldeza.context.resource.HttpInfo;

import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;

/**
 * Image transformation service beans, found by the scan of BeansSdlContextConfiguration. All are
 * lazy, so a context that never asks for them (the engine's command-line programs) builds none.
 * HttpInfo is a @Component but is made per URL by HttpImage, so it is left out of the scan.
 */
@Configuration
@Lazy
@ComponentScan(basePackages = {"com.jaldeza.context.image", "com.jaldeza.context.resource"}, lazyInit = true,
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = HttpInfo.class))
public class BeansSdlContextImageConfiguration {

    /**
     * Autowired by UrlRestrictedFolderChecker.
     */
    @Bean
    public UriPatternFactory uriPatternFactory() {
        return new UriPatternFactory();
    }

    /**
     * An ehcache CacheManager of its own (named "imageCacheManager" in its file): ehcache allows
     * one CacheManager per name in a JVM, and the engine's "cacheManager" uses the singleton.
     * Shut down when the context closes.
     */
    @Bean
    @Profile("performance")
    public EhCacheManagerFactoryBean imageEhCacheManager() {
        EhCacheManagerFactoryBean factoryBean = new EhCacheManagerFactoryBean();
        factoryBean.setConfigLocation(new ClassPathResource("cwd_image_ehcache.xml"));
        return factoryBean;
    }

    /**
     * Holds the caches com.jaldeza.context.image.api.ImageTransformer and
     * com.jaldeza.context.image.ImageUpdateTimeStamp that TransformationCacheAccessor needs.
     */
    @Bean
    @Profile("performance")
    public CacheManager imageCacheManager() {
        return new EhCacheCacheManager(imageEhCacheManager().getObject());
    }
}
