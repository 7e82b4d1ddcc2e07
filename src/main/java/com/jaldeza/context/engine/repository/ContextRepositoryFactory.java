/*
 * Builds a ContextRepository by creating a fresh Spring annotation context, setting properties on
 * it through ApplicationContextPropertyEnhancer, then registering configuration classes,
 * refreshing, and fetching the repository bean. The transient path registers
 * TransientContextRepository and always loads the built-in initialisation.xml knowledge. The
 * persistent path registers the persistence and file configurations and passes the directory and
 * read-only settings. It loads initialisation.xml only when autoInitialise is on and the
 * repository is not yet initialised. Fields are set through setters or chainable with-methods and
 * read only when a create method runs, so they must be set first. Each call builds its own
 * context, which the factory does not keep; only the repository is returned.
 */
package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.ApplicationContextPropertyEnhancer;
import com.jaldeza.context.engine.SpringBeans;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfigurationBuilder;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextPropertyPlaceholderConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryIoConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceFileConfiguration;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Creates transient or persistent file based context repositories.
 */
public class ContextRepositoryFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(ContextRepositoryFactory.class);

    /**
     * Name of the Ehcache XML file to read
     */
    private String cacheConfigurationResourceName;

    /**
     * Passed as repository.location for persistent repositories. It stays null unless set.
     */
    private String contextRepositoryDirectory;

    /**
     * On by default, so a new persistent repository is loaded with initialisation.xml unless this
     * is switched off.
     */
    private boolean autoInitialise = true;

    /**
     * Defaults to true and is passed as repository.readOnly. Use withReadOnly(false) to open a
     * writable repository.
     */
    private boolean readOnly = true;

    /**
     * Always loads initialisation.xml into the new repository, tagged with the source.buildId
     * setting from the context configuration.
     */
    public ContextRepository createTransientRepository() throws ContextRepositoryException, VocabularyException
    {
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();

        // The transient context receives only the cache resource setting;
        // contextRepositoryDirectory and readOnly are not used on this path.
        ApplicationContextPropertyEnhancer enhancer = new ApplicationContextPropertyEnhancer(applicationContext);
        enhancer.setProperty("net.sf.ehcache.configurationResourceName", cacheConfigurationResourceName);
        enhancer.enhance();

        // Unlike the persistent path, no persistence configuration is registered, so the
        // repository bean comes from TransientContextRepository.
        applicationContext.register(new Class[]
            {BeansSdlContextConfiguration.class,
             BeansSdlContextPropertyPlaceholderConfiguration.class, BeansSdlContextRepositoryIoConfiguration.class,
             TransientContextRepository.class});
        // Beans exist only after refresh; calling getBean on an AnnotationConfigApplicationContext
        // before refresh throws IllegalStateException.
        applicationContext.refresh();

        final ContextRepository repository = applicationContext.getBean(ContextRepository.class);

        // The build ID is read from the context's own configuration, so it comes from the same
        // property sources the beans were built with.
        final ContextKnowledgeLoadConfiguration configuration =
            new ContextKnowledgeLoadConfigurationBuilder(repository).withUri("classpath:com/jaldeza/context/engine/repository/config/initialisation.xml")
                .withBuildId(new SpringBeans(applicationContext).getContextConfiguration().getString("source.buildId")).withoutVerbosity()
                .build();

        // The loader comes from the same context as the repository, so both share one set of
        // beans.
        applicationContext.getBean(ContextKnowledgeLoader.class).load(configuration);

        return repository;
    }

    public ContextRepository createPersistentFileRepository() throws ContextRepositoryException, VocabularyException
    {
        // Created empty so the enhancer can set properties before register and refresh. Beans are
        // only built at refresh, so this order matters.
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();

        final ApplicationContextPropertyEnhancer enhancer = new ApplicationContextPropertyEnhancer(applicationContext);
        enhancer.setProperty("net.sf.ehcache.configurationResourceName", cacheConfigurationResourceName);
        enhancer.setProperty("repository.location", contextRepositoryDirectory);
        // The boolean becomes the string "true" or "false"; with the default readOnly of true, the
        // repository is opened read-only.
        enhancer.setProperty("repository.readOnly", Boolean.toString(readOnly));
        enhancer.enhance();

        applicationContext.register(new Class[]
        {BeansSdlContextConfiguration.class,
         BeansSdlContextPropertyPlaceholderConfiguration.class,
         BeansSdlContextRepositoryIoConfiguration.class,
         BeansSdlContextRepositoryPersistenceConfiguration.class,
         BeansSdlContextRepositoryPersistenceFileConfiguration.class});
        // Properties set by the enhancer above must already be in place here, because placeholders
        // are resolved while beans are created.
        applicationContext.refresh();
        final ContextRepository repository = applicationContext.getBean(ContextRepository.class);
        // The guard skips the getUri call entirely when debug logging is off.
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Created repository with database URL {}", repository.getUri());
        }
        // With autoInitialise off, the repository is returned as found, which may be
        // uninitialised.
        if (autoInitialise)
        {
            // Unlike the transient path, built-in knowledge is loaded only if the repository
            // reports it is not yet initialised, so reopening an existing repository does not
            // reload it.
            applicationContext.getBean(ContextKnowledgeLoader.class).initialiseRepositoryIfNotInitialised(repository);
        }

        return repository;
    }

    public String getCacheConfigurationResourceName()
    {
        return cacheConfigurationResourceName;
    }

    public void setCacheConfigurationResourceName(final String cacheConfigurationResourceName)
    {
        this.cacheConfigurationResourceName = cacheConfigurationResourceName;
    }

    /**
     * Each with-method calls its setter and returns this, so settings chain, for example new
     * ContextRepositoryFactory().withContextRepositoryDirectory(dir).withReadOnly(false).createPersistentFileRepository().
     */
    public ContextRepositoryFactory withCacheConfigurationResourceName(final String cacheConfigurationResourceName)
    {
        setCacheConfigurationResourceName(cacheConfigurationResourceName);
        return this;
    }

    public String getContextRepositoryDirectory()
    {
        return contextRepositoryDirectory;
    }

    public void setContextRepositoryDirectory(final String contextRepositoryDirectory)
    {
        this.contextRepositoryDirectory = contextRepositoryDirectory;
    }

    public ContextRepositoryFactory withContextRepositoryDirectory(final String contextRepositoryDirectory)
    {
        setContextRepositoryDirectory(contextRepositoryDirectory);
        return this;
    }

    public boolean isAutoInitialise()
    {
        return autoInitialise;
    }

    public void setAutoInitialise(final boolean autoInitialise)
    {
        this.autoInitialise = autoInitialise;
    }

    public ContextRepositoryFactory withAutoInitialise(final boolean autoInitialise)
    {
        setAutoInitialise(autoInitialise);
        return this;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(final boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public ContextRepositoryFactory withReadOnly(final boolean readOnly)
    {
        setReadOnly(readOnly);
        return this;
    }

    /**
     * Same as withReadOnly(true), which restores the default read-only setting.
     */
    public ContextRepositoryFactory withReadOnly()
    {
        return withReadOnly(true);
    }
}
