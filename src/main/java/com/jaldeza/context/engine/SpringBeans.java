package com.jaldeza.context.engine;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.config.ContextEngineContextInitializer;
import com.jaldeza.context.engine.discover.DiscoverResolver;
import com.jaldeza.context.engine.expressions.ExpressionResolver;
import com.jaldeza.context.engine.expressions.JexlContextExpressionEngine;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.listeners.ContextVocabularyUpdateListener;
import com.jaldeza.context.engine.publishers.ApplicationContextEventPublisher;
import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.ContextRepositoryResolver;
import com.jaldeza.context.engine.repository.DefaultContextRepositoryAvailabilityChecker;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextBootstrapConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextEngineConfiguration;
import com.jaldeza.context.engine.useragent.UserAgentResolver;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyFactory;
import com.jaldeza.context.engine.vocabulary.translators.EvidenceTranslationResolver;
import com.jaldeza.context.engine.vocabulary.translators.PresetPropertyResolver;

import java.util.Properties;

import net.sf.ehcache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.context.ContextLoader;

/**
 * Java API for the SDL Context client.
 * <p/>
 * Web context may require ContextLoaderListener
 */
public class SpringBeans {

    /**
     * Shared by every instance created with a singleton configuration in this class loader;
     * written only when no web application context was found.
     */
    private static ApplicationContext singletonApplicationContext;
    private ApplicationContext applicationContext;
    private static final Logger LOG = LoggerFactory.getLogger(SpringBeans.class);
    /**
     * True only when spring-web is on the classpath, so ContextLoader is touched only when the
     * class can be loaded.
     */
    private static final boolean SPRING_WEB_AVAILABLE;

    static {
        // Probed by name so this class still loads and runs standalone when spring-web is absent.
        Class<?> contextLoaderClass = null;
        try {
            contextLoaderClass = Class.forName("org.springframework.web.context.ContextLoader");
        } catch (ClassNotFoundException e) {
            // this is okay!
            LOG.trace("Spring web library is not available", e);
        }
        SPRING_WEB_AVAILABLE = (contextLoaderClass != null);
    }

    /**
     * Create SpringBeans utility class with specified spring application context.
     * Optionally it can initialize that application context.
     *
     * @param applicationContext application context object
     * @param initialize         initialize spring application context?
     */
    public SpringBeans(ApplicationContext applicationContext, boolean initialize) {
        // A non-configurable context is stored as given and never initialized, even when
        // initialize is true.
        this.applicationContext = applicationContext;
        // Because initialize() ends with refresh(), a context passed here with initialize true
        // must be one that can still be refreshed.
        if (initialize && applicationContext instanceof ConfigurableApplicationContext) {
            initialize((ConfigurableApplicationContext) applicationContext, new SpringBeansConfiguration());
        }
    }

    /**
     * Create SpringBeans utility class with specified spring application context.
     * It'll not initialize that application context, expecting developers to do it themselves.
     *
     * @param applicationContext application context object
     */
    public SpringBeans(ApplicationContext applicationContext) {
        this(applicationContext, false);
    }

    /**
     * Create a default singleton SpringBeans utilities class
     */
    public SpringBeans() {
        // The no-argument form is always a singleton, so repeated calls share one context.
        this(new SpringBeansConfiguration().withSingleton(true));
    }

    /**
     * Create SpringBeans utility class with current SpringBeansConfiguration
     *
     * @param springBeansConfiguration the current SpringBeansConfiguration object
     */
    public SpringBeans(SpringBeansConfiguration springBeansConfiguration) {
        // For singletons a running web application's context wins over everything else; when there
        // is none (null outside a web request setup), the standalone path below is used.
        if (springBeansConfiguration.isSingleton() && SPRING_WEB_AVAILABLE) {
            // Current spring web application
            ApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
            if (webApplicationContext != null) {
                applicationContext = webApplicationContext;
                return;
            }
        }
        // Non-singleton configurations always build a fresh context and never store it, so they
        // neither see nor replace the shared one.
        synchronized (SpringBeans.class) {
            if (springBeansConfiguration.isSingleton() && singletonApplicationContext != null) {
                // Singleton application context with spring standalone application
                applicationContext = singletonApplicationContext;
            } else {
                if (springBeansConfiguration.isSingleton()) {
                    LOG.info("Initialising Context Engine Application Context");
                }
                // The configuration class must be registered before initialize(), because initialize()
                // refreshes the context and registration after refresh is too late.
                AnnotationConfigApplicationContext annotationConfigApplicationContext = new AnnotationConfigApplicationContext();
                annotationConfigApplicationContext.register(BeansSdlContextEngineConfiguration.class);
                initialize(annotationConfigApplicationContext, springBeansConfiguration);
                // Define as main application context as we don't have anything to rely on (standalone application)
                this.applicationContext = annotationConfigApplicationContext;
                if (springBeansConfiguration.isSingleton()) {
                    // Stored only after refresh, so later singleton callers get a context that is
                    // already initialized.
                    setSingletonApplicationContext(applicationContext);
                }
            }
        }
    }

    /**
     * Set the singleton application context
     *
     * @param applicationContext the current application context
     */
    private static void setSingletonApplicationContext(ApplicationContext applicationContext) {
        singletonApplicationContext = applicationContext;
    }

    /**
     * Initialize the configurable application context
     *
     * @param configurableApplicationContext the current ConfigurableApplicationContext object
     * @param springBeansConfiguration       the current SpringBeansConfiguration object
     */
    private void initialize(ConfigurableApplicationContext configurableApplicationContext, SpringBeansConfiguration springBeansConfiguration) {
        // Steps run in a fixed order: the bootstrap initializer prepares the target context, then
        // profiles are adjusted, then refresh. Profiles decide which beans are created, so
        // changing them after refresh has no effect.
        LOG.debug("Initializing spring context");
        // Bootstrap configuration
        ApplicationContext bootstrapApplicationContext = new AnnotationConfigApplicationContext(BeansSdlContextBootstrapConfiguration.class);
        bootstrapApplicationContext.getBean(ContextEngineContextInitializer.class)
                .initialize(configurableApplicationContext);
        // With caching off, only the "performance" profile is removed; all other active profiles
        // stay.
        if (!springBeansConfiguration.isCaching()) {
            // Cancel caching features by removing "performance" profile
            LOG.info("... caching disabled from application context");
            // Profiles are copied first because setActiveProfiles() with no arguments clears them
            // all. For active profiles "a", "performance", "b" the result is "a", "b". If
            // "performance" was the only one, none remain active.
            String[] activeProfiles = configurableApplicationContext.getEnvironment().getActiveProfiles();
            configurableApplicationContext.getEnvironment().setActiveProfiles();
            for (String activeProfile : activeProfiles) {
                if (!"performance".equals(activeProfile)) {
                    configurableApplicationContext.getEnvironment().addActiveProfile(activeProfile);
                }
            }
        }
        LOG.info("Application context profiles : {}", StringUtils.join(configurableApplicationContext.getEnvironment().getActiveProfiles()));
        // Must stay last, after all environment changes are in place.
        configurableApplicationContext.refresh();
    }

    // getters

    /**
     * Get the ContextVocabularyFactory object
     *
     * @return the ContextVocabularyFactory object
     */
    public ContextVocabularyFactory getContextVocabularyFactory() {
        return applicationContext.getBean(ContextVocabularyFactory.class);
    }

    /**
     * Get the ContextConfiguration object
     *
     * @return the ContextConfiguration object
     */
    public ContextConfiguration getContextConfiguration() {
        return applicationContext.getBean(ContextConfiguration.class);
    }

    /**
     * Get the UserAgentResolver object
     *
     * @return the UserAgentResolver object
     */
    public UserAgentResolver getUserAgentResolver() {
        return applicationContext.getBean(UserAgentResolver.class);
    }

    /**
     * Get the ExpressionResolver object
     *
     * @return the ExpressionResolver object
     */
    public ExpressionResolver getExpressionResolver() {
        return applicationContext.getBean(ExpressionResolver.class);
    }

    /**
     * Get the DiscoverResolver object
     *
     * @return the DiscoverResolver object
     */
    public DiscoverResolver getDiscoverResolver() {
        return applicationContext.getBean(DiscoverResolver.class);
    }

    /**
     * Get the Evidence translation resover
     *
     * @return the EvidenceTranslationResolver object
     */
    public EvidenceTranslationResolver getEvidenceTranslationResolver() {
        return applicationContext.getBean(EvidenceTranslationResolver.class);
    }

    /**
     * Get the PresetPropertyResolver object
     *
     * @return the PresetPropertyResolver object
     */
    public PresetPropertyResolver getPresetPropertyResolver() {
        return applicationContext.getBean(PresetPropertyResolver.class);
    }

    /**
     * Get the ContextKnowledgeLoader object
     *
     * @return the ContextKnowledgeLoader object
     */
    public ContextKnowledgeLoader getContextKnowledgeLoader() {
        return applicationContext.getBean(ContextKnowledgeLoader.class);
    }

    /**
     * Get the ContextRepository object
     *
     * @return the ContextRepository object
     */
    public ContextRepository getContextRepository() {
        return applicationContext.getBean(ContextRepository.class);
    }

    /**
     * Get the ContextVocabulary object
     *
     * @return the ContextVocabulary object
     */
    public ContextVocabulary getContextVocabulary() {
        return applicationContext.getBean(ContextVocabulary.class);
    }

    /**
     * Get the ContextRepositoryResolver object
     *
     * @return the ContextRepositoryResolver object
     */
    public ContextRepositoryResolver getContextRepositoryResolver() {
        return applicationContext.getBean(ContextRepositoryResolver.class);
    }

    /**
     * Get the ApplicationContextEventPublisher object
     *
     * @return the ApplicationContextEventPublisher object
     */
    public ApplicationContextEventPublisher getApplicationContextEventPublisher() {
        return applicationContext.getBean(ApplicationContextEventPublisher.class);
    }

    /**
     * Get the ContextVocabularyUpdateListener object
     *
     * @return the ContextVocabularyUpdateListener object
     */
    public ContextVocabularyUpdateListener getContextVocabularyUpdateListener() {
        return applicationContext.getBean(ContextVocabularyUpdateListener.class);
    }

    // Convenient methods for Spring application context

    /**
     * Get the ContextRepositoryResolver object
     *
     * @param contextRepository the current contextRepository object
     * @return the ContextRepositoryResolver object
     */
    public ContextRepositoryResolver getContextRepositoryResolver(ContextRepository contextRepository) {
        // Lookup is by the bean name "contextRepositoryResolver", with the repository passed as an
        // explicit creation argument; renaming that bean breaks this method but not the
        // no-argument getter.
        return (ContextRepositoryResolver) applicationContext.getBean("contextRepositoryResolver", contextRepository);
    }

    /**
     * Get the Spring default cache manager object
     *
     * @return the Spring cacheManager object
     */
    public CacheManager getCacheManager() {
        // Uses the bean named "cacheManager"; other managers need the overload with a name.
        return getCacheManager("cacheManager");
    }

    /**
     * Get the CacheManager with specified name
     *
     * @param cacheManagerName the cache manager name
     * @return the Spring cacheManager object
     */
    public CacheManager getCacheManager(String cacheManagerName) {
        // Throws if no bean has this name or it is not a CacheManager.
        return applicationContext.getBean(cacheManagerName, CacheManager.class);
    }

    /**
     * Get the contextRepositoryHibernateProperties property object
     *
     * @return Properties object
     */
    public Properties getContextRepositoryHibernateProperties() {
        return applicationContext.getBean("contextRepositoryHibernateProperties", Properties.class);
    }

    /**
     * Get the ContextRepositoryAvailabilityChecker object that checks availability of context repository
     *
     * @return the ContextRepositoryAvailabilityChecker object
     */
    public DefaultContextRepositoryAvailabilityChecker getContextRepositoryAvailabilityChecker() {
        return applicationContext.getBean("contextRepositoryAvailabilityChecker", DefaultContextRepositoryAvailabilityChecker.class);
    }

    /**
     * Return property of the given name from application context environment.
     *
     * @param name property name
     * @return value of the property given by name
     */
    public String getProperty(String name) {
        // Returns null when the property is not defined in the environment.
        return applicationContext.getEnvironment().getProperty(name);
    }

    /**
     * Get the associated ApplicationContext object
     *
     * @return the associated ApplicationContext of this SpringBeans
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Deprecated
    public Cache getCacheByName(String cacheManagerName, String cacheName) {
        CacheManager cacheManager = getCacheManager(cacheManagerName);
        // If the manager returns null for an unknown cache name this throws NullPointerException;
        // the native cache must be an Ehcache Cache or the cast fails.
        return (Cache) cacheManager.getCache(cacheName).getNativeCache();
    }

    /**
     * Get the associated JexlContextExpressionEngine object
     *
     * @return the associated JexlContextExpressionEngine of this SpringBeans
     */
    public JexlContextExpressionEngine getJexlContextExpressionEngine() {
        return applicationContext.getBean(JexlContextExpressionEngine.class);
    }
}
