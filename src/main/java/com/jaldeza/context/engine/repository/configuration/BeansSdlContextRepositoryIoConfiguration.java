/*
 * Builds the context vocabulary and chooses its source when the vocabulary bean is created. If the
 * availability checker reports the repository as reachable, the vocabulary comes from the
 * repository plus a custom file. Otherwise it comes from fixed classpath resources. The checker is
 * defined here, and the vocabulary factory comes from the imported loading configuration. Since
 * all beans are lazy, the check runs on the first request for the vocabulary, not at startup.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.ContextRepositoryAvailabilityChecker;
import com.jaldeza.context.engine.repository.DefaultContextRepositoryAvailabilityChecker;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * Context repository loading
 */
@Configuration
@Lazy
@Import(value = {BeansSdlContextRepositoryLoading.class})
public class BeansSdlContextRepositoryIoConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(BeansSdlContextRepositoryIoConfiguration.class);

    // If the vocabulary.custom.location property is absent, the custom file defaults to
    // classpath:cwd_engine_vocabulary_conf.xml.
    @Value("${vocabulary.custom.location:classpath:cwd_engine_vocabulary_conf.xml}")
    private String customVocabularyLocation;
    // No default is given; in this class the value only appears in the fallback log message.
    @Value("${repository.location}")
    private String repositoryLocation;

    @Bean
    public ContextRepositoryAvailabilityChecker contextRepositoryAvailabilityChecker() {
        return new DefaultContextRepositoryAvailabilityChecker();
    }

    @Bean
    public ContextVocabulary contextVocabulary(ContextRepositoryAvailabilityChecker contextRepositoryAvailabilityChecker,
                                               ContextVocabularyFactory contextVocabularyFactory,
                                               ApplicationContext applicationContext) throws ContextRepositoryException, VocabularyException {
        if (contextRepositoryAvailabilityChecker.isAvailable()) {
            // The repository is fetched only on this branch, so its bean is not created when the
            // checker reports it unavailable; the lookup by type fails if no single
            // ContextRepository bean can be chosen.
            return contextVocabularyFactory.createVocabularyWithId(
                    "default",
                    applicationContext.getBean(ContextRepository.class).getVocabulary(),
                    customVocabularyLocation);
        } else {
            LOG.debug("Vocabulary will be initialized from classpath as the context repository is unavailable at {}", repositoryLocation);
            // The fallback always uses the fixed classpath custom file, so a configured
            // vocabulary.custom.location has no effect here; the vocabulary id is
            // classpath-vocabulary instead of default.
            return contextVocabularyFactory.createVocabularyWithId(
                    "classpath-vocabulary",
                    "classpath:com/jaldeza/context/engine/repository/config/vocabulary.xml",
                    "classpath:cwd_engine_vocabulary_conf.xml");
        }
    }
}
