/*
 * Command-line console over two context repositories, a transient one and a persistent one, each
 * with its own Spring application context, knowledge loader and repository resolver. It loads
 * context knowledge into the active repository, prints reports on it, and resolves user agents
 * through an engine built over it. init registers the commands and then builds both repositories,
 * transient first and persistent second, so the persistent one ends up active. The fields
 * repository, repositoryLoader, contextRepositoryResolver, applicationContext, springBeans and
 * contextEngineDirty describe the active side; the two private switch methods swap them and park
 * the outgoing resolver and dirty flag. Loads, clears and resolver toggles only set flags;
 * initialiseContextEngine and flushContextRepositoryResolverIfDirty act on those flags when a
 * resolve runs.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.common.cli.Command;
import com.jaldeza.context.common.cli.CommandLineException;
import com.jaldeza.context.common.cli.CommandLineInteraction;
import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfigurationBuilder;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoaderResponse;
import com.jaldeza.context.engine.report.BatchEvidenceProcessor;
import com.jaldeza.context.engine.report.ContextMapFileNameHelper;
import com.jaldeza.context.engine.report.CsvBatchEvidenceProcessor;
import com.jaldeza.context.engine.report.CsvBatchPerformanceResultsOutputter;
import com.jaldeza.context.engine.report.EvidenceSource;
import com.jaldeza.context.engine.report.FileEvidenceSource;
import com.jaldeza.context.engine.report.ImportantBatchEvidenceProcessor;
import com.jaldeza.context.engine.report.PerformanceMeasuringBatchEvidenceProcessor;
import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.ContextRepositoryResolver;
import com.jaldeza.context.engine.repository.PersistentContextRepository;
import com.jaldeza.context.engine.repository.TransientContextRepository;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextCachingConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextExpressionResolverConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextPropertyPlaceholderConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryIoConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceFileConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceMysqlConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryPersistenceWritableConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryResolverConfiguration;
import com.jaldeza.context.engine.repository.dao.AuditDao;
import com.jaldeza.context.engine.repository.dao.FindableByCompositeId;
import com.jaldeza.context.engine.repository.dao.FindableByImportId;
import com.jaldeza.context.engine.repository.dao.GenericHibernateContextRepositoryDao;
import com.jaldeza.context.engine.repository.dao.HibernateAspectDefinitionDao;
import com.jaldeza.context.engine.repository.dao.HibernateEvidenceMatcherDao;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.repository.reports.ContextRepositoryDefinitionPlainTextReport;
import com.jaldeza.context.engine.repository.reports.ContextRepositoryStatisticsPlainTextReporter;
import com.jaldeza.context.engine.repository.reports.EntityPlainTextReport;
import com.jaldeza.context.engine.repository.reports.HibernatePlainTextReport;
import com.jaldeza.context.engine.repository.reports.PropertyValueSimilarityReport;
import com.jaldeza.context.engine.useragent.UserAgentResolver;
import com.jaldeza.context.internal.api.resolution.ContextResolver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.CacheManager;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.cache.Cache;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ua_parser.Parser;

/**
 * Each command handler is a public method taking a Command. It is tied to its command only by the
 * method-name string passed to addCommand in init, so renaming a handler means changing that
 * string too.
 */
public class ContextEngineManager extends CommandLineInteraction {

    private static final Logger LOG = LoggerFactory
            .getLogger(ContextEngineManager.class);

    /**
     * The name is left-justified and padded to 40 characters before " = value". For example,
     * "Cache enabled" (13 characters) is followed by 27 spaces and then " = true".
     */
    private static final String NAME_VALUE_PAIR_FORMAT = "%-40s = %s";
    /**
     * Arguments in order: ID left-justified in 5 columns; argument 2 reused as year, month and day
     * then hour:minute, with the day not zero-padded; build ID and release ID right-aligned in 9
     * columns; month in 6; update-from in 2; checksum, action in 10; and finally the URI or
     * argument.
     */
    private static final String AUDIT_FORMAT = "%-5d %2$tY%2$tm%2$te %2$tH:%2$tM %3$9s %4$9s %5$6s %6$2s %7$2s %8$10s %9$s";
    /**
     * Label padded to 50 columns, followed by the base URI that heads a run of audit lines.
     */
    private static final String AUDIT_LABEL_FORMAT = "%1$-50s %2$s";
    /**
     * Number of leading checksum characters printed in the audit listing; ".." is appended after
     * them.
     */
    private static final int AUDIT_CHECKSUM_CHARACTERS_TO_DISPLAY = 4;
    /**
     * Caps the replacement loop in enhancedContextMapIds. Because the test is i++ <= 10, the
     * counter passes for i = 0 through 10, which allows up to 11 replacements.
     */
    private static final int MAX_CONTEXT_MAP_ENHANCEMENTS = 10;

    /**
     * Default for the minimumLength option of the pvs report.
     */
    private static final int MINIMUM_PROPERTY_LENGTH = 3;

    /**
     * Aliases accepted by the show command. The resolved name plus "Dao" gives the DAO bean name,
     * so "map" becomes the bean "contextMapDao"; names not in this map are used as typed.
     */
    private static final Map<String, String> SHORT_ENTITY_NAME_MAP = new HashMap<String, String>();

    static {
        SHORT_ENTITY_NAME_MAP.put("map", "contextMap");
        SHORT_ENTITY_NAME_MAP.put("bucket", "contextMapRuleBucket");
    }

    /**
     * Loader of the active repository. The switch methods reassign it, and load and clear commands
     * use it.
     */
    private ContextKnowledgeLoader repositoryLoader;

    /**
     * Resolver of the active repository. It stays null when building it failed, and strict engine
     * initialisation rejects that case.
     */
    private ContextRepositoryResolver contextRepositoryResolver;

    /**
     * One engine shared by both repositories. The dirty flags decide when initialiseContextEngine
     * must rebuild it for the active side.
     */
    private ContextEngine contextEngine;

    /**
     * The active repository. Most commands act on it, but showEntity, manageHibernate,
     * toggleFlushOnSave and clearHibernateCache work on the persistent one directly.
     */
    private ContextRepository repository;

    /**
     * Set true at the start of initialiseRepositories so the first call to initialiseContextEngine
     * builds an engine. It always holds the flag of the active repository; the other repository's
     * flag is parked in its own field while inactive. The fields that init() sets or reads have no
     * initialisers: init() runs from the superclass constructor, before initialisers would run.
     */
    private boolean contextEngineDirty;

    /**
     * Tells the switch methods which side's state to park before loading the other. The
     * resolver-built branch of initialiseContextEngine reads it to mark the other side dirty.
     */
    private boolean transientRepositoryInUse;

    private ContextKnowledgeLoader persistentRepositoryLoader;

    /**
     * Bean access for the active application context. createApplicationContext sets it with true,
     * and every switch replaces it with a wrapper built with false.
     */
    private SpringBeans springBeans;

    /**
     * Active application context, used for listing active profiles.
     */
    private ApplicationContext applicationContext;

    private AnnotationConfigApplicationContext persistentApplicationContext;

    private AnnotationConfigApplicationContext transientApplicationContext;

    /**
     * Persistent resolver parked while the transient side is active. It remains null if
     * initialisation of the persistent resolver failed.
     */
    private ContextRepositoryResolver persistentContextRepositoryResolver;

    private ContextRepository persistentContextRepository;

    /**
     * Persistent side's engine-dirty flag while it is inactive. It is set true whenever the engine
     * is rebuilt for the transient side.
     */
    private boolean persistentContextRepositoryDirty;

    private ContextKnowledgeLoader transientRepositoryLoader;

    private ContextRepositoryResolver transientContextRepositoryResolver;

    private ContextRepository transientContextRepository;

    /**
     * Transient side's engine-dirty flag while it is inactive. It is set true whenever the engine
     * is rebuilt for the persistent side.
     */
    private boolean transientContextRepositoryDirty;

    /**
     * When true, a rebuilt engine gets a UserAgentResolver ahead of the other resolvers. The ua
     * command flips it.
     */
    private boolean useUserAgentResolverEnabled = false;

    /**
     * When false, the engine is built without the repository resolver, and the strict
     * null-resolver check is skipped.
     */
    private boolean repositoryResolverEnabled;

    /**
     * Set by loads and by clear, and consumed before each resolve. There is one flag for both
     * repositories; the switch methods do not park it.
     */
    private boolean contextRepositoryResolverDirty = false;

    /**
     * With arguments, all of them are joined into one command line and run once. Without
     * arguments, the interactive loop runs until quit.
     */
    public static void main(String[] args) {
        try {
            ContextEngineManager manager = new ContextEngineManager();
            // Case must matter because "i" (statistics) and "I" (configuration) are different
            // commands.
            manager.setCommandNameCaseInsensitive(false);
            if (args.length > 0) {
                manager.run(StringUtils.join(args, " "));
                // The run ends without quit, so the repository is shut down here as quit does.
                manager.repository.destroy();
            } else {
                manager.run();
            }
        } catch (Exception e) {
            // Any failure, including one thrown while init runs during construction, is logged and
            // main returns.
            LOG.error(e.getMessage(), e);
        }
    }

    public ContextEngineManager() throws VocabularyException {
        super();
    }

    public String getName() {
        return "context";
    }

    @Override
    protected void init() throws CommandLineException {
        // Each entry gives usage text, help text and the name of the handler method below.
        addCommand("audit", "Display Audit", "displayAudit");
        addCommand("t", "Switch to transient repository ", "switchToTransientRepository");
        addCommand("p", "Switch to persistent repository ", "switchToPersistentRepository");
        // Any argument other than "off", or no argument, selects the compressed format.
        addCommand("c [on|off]", "Compress database ", "compressDatabase");
        addCommand("clear", "Clear repository (removes ALL data)", "clearRepository");
        addCommand("show <type-[map|bucket]> <id>", "Show a specific entity in the context repository",
                "showEntity");
        addCommand("hibernate <action>", "Manage hibernate", "manageHibernate");
        addCommand("i", "Show context repository statistics", "displayContextRepositoryStatistics");
        // The three init variants differ only in what they load between the initialisation file
        // and the updates folder.
        addCommand("init", "Initialize context repository", "initialiseContextRepository");
        addCommand("init-no-legacy", "Initialize context repository with legacy support",
                "initialiseContextRepositoryWithoutLegacy");
        addCommand("initb", "Initialize basic context repository", "initialiseBasicContextRepository");
        addCommand("I", "Show context repository configuration", "displayContextRepositoryConfiguration");
        addCommand("flush-cache", "Flush cache", "flushCache");
        addCommand("reassign-buckets", "Reassign buckets", "reassignBuckets");
        addCommand("show-buckets", "Show bucket configuration",
                "displayContextRepositoryBucketsConfiguration");
        addCommand("show-configuration", "Show context engine configuration",
                "displayContextEngineConfiguration");
        addCommand("decompose-id", "Decompose composite or import ID", "decomposeId");
        addCommand("show-rules", "Show rules configuration", "displayContextRepositoryRulesConfiguration");
        addCommand("context-report", "Show devices in the repository",
                "displayContextRepositoryDevices");
        // Arguments: location, then an import ID filter ("*" means none), then the maximum number
        // to load.
        addCommand("l < file> <match> <max>", "Import to Context Knowledge File",
                "loadContextKnowledgeFile");
        // Besides the user agent text, the handler reads options such as repeat, evidenceFileName,
        // mode, report, outputFileName and properties.
        addCommand("r <user-agent>", "Resolve user agent Device Database File", "resolveUserAgent");
        addCommand("toggle-repository", "Toggle repository resolver on/off", "toggleRepositoryResolver");
        addCommand("toggle-flush-on-save", "Toggle flush on save for persistent repository",
                "toggleFlushOnSave");
        addCommand("ua", "Toggle UA resolver on and off", "toggleUserAgentResolver");
        addCommand("pvs", "Property value similarity report", "propertyValueSimilarityReport");
        addCommand("z", "Optimise database for size", "optimiseDatabaseSize");

        try {
            initialiseRepositories();
        } catch (VocabularyException e) {
            throw new CommandLineException("Cannot initialise repository", e);
        }

        // The superclass init runs only after both repositories exist, so commands never meet null
        // repository fields.
        super.init();
    }

    /**
     * Trace at startup. Switching to transient parks persistent dirty as true with a null
     * resolver, and the engine is built because it is null, which marks persistent dirty.
     * Switching to persistent parks the transient state and picks up the true flag, so the engine
     * is rebuilt for the persistent repository.
     */
    private void initialiseRepositories() throws VocabularyException {
        transientRepositoryInUse = false;
        contextEngineDirty = true;
        repositoryResolverEnabled = true;
        // The order matters: whichever repository is initialised last stays active.
        initialiseTransientRepository();
        initialisePersistentRepository();
        if (transientRepositoryInUse) {
            display("Using transient repository");
        } else {
            display("Using persistent repository");
        }
    }

    /**
     * A system property value of "mysql" selects the MySQL persistence configuration; any other
     * value, or an unset property, selects the file configuration.
     */
    private void initialisePersistentRepository() throws VocabularyException {
        Class<?> persistenceConfiguration;
        String dbMode = System.getProperty("sdl.cwd.db.mode");
        if ("mysql".equals(dbMode)) {
            display("Using mysql database");
            persistenceConfiguration = BeansSdlContextRepositoryPersistenceMysqlConfiguration.class;
        } else {
            persistenceConfiguration = BeansSdlContextRepositoryPersistenceFileConfiguration.class;
        }
        // Three configuration classes are added to the common ones: the mode-specific persistence
        // class, the shared persistence class and the writable class.
        persistentApplicationContext = createApplicationContext(persistenceConfiguration,
                BeansSdlContextRepositoryPersistenceConfiguration.class,
                BeansSdlContextRepositoryPersistenceWritableConfiguration.class);

        persistentContextRepository = persistentApplicationContext.getBean(ContextRepository.class);
        persistentContextRepository.getContextKnowledgeIdGenerator().setAudit(true);

        persistentRepositoryLoader = persistentApplicationContext.getBean(ContextKnowledgeLoader.class);

        // The switch must come before engine initialisation, because initialiseContextEngine reads
        // repository and springBeans from the active side.
        switchToPersistentRepository();
        try {
            // Failures here are logged, not thrown, so the console still starts. The resolver then
            // stays null and contextEngineDirty stays set, so a later resolve retries the build
            // and the strict check can fail.
            initialiseContextEngine(false);
            persistentContextRepositoryResolver = contextRepositoryResolver;
        } catch (ContextRepositoryException e) {
            LOG.error("Cannot initialise persistent context repository resolver", e);
        } catch (ResolverException e) {
            LOG.error("Cannot initialise persistent context repository resolver", e);
        } catch (BeanCreationException e) {
            // Spring wraps what the resolver's flush throws, e.g. on a repository with no root bucket.
            LOG.error("Cannot initialise persistent context repository resolver : {}",
                    e.getMostSpecificCause().getMessage());
        }
    }

    /**
     * The repository class is registered directly as a configuration class, with no persistence
     * configuration.
     */
    private void initialiseTransientRepository() throws VocabularyException {

        transientApplicationContext = createApplicationContext(TransientContextRepository.class);
        transientContextRepository = transientApplicationContext.getBean(ContextRepository.class);
        transientContextRepository.getContextKnowledgeIdGenerator().setAudit(true);

        transientRepositoryLoader = transientApplicationContext.getBean(ContextKnowledgeLoader.class);

        switchToTransientRepository();
        try {
            initialiseContextEngine(false);
            transientContextRepositoryResolver = contextRepositoryResolver;
        } catch (ContextRepositoryException e) {
            LOG.error("Cannot initialise transient context repository resolver", e);
        } catch (ResolverException e) {
            LOG.error("Cannot initialise transient context repository resolver", e);
        } catch (BeanCreationException e) {
            // Spring wraps what the resolver's flush throws, e.g. on a repository with no root bucket.
            LOG.error("Cannot initialise transient context repository resolver : {}",
                    e.getMostSpecificCause().getMessage());
        }
    }

    /**
     * The "performance" profile is added before anything is registered or created, because Spring
     * decides profile-conditional beans when the context is refreshed.
     */
    private AnnotationConfigApplicationContext createApplicationContext(Class<?>... configurationClasses) {
        AnnotationConfigApplicationContext newApplicationContext = new AnnotationConfigApplicationContext();
        newApplicationContext.getEnvironment().addActiveProfile("performance");
        newApplicationContext.register(BeansSdlContextConfiguration.class,
                BeansSdlContextCachingConfiguration.class, BeansSdlContextExpressionResolverConfiguration.class,
                BeansSdlContextPropertyPlaceholderConfiguration.class,
                BeansSdlContextRepositoryResolverConfiguration.class,
                BeansSdlContextRepositoryIoConfiguration.class);
        // Caller-specific classes are registered after the common set, all into the same context.
        newApplicationContext.register(configurationClasses);

        LOG.info("Initialising repository application context : {}", (Object[]) configurationClasses);
        // springBeans is replaced here and then again by the switch that each repository
        // initialiser calls next.
        springBeans = new SpringBeans(newApplicationContext, true);
        return newApplicationContext;
    }

    /**
     * Command wrapper that only reports when no switch is needed. The private overload does the
     * swap.
     */
    public void switchToTransientRepository(Command command) {
        if (!transientRepositoryInUse) {
            switchToTransientRepository();
            display("Switched to transient repository");
        } else {
            display("Already using transient repository");
        }
    }

    public void switchToPersistentRepository(Command command) {
        if (transientRepositoryInUse) {
            switchToPersistentRepository();
            display("Switched to persistent repository");
        } else {
            display("Already using persistent repository");
        }
    }

    /**
     * State is parked only when actually leaving the persistent side, so a repeated switch cannot
     * overwrite the parked values with the transient side's own.
     */
    private void switchToTransientRepository() {

        if (!transientRepositoryInUse) {
            /* keep the dirty state of the repository being left */
            persistentContextRepositoryDirty = contextEngineDirty;
            persistentContextRepositoryResolver = contextRepositoryResolver;
        }

        // The engine is not rebuilt here. The restored dirty flag decides whether the next resolve
        // rebuilds it.
        repositoryLoader = transientRepositoryLoader;
        transientRepositoryInUse = true;
        repository = transientContextRepository;
        contextRepositoryResolver = transientContextRepositoryResolver;
        contextEngineDirty = transientContextRepositoryDirty;
        applicationContext = transientApplicationContext;
        // A fresh wrapper is made on every switch. The second argument is false here, unlike the
        // true used in createApplicationContext.
        springBeans = new SpringBeans(applicationContext, false);
    }

    /**
     * Mirror of switchToTransientRepository. It parks the transient resolver and flag only when
     * leaving the transient side.
     */
    private void switchToPersistentRepository() {

        if (transientRepositoryInUse) {
            /* keep the dirty state of the repository being left */
            transientContextRepositoryDirty = contextEngineDirty;
            transientContextRepositoryResolver = contextRepositoryResolver;
        }

        repositoryLoader = persistentRepositoryLoader;
        transientRepositoryInUse = false;
        repository = persistentContextRepository;
        contextRepositoryResolver = persistentContextRepositoryResolver;
        contextEngineDirty = persistentContextRepositoryDirty;
        applicationContext = persistentApplicationContext;
        springBeans = new SpringBeans(applicationContext, false);
    }

    /*
     * repository loading
     */

    public void initialiseContextRepository(Command command) throws ContextRepositoryException,
            VocabularyException {
        loadContextKnowledgeInitialisation();

        loadContextKnowledgeFile(
                IoUtils.addEngineModulePathIfRequired("src/main/config/repository/provided"), null);

        loadContextKnowledgeFile(
                IoUtils.addEngineModulePathIfRequired("src/main/config/repository/updates"), null);
    }

    /**
     * Loads the listed provided sub-folders one by one in the order given instead of the provided
     * root, then the updates folder.
     */
    public void initialiseContextRepositoryWithoutLegacy(Command command)
            throws ContextRepositoryException, VocabularyException {
        loadContextKnowledgeInitialisation();

        for (String updateFolder : Arrays.asList("201111", "201112", "201201", "201202", "201203", "201205",
                "201207", "201208", "201210", "201211", "201301", "201302", "201303", "201304")) {
            loadContextKnowledgeFile(
                    IoUtils.addEngineModulePathIfRequired("src/main/config/repository/provided/"
                            + updateFolder), null);
        }

        loadContextKnowledgeFile(
                IoUtils.addEngineModulePathIfRequired("src/main/config/repository/updates"), null);
    }

    /**
     * From one provided sub-folder it loads only entries whose import ID matches "root", then
     * those matching "generic", then the full updates folder.
     */
    public void initialiseBasicContextRepository(Command command) throws ContextRepositoryException,
            VocabularyException {
        loadContextKnowledgeInitialisation();

        loadContextKnowledgeFile(
                IoUtils.addEngineModulePathIfRequired("src/main/config/repository/provided/201104"), "root");
        loadContextKnowledgeFile(
                IoUtils.addEngineModulePathIfRequired("src/main/config/repository/provided/201104"),
                "generic");

        loadContextKnowledgeFile(
                IoUtils.addEngineModulePathIfRequired("src/main/config/repository/updates"), null);
    }

    /**
     * The classpath URI here must match the literal tested in loadContextKnowledgeFile(Command),
     * or loading into an empty repository would recurse.
     */
    private void loadContextKnowledgeInitialisation() throws ContextRepositoryException,
            VocabularyException {
        loadContextKnowledgeFile(
                "classpath:com/jaldeza/context/engine/repository/config/initialisation.xml", null);
    }

    /**
     * Builds the same argument array a typed "l" command produces. For example, uri x with match
     * "root" gives {"l", x, "root"}, so get(2) is x and get(3) is "root".
     */
    private void loadContextKnowledgeFile(String uri, String match) throws ContextRepositoryException,
            VocabularyException {
        String[] args;
        if (match == null) {
            args = new String[] {
                    "l", uri
            };
        } else {
            args = new String[] {
                    "l", uri, match
            };
        }
        loadContextKnowledgeFile(new Command(args));
    }

    /**
     * Can be used to load both the initialisation file and the distributed files.
     */
    public void loadContextKnowledgeFile(Command command) throws ContextRepositoryException,
            VocabularyException {
        // Argument indices count the command word as 1, so the location is word 2.
        String uri = command.get(2);
        if (uri == null) {
            error("Please specify a context repository file to import");
        }
        // An uninitialised repository gets the initialisation file first. Excluding that file's
        // own URI stops the inner call from re-entering this branch.
        if (!repository.isInitialized()
                && !uri.equals("classpath:com/jaldeza/context/engine/repository/config/initialisation.xml")) {
            loadContextKnowledgeInitialisation();
        }
        LOG.info("Loading {}", uri);
        ContextKnowledgeLoadConfigurationBuilder builder = new ContextKnowledgeLoadConfigurationBuilder(
                repository).withUri(uri);
        // "https" locations also start with "http", so both skip the build ID.
        if (!uri.startsWith("http")) {
            // for non-HTTP URIs the source.buildId controls what will actually
            // be loaded. Use absolute URIs to specify all products.
            String sourceBuildId = springBeans.getContextConfiguration().getString("source.buildId");
            LOG.info("... build ID = " + sourceBuildId);
            builder.withBuildId(sourceBuildId);
        }
        if (command.has(3)) {
            // A "*" import ID means no filter, the same as leaving the argument out.
            if (!"*".equals(command.get(3))) {
                LOG.info("... containing import ID \"{}\"", command.get(3));
                builder.withImportId(command.get(3));
            }
        }
        if (command.has(4)) {
            LOG.info("... loading a maximum of {}", command.get(4));
            // A non-numeric maximum throws NumberFormatException before anything is loaded.
            builder.withMax(Integer.parseInt(command.get(4)));
        }

        ContextKnowledgeLoaderResponse response = repositoryLoader.load(builder.build());
        // Both flags are set even when the response says no update was needed. The next resolve
        // rebuilds the engine and flushes the resolver either way.
        contextEngineDirty = true;
        contextRepositoryResolverDirty = true;
        LOG.info("... loaded " + uri);
        if (response.getUpdateNeeded()) {
            LOG.info("... " + response.getCount() + " maps");
        } else {
            LOG.info("... no update needed, repository already up to date");
        }
        // After loading, the repository cache, the Hibernate caches and the loader's state are
        // cleared, so the statistics below and later queries read fresh data.
        repository.flushCache();
        clearHibernateCache();
        repositoryLoader.reset();
        display("\n"
                + new ContextRepositoryStatisticsPlainTextReporter(repository.getStatistics())
                        .toReportAsString());
    }

    /**
     * Displays the matched aspects.
     */
    public void resolveUserAgent(Command command) throws ResolverException, ContextRepositoryException,
            VocabularyException, IOException {
        int repeat = 1;
        int warmUpLoops = 0;
        if (command.get("repeat") != null) {
            repeat = Integer.parseInt(command.get("repeat"));
            if (repeat > 1) {
                warmUpLoops = 1;
            }
        }

        // Values below one are rejected here, after parsing, so repeat=0 fails before any engine
        // work.
        if (repeat < 1) {
            throw new IllegalStateException("Repeat must be 1 or more");
        }

        // Strict mode throws IllegalStateException when the repository resolver is enabled but
        // null, for example when the repository has no root bucket.
        initialiseContextEngine(true);

        // The flush runs after the engine is built, so the resolver it flushes is the current one.
        flushContextRepositoryResolverIfDirty();

        final String evidenceFileName = command.get("evidenceFileName");
        if (evidenceFileName != null) {

            String outputFileName = command.get("outputFileName", "context-resolutions.csv");

            CsvBatchEvidenceProcessor csvBatchProcessor = new CsvBatchEvidenceProcessor()
                    .withOutputFileName(outputFileName);

            if (command.has("properties")) {
                csvBatchProcessor.withPropertyNames(command.get("properties").split(","));
            }

            BatchEvidenceProcessor evidenceProcessor;
            // With mode=all, the CSV processor resolves through the engine itself. Otherwise the
            // report option chooses a wrapping processor and defaults to accuracy.
            if ("all".equals(command.get("mode"))) {
                evidenceProcessor = csvBatchProcessor.withEngine(contextEngine);
            } else {

                String report = command.get("report", "accuracy");
                if ("performance".equals(report)) {
                    // The performance report has its own default file name, and reassigning the
                    // variable keeps the closing message correct.
                    outputFileName = command.get("outputFileName", "context-resolutions-performance.csv");
                    evidenceProcessor = getPerformanceProcessor(command, outputFileName);
                } else if ("accuracy".equals(report)) {
                    evidenceProcessor = getUserAgentAccuracyProcessor(command, csvBatchProcessor);
                } else {
                    display("report parameter has an invalid value");
                    return;
                }

            }

            EvidenceSource evidenceSource = new FileEvidenceSource(evidenceFileName);
            display("Starting - this report may take several minutes to run");

            long startTime = System.currentTimeMillis();
            try {
                evidenceProcessor.resolve(evidenceSource);
                long endTime = System.currentTimeMillis();

                display("Finished - took " + (endTime - startTime) + " milliseconds");
            } finally {
                evidenceProcessor.close();
                // In all mode the two processors are the same object, so this check keeps it from
                // being closed twice. In the other modes both are closed.
                if (evidenceProcessor != csvBatchProcessor) {
                    csvBatchProcessor.close();
                }
            }

            display("Outputted resolutions to " + outputFileName);
        } else {

            String defaultUserAgent = "Mozilla/5.0 (itouch; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A538a Safari/419.3";
            // Joins the words from the second one onwards, so an unquoted user agent with spaces
            // arrives whole.
            String userAgent = command.getJoinedArgs(2);
            if (userAgent != null) {
                // The joined text holds the options (--repeat=N) as well; they are no part of the user agent.
                userAgent = userAgent.replaceAll("(^|\\s)--\\S+", "").trim();
            }
            if (userAgent == null || userAgent.length() == 0) {
                userAgent = defaultUserAgent;
                display("No userAgent specified, defaulting to \"" + defaultUserAgent + "\"");
            }

            display("User agent = " + userAgent);
            // Quotes are removed after the display above, so the echoed text still shows any
            // quotes that were typed.
            userAgent = StringUtils.removeQuotes(userAgent);
            Evidence evidence = new EvidenceBuilder().with(userAgent).build();
            double deltaInMilliseconds = 0;
            ContextMap<Aspect> contextMap = null;
            // Only the last pass's timing survives, so with a warm-up pass the reported figure
            // excludes the first batch.
            for (int j = 0; j < warmUpLoops + 1; j++) {
                long start = System.nanoTime();
                for (int i = 0; i < repeat; i++) {
                    contextMap = contextEngine.resolve(evidence);
                }
                long delta = System.nanoTime() - start;
                // The float literal makes the divisor a float, so a large repeat does not overflow
                // int. For example, repeat 1 with 2,500,000 ns gives 2.5 ms.
                deltaInMilliseconds = delta / (repeat * 1000000f);
            }

            // Context map IDs in the report are expanded with their file names before display. The
            // timing goes to the log, not to the display.
            display("\n" + enhancedContextMapIds(new EntityPlainTextReport(contextMap).toReportAsString()));
            LOG.info(String.format("(resolved in %6.2f ms)", deltaInMilliseconds));
        }
    }

    /**
     * Writes per-resolution timings through a CSV outputter rather than through the CSV evidence
     * processor created by the caller.
     */
    private BatchEvidenceProcessor getPerformanceProcessor(Command command, String outputFileName)
            throws IOException {
        CsvBatchPerformanceResultsOutputter outputter = new CsvBatchPerformanceResultsOutputter()
                .withOutputFileName(outputFileName);

        if (command.has("properties")) {
            outputter.withPropertyNames(command.get("properties").split(","));
        }

        PerformanceMeasuringBatchEvidenceProcessor performanceMeasuringBatchEvidenceProcessor = new PerformanceMeasuringBatchEvidenceProcessor(
                new ContextMapFileNameHelper(repository)).withEngine(contextEngine).withOutputter(
                outputter);

        // The same topResolutionsCount option feeds a long user-agent limit here but an int
        // top-resolutions setting in the accuracy report.
        if (command.has("topResolutionsCount")) {
            performanceMeasuringBatchEvidenceProcessor.withMaxUserAgentsResolutions(Long.parseLong(command
                    .get("topResolutionsCount")));
        }

        if (command.has("maxBucketResolutionCount")) {
            performanceMeasuringBatchEvidenceProcessor.withMaxBucketResolutions(Long.parseLong(command
                    .get("maxBucketResolutionCount")));
        }

        if (command.has("maxEventResolutionCount")) {
            performanceMeasuringBatchEvidenceProcessor.withMaxEventResolutions(Long.parseLong(command
                    .get("maxEventResolutionCount")));
        }

        // Only "true", in any case, selects resolution 0. Any other value, such as "no", selects
        // 1.
        String useFastestResolution = command.get("useFastestResolution", "true");

        if ("true".equalsIgnoreCase(useFastestResolution)) {
            performanceMeasuringBatchEvidenceProcessor.withResolutionSelection(0);
        } else {
            performanceMeasuringBatchEvidenceProcessor.withResolutionSelection(1);
        }

        // The raw option text is echoed, not the selection number.
        display("Performance report with, useFastestResolution=" + useFastestResolution);

        return performanceMeasuringBatchEvidenceProcessor;
    }

    /**
     * The important-evidence processor resolves through the engine and hands its results to the
     * CSV processor as its post-processor.
     */
    private BatchEvidenceProcessor getUserAgentAccuracyProcessor(Command command,
            CsvBatchEvidenceProcessor csvBatchProcessor) {

        ImportantBatchEvidenceProcessor importantBatchEvidenceProcessor = new ImportantBatchEvidenceProcessor()
                .withEngine(contextEngine).withPostProcessor(csvBatchProcessor);

        if (command.has("topResolutionsCount")) {
            importantBatchEvidenceProcessor.withTopResolutions(Integer.parseInt(command
                    .get("topResolutionsCount")));
        }

        if (command.has("acceptableTrust")) {
            importantBatchEvidenceProcessor.withAcceptableTrust(Integer.parseInt(command
                    .get("acceptableTrust")));
        }

        // The getters show the effective values, including the processor's own defaults when the
        // options are absent.
        display("Important evidence report with "
                + importantBatchEvidenceProcessor.getTopResolutionsCount()
                + " top resolutions and "
                + importantBatchEvidenceProcessor.getAcceptableTrust()
                + " acceptable trust");

        return importantBatchEvidenceProcessor;
    }

    /**
     * Builds the engine only when the active side is dirty or none exists yet. Resolver order: the
     * user agent resolver if enabled, then the repository resolver if enabled, and always the
     * expression resolver last.
     */
    private void initialiseContextEngine(boolean strict) throws ContextRepositoryException,
            ResolverException, VocabularyException {

        if (contextEngineDirty || contextEngine == null) {
            /*
             * create resolver in case the repository has been reloaded or a new
             * one has been initialized
             */
            if (repositoryResolverEnabled) {
                // Taken from the active context's beans on every rebuild, so a reloaded or newly
                // initialised repository gets its resolver here.
                contextRepositoryResolver = springBeans.getContextRepositoryResolver();
            }
            /*
             * collect the enabled resolvers
             */
            List<ContextResolver> resolvers = new ArrayList<ContextResolver>();
            if (useUserAgentResolverEnabled) {
                UserAgentResolver userAgentResolver = new UserAgentResolver();
                try {
                    userAgentResolver.setUaParser(new Parser());
                } catch (IOException e) {
                    // The checked IOException from building the parser is wrapped in the unchecked
                    // CliException, which this method's throws clause does not declare.
                    throw new CliException("Cannot create UA Parser", e);
                }
                resolvers.add(userAgentResolver);
            }
            if (repositoryResolverEnabled) {
                resolvers.add(contextRepositoryResolver);
            }
            resolvers.add(springBeans.getExpressionResolver());
            // The array is sized from the list, so toArray fills it in place in the same order.
            ContextResolver[] resolversArray = new ContextResolver[resolvers.size()];
            resolvers.toArray(resolversArray);
            contextEngine = new SimpleContextEngine(repository.getVocabulary(), resolversArray);
            contextEngineDirty = false;
            // The one engine now serves this repository, so the other one needs a new engine.
            if (transientRepositoryInUse) {
                persistentContextRepositoryDirty = true;
            } else {
                transientContextRepositoryDirty = true;
            }
        }
        // This check runs even when no rebuild happened, so every strict resolve fails while the
        // resolver is missing. Startup passes false to avoid failing there.
        if (strict && repositoryResolverEnabled && contextRepositoryResolver == null) {
            throw new IllegalStateException("Repository does not have a root bucket");
        }
    }

    public void displayContextRepositoryStatistics(Command command) throws ContextRepositoryException {
        display("\n"
                + new ContextRepositoryStatisticsPlainTextReporter(repository.getStatistics())
                        .toReportAsString());
    }

    /**
     * Statistics followed by the repository definition report.
     */
    public void displayContextRepositoryConfiguration(Command command) throws ContextRepositoryException {
        display("\n"
                + new ContextRepositoryStatisticsPlainTextReporter(repository.getStatistics())
                        .toReportAsString());
        display("\n" + new ContextRepositoryDefinitionPlainTextReport(repository).toReportAsString());
    }

    /**
     * Same as the configuration output, but the definition report also includes context map rules.
     */
    public void displayContextRepositoryRulesConfiguration(Command command)
            throws ContextRepositoryException {
        display("\n"
                + new ContextRepositoryStatisticsPlainTextReporter(repository.getStatistics())
                        .toReportAsString());
        display("\n"
                + new ContextRepositoryDefinitionPlainTextReport(repository).withContextMapRules()
                        .toReportAsString());
    }

    /**
     * Prints the same two reports as displayContextRepositoryConfiguration.
     */
    public void displayContextRepositoryBucketsConfiguration(Command command)
            throws ContextRepositoryException {
        display("\n"
                + new ContextRepositoryStatisticsPlainTextReporter(repository.getStatistics())
                        .toReportAsString());
        display("\n" + new ContextRepositoryDefinitionPlainTextReport(repository).toReportAsString());
    }

    public void displayAudit(Command command) throws ContextRepositoryException {
        // The DAO is used inside a repository session, and it comes from the active application
        // context.
        repository.withSession(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String lastBaseUri = null;
                for (Audit audit : springBeans.getApplicationContext().getBean(AuditDao.class).list()) {
                    // A base URI header is printed whenever it differs from the previous entry's.
                    // Non-adjacent entries with the same base URI each get their own header.
                    if (lastBaseUri == null || !lastBaseUri.equals(audit.getBaseUri())) {
                        display(String.format(AUDIT_LABEL_FORMAT, "Base URI = ", audit.getBaseUri()), false);
                    }
                    display(
                            String.format(AUDIT_FORMAT,
                                    audit.getId(),
                                    audit.getDate(),
                                    audit.getBuildId(),
                                    audit.getRepositoryReleaseId(),
                                    audit.getMonth(),
                                    audit.getUpdateFrom(),
                                    (audit.getCheckSum() == null ? "-" : audit.getCheckSum().substring(0,
                                            AUDIT_CHECKSUM_CHARACTERS_TO_DISPLAY) + ".."),
                                    audit.getAction(),
                                    (audit.getRelativeUri() == null ? audit.getArgument() : audit
                                            .getRelativeUri())), false);
                    lastBaseUri = audit.getBaseUri();
                }
                return null;
            }
        });
    }

    public void displayContextRepositoryDevices(Command command) throws IOException,
            ContextRepositoryException {

        // Within one session, gathers every aspect name across all context maps into a map of
        // sorted sets, so duplicate names collapse and print in order.
        Map<String, SortedSet<String>> aspectNameSets = repository
                .withSession(new Callable<Map<String, SortedSet<String>>>() {
                    @Override
                    public Map<String, SortedSet<String>> call() {
                        Map<String, SortedSet<String>> aspectNameSets = new HashMap<String, SortedSet<String>>();

                        for (PersistableContextMap contextMap : repository.getContextMaps()) {
                            for (String aspectName : contextMap.keySet()) {
                                SortedSet<String> aspectNames = aspectNameSets.get(aspectName);
                                if (aspectNames == null) {
                                    aspectNames = new TreeSet<String>();
                                    aspectNameSets.put(aspectName, aspectNames);
                                }
                                aspectNames.add(new AspectWrapper(contextMap.get(aspectName)).getName());
                            }
                        }

                        return aspectNameSets;
                    }
                });

        String aspectMapNamesFile = "aspect-map-names.txt";

        // The file is relative to the working directory and is overwritten on each run.
        FileWriter fileWriter = new FileWriter(new File(aspectMapNamesFile));
        BufferedWriter writer = new BufferedWriter(fileWriter);

        try {
            // Aspect keys come from a HashMap, so their order is unspecified, while the names
            // under each key are sorted.
            for (Map.Entry<String, SortedSet<String>> aspectNamesEntry : aspectNameSets.entrySet()) {
                SortedSet<String> aspectMapNames = aspectNamesEntry.getValue();
                for (String aspectMapName : aspectMapNames) {
                    fileWriter.write(aspectNamesEntry.getKey() + ":" + aspectMapName + "\n");
                }
            }

            fileWriter.write("# Summary\n");
            // getOrDefault gives a count of 0 when the repository holds no maps with that aspect.
            fileWriter.write("# of devices : " + aspectNameSets.getOrDefault("device", new TreeSet<String>()).size() + "\n");
            fileWriter.write("# of browsers : " + aspectNameSets.getOrDefault("browser", new TreeSet<String>()).size() + "\n");
            fileWriter.write("# of operating systems : " + aspectNameSets.getOrDefault("os", new TreeSet<String>()).size() + "\n");
        } finally {
            // Closing the buffered writer also closes fileWriter. The second close then has
            // nothing left to do.
            writer.close();
            fileWriter.close();
        }

        display("Aspect names written to " + aspectMapNamesFile);
    }

    /**
     * Only the resolver is marked dirty, not the engine. The next resolve flushes the existing
     * resolver and keeps the current engine.
     */
    public void clearRepository(Command command) throws ContextRepositoryException {
        repository.clear();
        repositoryLoader.reset();
        contextRepositoryResolverDirty = true;
    }

    /**
     * Flushes once per batch of loads or clears. The flag is cleared only after flush returns, so
     * a failing flush is retried next time.
     */
    public void flushContextRepositoryResolverIfDirty() throws ContextRepositoryException {
        if (contextRepositoryResolverDirty) {
            contextRepositoryResolver.flush();
            contextRepositoryResolverDirty = false;
        }
    }

    /**
     * Options importId and compositeId take precedence over the positional ID. Report detail can
     * be reduced with without-rules=true, without-children=true or a rule-filter.
     */
    public void showEntity(final Command command) throws ContextRepositoryException {
        String type = command.get(2);
        if (SHORT_ENTITY_NAME_MAP.containsKey(type)) {
            type = SHORT_ENTITY_NAME_MAP.get(type);
        }
        @SuppressWarnings({
                "unchecked", "rawtypes"
        })
        final GenericHibernateContextRepositoryDao dao = (GenericHibernateContextRepositoryDao) persistentApplicationContext
                .getBean(type + "Dao");

        final boolean idArgumentAsUid;
        final Serializable id;
        if (command.has(3)) {
            final String idArgument = command.get(3);
            // A 32-character argument is treated as an import or composite ID and is never parsed
            // as a number.
            if (idArgument.length() == 32) {
                idArgumentAsUid = true;
                id = idArgument;
            } else {
                idArgumentAsUid = false;
                // Only an Integer ID type is parsed, so "42" becomes 42 there. Any other ID type
                // keeps the text as given.
                if ("Integer".equals(dao.getIdType().getSimpleName())) {
                    id = Integer.parseInt(idArgument);
                } else {
                    id = idArgument;
                }
            }

            LOG.info("Showing " + type + " with ID " + id);
        } else {
            idArgumentAsUid = false;
            id = null;
        }

        persistentContextRepository.withSession(new Callable<Void>() {

            @Override
            public Void call() {
                Object entity = null;
                // A DAO lacking the requested lookup interface falls through to the next branch.
                // An explicit option it cannot handle then ends in the positional ID path or the
                // error.
                if (dao instanceof FindableByImportId && command.has("importId")) {
                    entity = ((FindableByImportId) dao).findByImportId(command.get("importId"));
                } else if (dao instanceof FindableByCompositeId && command.has("compositeId")) {
                    entity = ((FindableByCompositeId) dao).findByCompositeId(command.get("compositeId"));
                } else if (id == null) {
                    throw new IllegalArgumentException(
                            "neither id, importId nor compositeId were provided");
                } else if (idArgumentAsUid) {
                    // The import ID is tried first. A composite ID lookup runs only when no entity
                    // was found and the DAO supports it.
                    if (dao instanceof FindableByImportId) {
                        entity = ((FindableByImportId) dao).findByImportId((String) id);
                    }
                    if (dao instanceof FindableByCompositeId && entity == null) {
                        entity = ((FindableByCompositeId) dao).findByCompositeId((String) id);
                    }
                    if (entity == null) {
                        throw new IllegalArgumentException("Cannot find entity by import ID or composite ID "
                                + id);
                    }
                } else {
                    entity = dao.get(id);
                }
                EntityPlainTextReport report = new EntityPlainTextReport(entity)
                        .withContextKnowledgeIdGenerator(repository.getContextKnowledgeIdGenerator())
                        .withContextMapRules(!"true".equals(command.get("without-rules")))
                        .withChildren(!"true".equals(command.get("without-children")));
                if (command.has("rule-filter")) {
                    report.setRuleFilter(command.get("rule-filter"));
                }
                display(report.toReportAsString());
                return null;
            }
        });
    }

    /**
     * With no action given it displays the Hibernate report. The actions act on the persistent
     * repository's session factory.
     */
    public void manageHibernate(final Command command) throws ContextRepositoryException {
        String action = command.get(2, "display");
        SessionFactory sessionFactory = persistentApplicationContext
                .getBean(SessionFactory.class);
        if ("display".equals(action)) {

            display("\n" + new HibernatePlainTextReport(sessionFactory).toReportAsString());
            display("\nHibernate actions : display, evict, reset, test\n");

        } else if ("reset".equals(action)) {

            display("Clearing Hibernate statistics\n");

            // Resets the session factory's statistics counters only; cached data is left in place.
            sessionFactory.getStatistics().clear();

        } else if ("evict".equals(action)) {

            display("Clearing Hibernate Cache\n");

            clearHibernateCache();

        } else if ("test".equals(action)) {

            @SuppressWarnings({
                    "rawtypes", "unchecked"
            })
            final HibernateAspectDefinitionDao aspectDefinitionDao = persistentApplicationContext
                    .getBean(HibernateAspectDefinitionDao.class);
            @SuppressWarnings({
                    "rawtypes", "unchecked"
            })
            final HibernateEvidenceMatcherDao evidenceMatcherDao = persistentApplicationContext
                    .getBean(HibernateEvidenceMatcherDao.class);
            // Each entity is listed and then fetched again by ID inside one session. The output is
            // logged at debug level, and afterwards the report is displayed again.
            persistentContextRepository.withSession(new Callable<Void>() {
                @SuppressWarnings("unchecked")
                @Override
                public Void call() {
                    for (Object entity : aspectDefinitionDao.list()) {
                        PersistableAspectDefinition aspectDefinition = (PersistableAspectDefinition) entity;
                        LOG.debug("Aspect definition : {}", aspectDefinition);
                        LOG.debug(
                                "Aspect definition (from get) : {}",
                                (Object) aspectDefinitionDao.get(aspectDefinition.getId()));
                    }
                    for (Object entity : evidenceMatcherDao.list()) {
                        EvidenceMatcher evidenceMatcher = (EvidenceMatcher) entity;
                        LOG.debug("Evidence Matcher : {}", evidenceMatcher);
                        LOG.debug(
                                "Evidence Matcher (from get) : {}",
                                (Object) evidenceMatcherDao.get(evidenceMatcher.getId()));
                    }
                    return null;
                }
            });

            display("\n" + new HibernatePlainTextReport(sessionFactory).toReportAsString());

        } else {
            display("\nAction " + action + " not recognised");
        }
    }

    @Override
    public boolean quit(Command command) {
        display(toBoldString("Shutting down device database ... "), false);
        try {
            repository.destroy();
        } catch (ContextRepositoryException e) {
            LOG.error("Cannot shutdown device database", e);
        }
        return super.quit(command);
    }

    public void optimiseDatabaseSize(Command command) {
        display("Optimising database size ... ");
        try {
            // Only a persistent repository has a database to optimise. An SQLException is logged,
            // not rethrown.
            if (repository instanceof PersistentContextRepository) {
                ((PersistentContextRepository) repository).optimiseDatabaseSize();
            } else {
                display("Current repository is a transient repository, it cannot have it'd database size optimised");
            }
        } catch (SQLException e) {
            LOG.error("Cannot optimize database", e);
        }
    }

    public void compressDatabase(Command command) {

        try {
            String commandText;
            if (command.has(2)) {
                if ("off".equals(command.get(2))) {
                    commandText = "SET FILES SCRIPT FORMAT TEXT;";
                } else {
                    commandText = "SET FILES SCRIPT FORMAT COMPRESSED;";
                }
            } else {
                commandText = "SET FILES SCRIPT FORMAT COMPRESSED;";
            }
            // The chosen statement runs on the persistent repository's database. A transient
            // repository only gets the message.
            if (repository instanceof PersistentContextRepository) {
                ((PersistentContextRepository) repository).execute(commandText);
            } else {
                display("Current repository is a transient repository, it cannot have it's database compressed");
            }
        } catch (SQLException e) {
            LOG.error("Cannot compress device database", e);
        }
    }

    /**
     * Marks the engine dirty so the next resolve rebuilds it with or without the user agent
     * resolver.
     */
    public void toggleUserAgentResolver(Command command) {
        useUserAgentResolverEnabled = !useUserAgentResolverEnabled;
        display("User Agent Resolver enabled : " + useUserAgentResolverEnabled);
        contextEngineDirty = true;
    }

    /**
     * Marks the engine dirty so the next resolve rebuilds it with or without the repository
     * resolver, which also turns the strict null check on or off.
     */
    public void toggleRepositoryResolver(Command command) {
        repositoryResolverEnabled = !repositoryResolverEnabled;
        display("Repository Resolver enabled : " + repositoryResolverEnabled);
        contextEngineDirty = true;
    }

    /**
     * Always toggles the persistent repository's setting, even while the transient one is active.
     */
    public void toggleFlushOnSave(Command command) {
        persistentContextRepository.setFlushOnSave(!persistentContextRepository.getFlushOnSave());
        display("Persistent repository flush on save : " + persistentContextRepository.getFlushOnSave());
    }

    /**
     * Decomposes the second word of the command with the active repository's ID generator and
     * displays the result.
     */
    public void decomposeId(Command command) {
        display(repository.getContextKnowledgeIdGenerator().decompose(command.get(2)));
    }

    /**
     * Clears the repository cache first, then the Hibernate and Ehcache caches.
     */
    public void flushCache(Command command) {
        repository.flushCache();
        clearHibernateCache();
    }

    /**
     * Evicts every second-level cache region of the persistent session factory, then clears every
     * Ehcache manager registered in the JVM, which may include the transient side's caches.
     */
    private void clearHibernateCache() {
        SessionFactory sessionFactory = persistentApplicationContext
                .getBean(SessionFactory.class);
        sessionFactory.getCache().evictAllRegions();
        CacheManager.ALL_CACHE_MANAGERS.forEach(CacheManager::clearAll);
    }

    public void displayContextEngineConfiguration(Command command) {
        ContextConfiguration configuration = springBeans.getContextConfiguration();
        // Cache details are listed only when the cache.enabled setting is true. A missing cache
        // manager bean is reported and the display carries on.
        boolean isCacheEnabled = configuration.is("cache.enabled");
        display(String.format(NAME_VALUE_PAIR_FORMAT, "Cache enabled", isCacheEnabled), false);
        display(String.format(NAME_VALUE_PAIR_FORMAT, "Active profiles", StringUtils
                .join(Arrays.asList(applicationContext.getEnvironment().getActiveProfiles()))), false);
        if (isCacheEnabled) {
            try {
                org.springframework.cache.CacheManager cacheManager = springBeans.getCacheManager();
                display("Caches");
                for (String cacheName : cacheManager.getCacheNames()) {
                    Cache cache = cacheManager.getCache(cacheName);
                    Object nativeCache = cache.getNativeCache();
                    // Ehcache caches show their entry count; any other cache shows its native
                    // class.
                    if (nativeCache instanceof net.sf.ehcache.Cache) {
                        net.sf.ehcache.Cache ehCache = (net.sf.ehcache.Cache) nativeCache;
                        display(String.format(NAME_VALUE_PAIR_FORMAT, cacheName, ehCache.getStatistics()
                                .getSize()), false);
                    } else {
                        display(String.format(NAME_VALUE_PAIR_FORMAT, cacheName, nativeCache.getClass()),
                                false);
                    }
                }
            } catch (NoSuchBeanDefinitionException e) {
                LOG.trace("Cannot get cache manager", e);
                display("Cannot get cache manager : " + e.getMessage());
            }
        }
        try {
            Properties hibernateProperties = springBeans.getContextRepositoryHibernateProperties();
            display("Repository hibernate properties");
            for (Map.Entry<Object, Object> entry : hibernateProperties.entrySet()) {
                display(String.format(NAME_VALUE_PAIR_FORMAT, entry.getKey(), entry.getValue()), false);
            }
        } catch (NoSuchBeanDefinitionException e) {
            LOG.trace("Cannot get hibernate properties", e);
            // A missing Hibernate properties bean is shown as the repository being disabled.
            display("Repository disabled");
        }
    }

    /**
     * Delegates to the repository and sets neither dirty flag.
     */
    public void reassignBuckets(Command command) throws ContextRepositoryException {
        repository.reassignBuckets();
    }

    /**
     * Defaults: the output file name shown, distance 1, minimum length 3 and numbers excluded.
     * Boolean.valueOf accepts "true" in any case and treats anything else as false.
     */
    public void propertyValueSimilarityReport(Command command) throws ContextRepositoryException {

        String outputFileName = command.get("outputFileName", "property-value-similarity-report.txt");
        int acceptableDistance = command.get("distance", 1);
        int minimumLength = command.get("minimumLength", MINIMUM_PROPERTY_LENGTH);
        String includeNumbers = command.get("includeNumbers", "false");

        display(new PropertyValueSimilarityReport(repository).withReportFilename(outputFileName)
                .withAcceptableDistance(acceptableDistance)
                .withNumbers(Boolean.valueOf(includeNumbers).booleanValue())
                .withMinimumLength(minimumLength).toReportAsString());
    }

    /**
     * Repeatedly finds the first context map ID and replaces "context map {id}" with the ID and
     * its file name. String.replace rewrites every occurrence of that ID in one pass. The counter
     * bounds the loop, because when the match is not in exactly that form nothing is replaced and
     * the same ID would be found again.
     */
    private String enhancedContextMapIds(String eventDetailsToEnhance) {
        int i = 0;
        String contextMapId = getFirstMatchGroup(Constants.Context.CONTEXT_MAP_ID_MESSAGE_PATTERN,
                eventDetailsToEnhance);
        String enhancedEventDetails = eventDetailsToEnhance;
        while (contextMapId != null && i++ <= MAX_CONTEXT_MAP_ENHANCEMENTS) {
            String contextMapEntryFound = String.format("context map {%s}", contextMapId);
            String fileName = getFileName(contextMapId);
            String enhancedMapDetails = "context map ID=" + contextMapId + " (file='" + fileName + "')";
            enhancedEventDetails = enhancedEventDetails.replace(contextMapEntryFound, enhancedMapDetails);
            contextMapId = getFirstMatchGroup(Constants.Context.CONTEXT_MAP_ID_MESSAGE_PATTERN,
                    enhancedEventDetails);
        }
        return enhancedEventDetails;
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches. The pattern must define at
     * least one group.
     */
    private String getFirstMatchGroup(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Builds a new helper on the active repository for each lookup.
     */
    private String getFileName(String id) {
        return new ContextMapFileNameHelper(repository).getShortenedFileName(id);
    }

    /**
     * Unchecked, so it can leave initialiseContextEngine, whose throws clause does not name it,
     * and the repository initialisers do not catch it.
     */
    public static class CliException extends RuntimeException {
        public CliException(String message, Throwable e) {
            super(message, e);
        }
    }

}
