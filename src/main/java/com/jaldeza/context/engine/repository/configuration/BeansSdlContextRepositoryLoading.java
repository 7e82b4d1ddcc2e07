/*
 * Declares the beans that import and load context knowledge and the factory that creates
 * vocabularies. It has neither @Configuration nor @Lazy and is brought in through @Import from the
 * IO configuration. Its bean methods never call one another, so each bean is built independently.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.knowledge.ContextKnowledgeImporterFactory;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.knowledge.StandardContextKnowledgeImporter;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyFactory;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

/**
 * Context repository loading spring configuration.
 */
public class BeansSdlContextRepositoryLoading {

    @Bean
    public StandardContextKnowledgeImporter contextKnowledgeImporter() {
        return new StandardContextKnowledgeImporter();
    }

    @Bean
    public ContextKnowledgeImporterFactory contextRepositoryImporterFactory() {
        return new ContextKnowledgeImporterFactory();
    }

    @Bean
    public ContextVocabularyFactory contextVocabularyFactory() {
        return new ContextVocabularyFactory();
    }

    /**
     * Prototype scope gives each injection or lookup a new loader; for example, two getBean calls
     * return two distinct instances, while the other three beans here are shared singletons.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public ContextKnowledgeLoader contextKnowledgeLoader(){
        return new ContextKnowledgeLoader();
    }
}
