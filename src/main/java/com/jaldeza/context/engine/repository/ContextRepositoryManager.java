/*
 * Command-line tool that initialises a context repository and loads context knowledge into it
 * through Spring beans. main sets the location and type, then calls initManager, which builds an
 * annotation-configured application context unless one was injected. It picks the persistence
 * configuration from the repository type and fetches the repository and loader beans. execute then
 * loads the built-in initialisation knowledge when the repository is not initialised, imports the
 * given or default URI, and asks for the rules repository. destroy closes the context only if
 * initManager created it.
 */
package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.common.cli.Command;
import com.jaldeza.context.common.io.FileUtils;
import com.jaldeza.context.common.logging.LogUtils;
import com.jaldeza.context.engine.ApplicationContextPropertyEnhancer;
import com.jaldeza.context.engine.SpringBeans;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfigurationBuilder;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextPropertyPlaceholderConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryIoConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceFileConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceInMemoryConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceMysqlConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceWritableConfiguration;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Command line tool that initialises the context repository and loads context knowledge into it.
 */
public final class ContextRepositoryManager
{

    private static final Logger LOG = LoggerFactory.getLogger(ContextRepositoryManager.class);

    private static final String HELP_ARGUMENT = "help";

    /**
     * Loaded as the first step of main, before anything is logged.
     */
    private static final String LOGBACK_FILE_NAME = "cwd_manager_logback.xml";

    /**
     * Used by execute only when no URI is given and repository.useDefaultUrl is not false.
     */
    private static final String DEFAULT_UPDATE_SERVICE_URL = "https://context.acme.example";

    private ContextKnowledgeLoader repositoryLoader;

    private ContextRepository repository;

    private String uri;

    /**
     * Chooses the persistence configuration in initManager. main replaces it with the
     * repository.type system property, which also defaults to "file".
     */
    private String repositoryType = "file";

    private String repositoryLocation = "../repository";

    private ApplicationContext applicationContext;

    /**
     * Overwritten in initManager from the repository.useDefaultUrl property, which defaults to
     * true.
     */
    private boolean useDefaultUrl = true;

    /**
     * Only the false value forces cache.enabled=false. When it is true, no property is set and the
     * context's own setting applies.
     */
    private boolean cacheEnabled = false;

    /**
     * True only when initManager built the context itself, so destroy leaves an injected context
     * open.
     */
    private boolean applicationContextInitialisedLocally = false;

    /**
     * Initialises the repository if it is not yet initialised and loads context knowledge from the URL or file given
     * on the command line, or from {@link ContextRepositoryManager#DEFAULT_UPDATE_SERVICE_URL} if none is given and
     * the default URL is enabled.
     *
     * @param args the URL or file from which to load context maps.
     */
    public static void main(String[] args)
    {
        LogUtils.loadLogbackConfigurationFile(LOGBACK_FILE_NAME);

        final Command command = new Command(args);

        // Syntax is printed when the command matches help or its argument at index 1 equals help.
        // An empty command skips this check and loads knowledge.
        if (!command.isEmpty() && (command.is(HELP_ARGUMENT) || HELP_ARGUMENT.equals(command.get(1))))
        {
            syntax();
        }
        else
        {
            try
            {
                // Starts as null so the finally block skips destroy if the constructor throws.
                ContextRepositoryManager manager = null;

                try
                {
                    manager = new ContextRepositoryManager();

                    manager.setRepositoryLocation(System.getProperty("repository.location", "../repository"));
                    manager.setRepositoryType(System.getProperty("repository.type", "file"));

                    // Must come after the location and type are set, because initManager reads
                    // them while building the context.
                    manager.initManager();

                    if (!command.isEmpty())
                    {
                        // The command line arguments are used as the URI to load
                        manager.setUri(command.getLine());
                    }

                    manager.execute();
                }

                finally
                {
                    if (manager != null)
                    {
                        manager.destroy();
                    }
                }
            }

            catch (
                Exception e)
            {
                LOG.error("Cannot execute context repository manager", e);
                // Exits with status 1 after logging. The finally block has already run destroy.
                System.exit(1);
            }
        }
    }

    private static void syntax()
    {
        println("Acme Web Context Repository Loader. (c) 2015 Acme Group. All rights reserved.\n");
        println("Syntax:");
        println("\tcwd_engine.jar <URL> or < file/directory>");
        println("For example:");
        println("\tcwd_engine.jar cwd_engine-repository.zip");
        println("\tcwd_engine.jar http://context.acme.example/update");
    }

    private static void println(final String line)
    {
        System.out.println(line);
    }

    /**
     * Package-private, so instances come from main or from code in this package.
     */
    ContextRepositoryManager()
    {
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(final String uri)
    {
        this.uri = uri;
    }

    public String getRepositoryLocation()
    {
        return repositoryLocation;
    }

    public void setRepositoryLocation(final String repositoryLocation)
    {
        this.repositoryLocation = repositoryLocation;
    }

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public void setCacheEnabled(final boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
    }

    public String getRepositoryType()
    {
        return repositoryType;
    }

    public void setRepositoryType(String repositoryType)
    {
        this.repositoryType = repositoryType;
    }

    public ContextRepository getRepository()
    {
        return repository;
    }

    public void setApplicationContext(final ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    /**
     * Activates the manager tasks.
     *
     * @throws VocabularyException      on error
     * @throws ContextRepositoryException on error
     */
    public void execute() throws VocabularyException, ContextRepositoryException
    {
        // Runs first so the built-in knowledge is present before any import. When useDefaultUrl is
        // false and uri is null, importContextKnowledge then loads nothing.
        initialisePersistentRepository();

        if (useDefaultUrl && StringUtils.isBlank(uri))
        {
            uri = DEFAULT_UPDATE_SERVICE_URL;
        }

        LOG.debug("Loading context repository from {}", uri);
        importContextKnowledge(uri);

        // Called only for its effect of populating the rules. The returned repository is
        // discarded.
        repository.getRulesRepository();
    }

    public void destroy() throws ContextRepositoryException
    {
        if (applicationContextInitialisedLocally)
        {
            if (applicationContext instanceof ConfigurableApplicationContext)
            {
                ((ConfigurableApplicationContext) applicationContext).close();
            }
        }
    }

    private void importContextKnowledge(final String uriToImport) throws ContextRepositoryException, VocabularyException
    {
        if (uriToImport != null)
        {
            // The check is case-sensitive. For example, "repo.zip" becomes "jar*:repo.zip", while
            // "REPO.ZIP" is passed unchanged.
            if (uriToImport.endsWith(".jar") || uriToImport.endsWith(".zip"))
            {
                loadContextKnowledgeFile("jar*:" + uriToImport);
            }
            else
            {
                loadContextKnowledgeFile(uriToImport);
            }

        }
    }

    public void initManager()
    {
        // A context injected through setApplicationContext is used as it is, and none of the
        // property setup below is applied to it.
        if (applicationContext == null)
        {
            applicationContextInitialisedLocally = true;
            final AnnotationConfigApplicationContext annotationConfigApplicationContext = new AnnotationConfigApplicationContext();

            final ApplicationContextPropertyEnhancer enhancer = new ApplicationContextPropertyEnhancer(annotationConfigApplicationContext);
            enhancer.setIgnoreNonExistentRepositoryLocations(false);

            final String repositoryLocationCandidate = FileUtils.generateRelativeFile(repositoryLocation, ContextRepositoryManager.class);
            LOG.debug("Using repository location : {}", repositoryLocationCandidate);

            if (!isCacheEnabled())
            {
                enhancer.setProperty("cache.enabled", "false");
            }

            enhancer.setProperty("repository.location", repositoryLocationCandidate);

            // Applies the properties set above, so those setProperty calls must come before it.
            enhancer.enhance();

            try
            {
                // Set before refresh so the value is in place when the beans are created. A
                // SecurityException only logs an error and the load goes on.
                System.setProperty("repository.readOnly", "false");
            }

            catch (SecurityException e)
            {
                LOG.error("Cannot set system property -Drepository.readOnly=false  to allow repository rules "
                    + "to be pre-compiled, please set manually on the Java command line arguments", e);
            }

            // Matching is case-sensitive: "file" picks the file configuration, "inmemory" picks
            // the in-memory one, and any other value, including a misspelling, falls through to
            // the MySQL configuration.
            annotationConfigApplicationContext.register(new Class[]
            {BeansSdlContextConfiguration.class,
             BeansSdlContextPropertyPlaceholderConfiguration.class,
             BeansSdlContextRepositoryIoConfiguration.class,
             BeansSdlContextRepositoryPersistenceConfiguration.class,
             BeansSdlContextRepositoryPersistenceWritableConfiguration.class,
             repositoryType.equals("file") ? BeansSdlContextRepositoryPersistenceFileConfiguration.class
             : repositoryType.equals("inmemory") ? BeansSdlContextRepositoryPersistenceInMemoryConfiguration.class
             :
             BeansSdlContextRepositoryPersistenceMysqlConfiguration.class});
            annotationConfigApplicationContext.refresh();
            applicationContext = annotationConfigApplicationContext;
        }

        // Read after either branch, so an injected context also controls the default-URL fallback.
        useDefaultUrl =
            applicationContext.getEnvironment().getProperty("repository.useDefaultUrl", Boolean.class, true);

        repository = applicationContext.getBean(ContextRepository.class);
        repositoryLoader = applicationContext.getBean(ContextKnowledgeLoader.class);
    }

    /**
     * Initialise repository with the built-in knowledge if the repository is not already initialised.
     *
     * @throws VocabularyException      if the vocabulary cannot be created
     * @throws ContextRepositoryException if a context map cannot be saved
     */
    private void initialisePersistentRepository() throws VocabularyException, ContextRepositoryException
    {
        if (!repository.isInitialized())
        {
            LOG.info("Repository URI {}", repository.getUri());

            // Loaded only on an uninitialised repository, so running the tool again does not
            // reload it.
            loadContextKnowledgeFile("classpath:com/jaldeza/context/engine/repository/config/initialisation.xml");
        }
    }

    private void loadContextKnowledgeFile(final String uriToImport) throws ContextRepositoryException, VocabularyException
    {
        LOG.debug("Loading {}", uriToImport);
        final ContextKnowledgeLoadConfigurationBuilder builder =
            new ContextKnowledgeLoadConfigurationBuilder(repository).withUri(uriToImport.replace(File.separator, "/"));

        // Any URI not starting with "http", which also excludes https, gets the source.buildId
        // value from the context configuration as its build ID.
        if (!uriToImport.startsWith("http"))
        {
            builder.withBuildId(new SpringBeans(applicationContext).getContextConfiguration().getString("source.buildId"));
        }

        repositoryLoader.load(builder.build());
    }


    public String getRepositoryUri()
    {
        return repository.getUri();
    }

}
