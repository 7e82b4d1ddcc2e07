/*
 * Declares the resolver beans that read from the context repository. Both are prototype-scoped, so
 * each lookup or injection builds a new resolver around the repository and rule bucket beans that
 * Spring supplies as method arguments.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.ContextRepositoryResolver;
import com.jaldeza.context.engine.repository.EvidenceRuleBucketResolver;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Configuration
@Lazy
public class BeansSdlContextRepositoryResolverConfiguration {
    
    /**
     * A new resolver is created per request; the declared ContextRepositoryException propagates
     * out of bean creation if the constructor throws it.
     */
    @Bean
    @Scope("prototype")
    public ContextRepositoryResolver contextRepositoryResolver(ContextRepository contextRepository) throws ContextRepositoryException {
       return new ContextRepositoryResolver(contextRepository);
    }
    
    @Bean
    @Scope("prototype")
    public EvidenceRuleBucketResolver evidenceRuleBucketResolver(ContextRepository contextRepository, ContextMapRuleBucket contextMapRuleBucket) {
        return new EvidenceRuleBucketResolver(contextRepository, contextMapRuleBucket);
    }
}
