package com.jaldeza.context.ambient;

import com.jaldeza.context.api.ContextBroker;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.engine.SimpleContextEngine;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextBootstrapConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryLoading;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyFactory;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Context broker for the ADF stack.
 * The context map is read from the current claim store, where the ADF context engine cartridge
 * puts it on each request; the cartridge must therefore be correctly configured
 * and called in the ADF stack.
 * Without a claim store, a failover context engine resolves the map from the vocabulary defaults.
 * The vocabulary is also available to query context metadata and this is NOT request sensitive.
 */
public class AdfContextBroker implements ContextBroker {

    private static final Logger LOG = LoggerFactory.getLogger(AdfContextBroker.class);
    private ContextVocabulary vocabulary;
    private ContextEngine failoverContextEngine;

    public AdfContextBroker() throws ContextRepositoryException, VocabularyException, ResolverException {
        ApplicationContext context = new AnnotationConfigApplicationContext(BeansSdlContextBootstrapConfiguration.class,
                BeansSdlContextRepositoryLoading.class);

        ContextVocabularyFactory factory = context.getBean(ContextVocabularyFactory.class);
        vocabulary = factory.createVocabularyWithId("adf-default",
                "classpath:com/jaldeza/context/engine/repository/config/vocabulary.xml",
                "classpath:cwd_engine_vocabulary_conf.xml");

        // a failover context engine to ensure the method calls getMap
        // and getEngine don't fall over and die.
        failoverContextEngine = new SimpleContextEngine(vocabulary);

    }


    @Override
    public ContextVocabulary getVocabulary() {
        return vocabulary;
    }

    public ContextMap getMap() {

        ClaimStore claimStore = AmbientDataContext.getCurrentClaimStore();
        if (claimStore == null) {
            try {
                LOG.warn("Cannot find ADF runtime context.  Please check that ADF is correctly installed.  As a fallback the context map returned is simply resolved from the vocabulary defaults.");
                return failoverContextEngine.resolve(new EvidenceBuilder().build());
            } catch (ResolverException e) {
                throw new IllegalStateException("Cannot resolve from failover context engine.", e);
            }
        }
        return getContextMap(claimStore);
    }

    public ContextEngine getEngine() {
        LOG.warn("Please do not access the context engine directly in the ADF stack.  Resolutions MUST be done via the ADF cartridge and accessed using the Broker.Map API  The content engine returned by Broker.Engine simply resolves context from the vocabulary defaults.");
        return failoverContextEngine;
    }

    private ContextMap getContextMap(ClaimStore claimStore) {
        return (ContextMap) claimStore.get(CartridgeConstants.CONTEXT_MAP_URI);
    }
}
