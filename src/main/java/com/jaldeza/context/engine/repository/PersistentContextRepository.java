/*
 * Stores context maps, aspects, aspect and property definitions, rule buckets, audits and a cached
 * rules repository in a relational database, using Hibernate DAOs plus a few raw JDBC calls. Most
 * work runs through withSession. It opens a Hibernate session and binds it to the session factory
 * through TransactionSynchronizationManager only when none is bound yet, runs the callable, then
 * commits or rolls back and closes via finalizeSession. Nested withSession calls therefore reuse
 * the outer session, and only the outermost call ends it. getRulesRepository prefers a fresh
 * cached transient repository and otherwise clones one, storing it in the cache unless configured
 * read-only. File-based HSQLDB databases get dedicated SQL in clear and destroy.
 */
package com.jaldeza.context.engine.repository;

import com.google.common.collect.Sets;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.common.jdbc.DataSourceWrapper;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;
import com.jaldeza.context.engine.repository.dao.AspectDao;
import com.jaldeza.context.engine.repository.dao.AspectDefinitionDao;
import com.jaldeza.context.engine.repository.dao.AuditDao;
import com.jaldeza.context.engine.repository.dao.CacheEntryDao;
import com.jaldeza.context.engine.repository.dao.CallableWithSession;
import com.jaldeza.context.engine.repository.dao.ContextMapDao;
import com.jaldeza.context.engine.repository.dao.ContextMapRuleBucketDao;
import com.jaldeza.context.engine.repository.dao.ContextMapRuleBucketRuleDao;
import com.jaldeza.context.engine.repository.dao.ContextMapRuleDao;
import com.jaldeza.context.engine.repository.dao.ContextMetaDataDao;
import com.jaldeza.context.engine.repository.dao.ContextPropertyDao;
import com.jaldeza.context.engine.repository.dao.ContextPropertyDefinitionDao;
import com.jaldeza.context.engine.repository.dao.CounterDao;
import com.jaldeza.context.engine.repository.dao.EvidenceFunctionDao;
import com.jaldeza.context.engine.repository.dao.EvidenceMatcherDao;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.CacheEntry;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucketRule;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;
import com.jaldeza.context.engine.repository.exception.CacheContextRepositoryStaleLogger;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.repository.reports.ContextRepositoryDefinitionPlainTextReport;
import com.jaldeza.context.engine.repository.reports.ContextRepositoryStatisticsPlainTextReporter;
import com.jaldeza.context.engine.vocabulary.DefaultMutableContextVocabulary;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.hibernate.FlushMode;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate4.SessionFactoryUtils;
import org.springframework.orm.hibernate4.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Context repository which uses a Hibernate/JDBC data source as storage engine
 */
public class PersistentContextRepository extends AbstractContextRepository implements ContextRepository {

    private static final Logger LOG = LoggerFactory.getLogger(PersistentContextRepository.class);

    private static final Set<String> CONTEXT_UPDATE_SERVICE_ENDPOINTS =
            Sets.newHashSet("check", "seed", "update");

    /** Aspect DAO */
    @Autowired
    private AspectDao aspectDao;

    /** Aspect definition DAO */
    @Autowired
    private AspectDefinitionDao aspectDefinitionDao;

    /** Audit DAO */
    @Autowired
    private AuditDao auditDao;

    /** Rules repository cache entry DAO */
    @Autowired
    private CacheEntryDao cacheEntryDao;

    /** Evidence statement rule DAO */
    @Autowired
    private ContextMapRuleDao contextMapRuleDao;

    /** Evidence statement rule bucket rule DAO */
    @Autowired
    private ContextMapRuleBucketRuleDao contextMapRuleBucketRuleDao;

    /** Evidence statement rule bucket DAO */
    @Autowired
    private ContextMapRuleBucketDao contextMapRuleBucketDao;

    /** Context map DAO */
    @Autowired
    private ContextMapDao contextMapDao;

    /** Context map metadata record DAO */
    @Autowired
    private ContextMetaDataDao contextMetaDataDao;

    /** Context property DAO */
    @Autowired
    private ContextPropertyDao contextPropertyDao;

    /** Context property definition DAO */
    @Autowired
    private ContextPropertyDefinitionDao contextPropertyDefinitionDao;

    /** Counter DAO */
    @Autowired
    private CounterDao counterDao;

    /** Condition definition DAO */
    @Autowired
    private EvidenceFunctionDao evidenceFunctionDao;

    /** Condition matcher DAO */
    @Autowired
    private EvidenceMatcherDao evidenceMatcherDao;

    /** Context repository statistics */
    private PersistentContextRepositoryStatistics statistics;

    /** Hibernate session factory */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Used directly for plain JDBC work outside Hibernate: the database URL in getUri, statements
     * in execute, and table metadata in isInitialized.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Queried in getRulesRepository for the "repository.readOnly" key, which decides whether a
     * freshly built rules repository is written to the cache.
     */
    @Autowired
    private ContextConfiguration contextConfiguration;

    /** Flush on save */
    private boolean flushOnSave = false;

    /** Are repository rules precompiled */
    private boolean repositoryRulesPrecompiled = false;

    /** Repository destroyed */
    private boolean destroyed = false;

    /** Repository is read only */
    @Value("${repository.readOnly:false}")
    private boolean readOnly = false;

    /**
     * Default constructor
     */
    public PersistentContextRepository() {
        // One statistics object is created per repository and given this instance; getStatistics
        // returns it and hasContextMaps reads its context count.
        statistics = new PersistentContextRepositoryStatistics(this);
    }

    @Override
    public ContextVocabulary getVocabulary() throws VocabularyException {
        // Builds a new vocabulary on every call from all stored property definitions. A
        // ContextRepositoryException from the session handling is rethrown as a
        // VocabularyException so callers deal with one exception type.
        try {
            return withSession(new Callable<ContextVocabulary>() {
                @Override
                public ContextVocabulary call() throws VocabularyException {
                    MutableContextVocabulary contextVocabulary = new DefaultMutableContextVocabulary("repository");
                    List<PersistableContextPropertyDefinition> propertyDefinitionList =
                            contextPropertyDefinitionDao.findAll();
                    for (PersistableContextPropertyDefinition propertyDefinition : propertyDefinitionList) {
                        contextVocabulary.put(propertyDefinition);
                    }
                    return contextVocabulary;
                }
            });
        } catch (ContextRepositoryException e) {
            throw new VocabularyException("Cannot get vocabulary from persistent context repository.", e);
        }
    }

    /**
     * Dumps statistics, saves a load audit entry and resolves the parents of aspects after a load
     *
     */
    @Override
    public void afterLoadComplete(ContextKnowledgeLoadConfiguration contextKnowledgeLoadConfiguration) {
        // Statistics are logged before parent resolution and again at the end, so the two dumps
        // can be compared.
        dumpStatistics();

        // The audit description is the load URI when one is set; otherwise it falls back to the
        // loaded content itself.
        auditDao.save(new Audit(
                        "load",
                        contextKnowledgeLoadConfiguration.getUriAsString() != null
                                ? contextKnowledgeLoadConfiguration.getUriAsString()
                                : contextKnowledgeLoadConfiguration.getContent(),
                        contextKnowledgeLoadConfiguration
                ));
        LOG.debug("Audit not saved for {}", contextKnowledgeLoadConfiguration);
        contextKnowledgeLoadConfiguration.getBuildId();

        // Resolve parents of aspects which have a parent reference but no parent set yet
        List<HierarchicalAspect> aspects =
                aspectDao.findWhereParentImportIdOrCompositeIdNotNullAndParentNull();
        // Only aspects that carry a parent reference but have no parent object yet are returned,
        // so aspects resolved by an earlier load are not processed again.
        LOG.debug("... post-processing {} aspects", aspects.size());
        for (HierarchicalAspect aspect : aspects) {
            HierarchicalAspect parent = null;
            // The import ID takes precedence. If an aspect has both references and the import ID
            // lookup finds nothing, the composite ID is not tried and the aspect stays without a
            // parent.
            if (aspect.getParentImportId() != null) {
                parent = aspectDao.findByImportId(aspect.getParentImportId());
            } else if (aspect.getParentCompositeId() != null) {
                parent = aspectDao.findByCompositeId(aspect.getParentCompositeId());
            }
            if (parent != null) {
                LOG.trace("Setting parent for aspect {} to {}", aspect, parent);
                // Check that we don't set a parent to itself
                if (aspect.equals(parent)) {
                    // A self-reference aborts the whole post-processing with an exception, so any
                    // aspects later in the list are left unresolved.
                    throw new IllegalStateException("Aspect cannot be parent of itself");
                }
                aspect.setParent(parent);
            } else {
                // An unresolved aspect keeps a null parent and will be returned by the same query
                // on the next load, which retries the lookup.
                LOG.trace("Cannot find parent aspect with importId {} or compositeId {}",
                        aspect.getParentImportId(),
                        aspect.getParentCompositeId());
            }
        }

        dumpStatistics();
    }

    /**
     * @see com.jaldeza.context.engine.repository.ContextRepository#clear()
     */
    @Override
    public void clear() throws ContextRepositoryException {
        // Runs inside one session and transaction; the caches are flushed only after the session
        // has been finalized.
        withSession(new Callable<Void>() {

            @Override
            public Void call() {
                // A file-based HSQLDB is emptied with a single statement; NO CHECK lets it
                // truncate tables without checking foreign keys.
                if (isHsqldb()) {
                    LOG.info("Truncating repository");
                    sessionFactory.getCurrentSession()
                            .createSQLQuery("TRUNCATE SCHEMA PUBLIC AND COMMIT NO CHECK")
                            .executeUpdate();
                } else {
                    LOG.debug("Truncating entities");
                    // On other databases the tables are truncated one by one, so the order
                    // matters: rows that reference other tables go before the tables they
                    // reference.
                    counterDao.truncate();
                    auditDao.truncate();
                    cacheEntryDao.truncate();
                    contextPropertyDao.truncate();
                    contextPropertyDefinitionDao.truncate();
                    // These named join tables are emptied before the aspect and context map tables
                    // whose rows they link.
                    aspectDao.truncate("CONTEXT_ASPECT");
                    contextMapDao.truncate("CONTEXT_MAP_CONTEXT_ASPECT");
                    aspectDao.truncate();
                    contextMapRuleBucketRuleDao.truncate();
                    contextMapRuleDao.truncate();
                    contextMapDao.truncate();
                    evidenceFunctionDao.truncate();
                    evidenceMatcherDao.truncate();
                    // Each bucket's trusts are cleared and saved, and the change is flushed, so
                    // that the rows linking to buckets are gone before the bucket table is
                    // truncated.
                    for (ContextMapRuleBucket bucket : contextMapRuleBucketDao.list()) {
                        bucket.clearTrusts();
                        contextMapRuleBucketDao.save(bucket);
                    }
                    contextMapRuleBucketDao.flush();
                    contextMapRuleBucketDao.truncate();
                    // Aspect definitions are cleared and flushed the same way before their table
                    // is truncated, which removes their associated rows first.
                    for (PersistableAspectDefinition definition : aspectDefinitionDao.list()) {
                        definition.clear();
                        aspectDefinitionDao.save(definition);
                    }
                    aspectDefinitionDao.flush();
                    aspectDefinitionDao.truncate();
                    contextMetaDataDao.truncate("GenericContextMetaData_map");
                    contextMetaDataDao.truncate("context_metadata");
                    // The flush writes pending changes and the clear then detaches every entity
                    // still held by the session, so no stale object survives into later work.
                    contextMapDao.flush();
                    contextMapDao.clear();
                }
                return null;
            }
        });
        // Clearing both the aspect DAO cache and the repository caches stops cached lookups from
        // returning rows that were just deleted.
        aspectDao.flushCache();
        flushCache();
    }

    /**
     * Destroys the context repository storage.
     *
     * @throws com.jaldeza.context.engine.repository.exception.ContextRepositoryException
     *          if the repository could not be destroyed
     */
    @Override
    @PreDestroy
    public void destroy() throws ContextRepositoryException {
        try {
            // The container-managed shutdown always asks for compaction. SQLException is wrapped
            // so the signature matches ContextRepository.
            destroy(true);
        } catch (SQLException e) {
            throw new ContextRepositoryException("Cannot destroy " + PersistentContextRepository.class.getName(), e);
        }
    }

    /**
     * Shuts the context repository down, only once.  HSQLDB file databases are shut down by SQL.
     *
     * @param compact whether to compact an HSQLDB database on shutdown
     * @throws SQLException if the shutdown fails
     */
    public void destroy(boolean compact) throws SQLException {
        // The flag makes destroy idempotent: a second call only logs a warning and sends no SQL.
        if (destroyed) {
            LOG.warn("Context repository has already been destroyed, please only destroy once.");
            return;
        }
        if (isHsqldb()) {
            LOG.info("Shutting HSQLDB context repository down : {}", getUri());
            // Builds either "SHUTDOWN" or "SHUTDOWN COMPACT" and sends it through execute on a new
            // JDBC connection.
            execute("SHUTDOWN" + (compact ? " COMPACT" : ""));
        } else {
            LOG.debug("Shutting context repository down");
        }
        // For databases other than file-based HSQLDB, nothing is shut down; the repository is only
        // marked as destroyed.
        destroyed = true;
    }

    private boolean isHsqldb() {
        // Only a "jdbc:hsqldb:file" URL matches. An in-memory HSQLDB URL, any other database, and
        // the "unknown" fallback from getUri all count as non-HSQLDB.
        return getUri().startsWith("jdbc:hsqldb:file");
    }

    /**
     * @param sql the SQL to execute
     * @throws java.sql.SQLException if this statement cannot be executed
     */
    public boolean execute(final String sql) throws SQLException {
        // Takes its own connection from the data source, independent of any bound Hibernate
        // session. The result is the JDBC execute flag, which is true when the first result is a
        // result set.
        final Connection connection = this.dataSource.getConnection();
        CallableStatement callableStatement = null;
        try {
            callableStatement = connection.prepareCall(sql);
            return callableStatement.execute();
        } finally {
            // If prepareCall throws, the statement is still null, so only the connection is
            // closed; the connection is closed on every path.
            if (callableStatement != null) {
                callableStatement.close();
            }
            connection.close();
        }
    }

    /**
     * Closes the session and finishes the transaction
     *
     * @param rollback whether to rollback the current transaction
     */
    public void finalizeSession(boolean rollback) {
        // Only a session bound by initializeSession is finalized. Unbinding it first lets the next
        // withSession open a new session.
        if (TransactionSynchronizationManager.hasResource(sessionFactory)) {
            LOG.debug("Finalizing context repository transaction : rollback = {}", rollback);
            SessionHolder sessionHolder =
                    (SessionHolder) TransactionSynchronizationManager.unbindResource(sessionFactory);
            Session hibernateSession = sessionHolder.getSession();
            try {
                // Sessions opened without a transaction have no active transaction, so they are
                // only closed and never committed or rolled back.
                if (hibernateSession.getTransaction().isActive()) {
                    if (rollback) {
                        hibernateSession.getTransaction().rollback();
                    } else {
                        hibernateSession.getTransaction().commit();
                    }
                }
            } finally {
                // Closes the session through Spring's helper first, then closes it directly if it
                // still reports being open.
                SessionFactoryUtils.closeSession(sessionHolder.getSession());
                if (hibernateSession.isOpen()) {
                    hibernateSession.close();
                }
            }
        } else {
            LOG.debug("Finalising context repository interaction, however no session bound");
        }
    }

    @Override
    public PersistableAspectDefinition findAspectDefinition(String aspectName) {
        return aspectDefinitionDao.findByName(aspectName);
    }

    /**
     * @see com.jaldeza.context.engine.repository.ContextRepository#findBucket(com.jaldeza.context.engine.repository.domain.ContextMapRule)
     */
    @Override
    public ContextMapRuleBucket findBucket(ContextMapRule rule) {
        ContextMapRuleBucket rootBucket = getRootBucket();
        // A repository with no root bucket, such as one not yet initialized or just cleared,
        // yields null instead of failing.
        if (rootBucket == null) {
            return null;
        }
        LOG.debug("Finding bucket for {} in root bucket", rule);
        // A signature is derived from the rule and matched by descending from the root bucket, so
        // the result depends on how buckets are nested under the root.
        return rootBucket.findBucket(new ContextMapRuleSignature(rule));
    }

    /**
     * @see com.jaldeza.context.engine.repository.ContextRepository#findBucketByName(String)
     */
    @Override
    public ContextMapRuleBucket findBucketByName(String bucketName) {
        // Uses the same bucket DAO as the contextMapRuleBucketDao field.
        return getContextMapRuleBucketDao().findBucketByName(bucketName);
    }

    @Override
    public HierarchicalAspect findAspectByCompositeId(String compositeId) {
        return aspectDao.findByCompositeId(compositeId);
    }

    @Override
    public HierarchicalAspect findAspectByImportId(String importId) {
        return aspectDao.findByImportId(importId);
    }

    @Override
    public PersistableContextMap findByCompositeId(String compositeId) {
        return contextMapDao.findByCompositeId(compositeId);
    }

    @Override
    public PersistableContextMap findByImportId(String importId) {
        return contextMapDao.findByImportId(importId);
    }

    @Override
    public PersistableContextMap findContextMapById(int id) {
        return contextMapDao.get(id);
    }

    @Override
    public PersistableContextPropertyDefinition findPropertyDefinition(String aspectName, String localPropertyName) {
        return contextPropertyDefinitionDao.findByAspectAndName(aspectName, localPropertyName);
    }

    @Override
    public boolean isReadOnly() {
        // Comes from the repository.readOnly property and defaults to false. getRulesRepository
        // reads its own configuration key instead of this field.
        return readOnly;
    }

    /**
     * @see com.jaldeza.context.engine.repository.ContextRepository#getUri()
     */
    @Override
    public String getUri() {
        try {
            // The URL is read through a new wrapper on every call. On SQLException it logs and
            // returns "unknown", which isHsqldb treats as non-HSQLDB.
            return new DataSourceWrapper(dataSource).getDatabaseUrl();
        } catch (SQLException e) {
            LOG.error("Cannot get context repository URI", e);
            return "unknown";
        }
    }

    /**
     * @return the rules repository
     */
    @Override
    public ContextRepository getRulesRepository() throws ContextRepositoryException {
        // First pass: look for a cached transient repository marked as fresh. A corrupt cache
        // entry (IOException) is logged and treated as missing, which leads to a rebuild.
        ContextRepository rulesRepository = withSession(new Callable<ContextRepository>() {
            @Override
            public ContextRepository call() {
                ContextRepository rulesRepository = null;
                try {
                    rulesRepository = cacheEntryDao.findLatestFreshByClass(TransientContextRepository.class);
                } catch (IOException e) {
                    LOG.error("Cached context repository rules are corrupt, cache will be recreated", e);
                }
                return rulesRepository;
            }
        });

        if (rulesRepository == null) {
            // Second pass, only on a cache miss: clone the persistent rules into a new transient
            // repository inside a new transactional session.
            rulesRepository = withSession(new Callable<ContextRepository>() {
                @Override
                public ContextRepository call() throws ContextRepositoryException {
                    ContextRepository rulesRepository = createRulesRepository();
                    try {
                        // When read-only, nothing is written. The latest cache entry, fresh or
                        // not, is fetched only so that a missing or stale cache can be reported.
                        if (contextConfiguration.is("repository.readOnly")) {
                            // This nested call reuses the enclosing session, because
                            // initializeSession returns null while a session is already bound.
                            CacheEntry cacheEntry = withSession(new Callable<CacheEntry>() {
                                @Override
                                public CacheEntry call() {
                                    return cacheEntryDao.findLatestByClass(TransientContextRepository.class);
                                }
                            });
                            if (cacheEntry == null) {
                                LOG.error("Context repository rules have not been pre-initialised in context " +
                                        "repository, spin up will be slightly slower.  Please re-initialise your " +
                                        "repository.");
                            } else {
                                new CacheContextRepositoryStaleLogger()
                                        .logErrorUsingLatestAuditFrom(PersistentContextRepository.this, cacheEntry, auditDao);
                            }
                        } else {
                            LOG.info("Pre-compiling rules and storing in repository");
                            // When writable, the clone is stored so that the next call can take
                            // the fast path. A storage failure only logs a warning and the clone
                            // is still returned.
                            cacheEntryDao.storeInCache(rulesRepository);
                        }
                    } catch (IOException e) {
                        LOG.warn("Cannot store rules repository in persistent cache", e);
                    }
                    return rulesRepository;
                }
            });
        } else {
            // The flag is set only on a fresh cache hit. A rebuild leaves it unchanged, so it
            // stays false until some call finds a fresh entry.
            repositoryRulesPrecompiled = true;
        }

        return rulesRepository;
    }

    @Override
    public Audit findLatestAudit() {
        return auditDao.findLatest();
    }

    @Override
    public Audit findLatestAuditByRelativeUri(String relativeUri) {
        return auditDao.findLatestByRelativeUri(relativeUri);
    }

    private ContextRepository createRulesRepository() throws ContextRepositoryException {

        // Runs without a transaction. If this opens a new session, that session uses manual flush
        // mode.
        ContextRepository transientContextRepository = withSession(new CallableWithSession<ContextRepository>() {

            // withSession sets this before call(). It is null when an outer session was already
            // bound, because only a newly opened session is handed over.
            private Session session = null;

            @Override
            public ContextRepository call() {
                return cloneToRulesRepository(session);
            }

            @Override
            public void setSession(Session session) {
                this.session = session;
            }
        }, false, true);

        // Guarded by the debug level because both reports walk the whole transient repository.
        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug("Transient repository for repository resolver created\n"
                        + new ContextRepositoryStatisticsPlainTextReporter(
                        transientContextRepository.getStatistics()).toReportAsString()
                        + "\n" + "Definition\n"
                        + new ContextRepositoryDefinitionPlainTextReport(transientContextRepository)
                        .withContextMapRules().toReportAsString()
                );
            } catch (ContextRepositoryException e) {
                LOG.error("Cannot report on repository statistics", e);
            }
        }

        return transientContextRepository;
    }

    /**
     * Alternate accessor pair for the same field as getContextMapRuleBucketDao; the setter
     * replaces the DAO used by every bucket operation here.
     */
    public ContextMapRuleBucketDao getEvidenceRuleBucketDao() {
        return contextMapRuleBucketDao;
    }

    public void setEvidenceRuleBucketDao(ContextMapRuleBucketDao evidenceRuleBucketDao) {
        this.contextMapRuleBucketDao = evidenceRuleBucketDao;
    }

    /**
     * @return the root evidence bucket in the repository
     */
    @Override
    public ContextMapRuleBucket getRootBucket() {
        // Delegates to the bucket DAO; findBucket and isInitialized treat a null result as an
        // empty repository.
        return contextMapRuleBucketDao.getRootBucket();
    }

    @Override
    public ContextRepositoryStatistics getStatistics() {
        return statistics;
    }

    private Session initializeSession(boolean withTransaction) {
        if (withTransaction) {
            // With a transaction, changes are flushed at commit. Without one, MANUAL mode means
            // nothing is written unless something flushes explicitly. Sessions opened here are
            // never default read-only.
            return initializeSession(withTransaction, false, FlushMode.COMMIT);
        } else {
            return initializeSession(withTransaction, false, FlushMode.MANUAL);
        }
    }

    private Session initializeSession(boolean withTransaction, boolean defaultReadOnly, FlushMode flushMode) {
        assert sessionFactory != null : "Session factory is not set";
        // Returning null when a session is already bound tells withSession that it does not own
        // the session and must not finalize it.
        if (!TransactionSynchronizationManager.hasResource(sessionFactory)) {
            LOG.debug("Initialising context repository session : {}", flushMode);
            Session hibernateSession = sessionFactory.openSession();
            hibernateSession.setFlushMode(flushMode);
            hibernateSession.setDefaultReadOnly(defaultReadOnly);
            if (withTransaction) {
                hibernateSession.getTransaction().begin();
            }
            // Binding the holder to the factory is what hasResource and finalizeSession look for,
            // and what lets nested calls on this thread reuse the session.
            TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(hibernateSession));
            return hibernateSession;
        } else {
            return null;
        }
    }

    @Override
    public boolean isInitialized() throws ContextRepositoryException {
        LOG.debug("Checking whether repository is initialised");
        // The check has two stages. First, JDBC metadata must list the CONTEXT_BUCKET table; if it
        // does not, the schema is absent and no Hibernate query is attempted.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            try (ResultSet resultSet = databaseMetaData.getTables(null, null, "CONTEXT_BUCKET", null)) {
                // isBeforeFirst is false for an empty result set, meaning no table with that name
                // was found.
                if (!resultSet.isBeforeFirst()) {
                    LOG.debug("Database is not initialized yet.");
                    return false;
                }
            }
        } catch (SQLException e) {
            throw new ContextRepositoryException("An error occurred while trying to perform a database check", e);
        }

        // Second stage: with the schema present, the repository counts as initialized only once a
        // root bucket exists.
        return withSession(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return getRootBucket() != null;
            }
        });
    }

    @Override
    public boolean hasContextMaps() throws ContextRepositoryException {
        return withSession(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count comes from the shared statistics object, evaluated while a session is
                // open.
                return statistics.getContextCount() > 0;
            }
        });
    }

    /**
     * Calls checkpoint with defrag on HSQLDB
     *
     * @throws java.sql.SQLException if this statement cannot be executed
     */
    public void optimiseDatabaseSize() throws SQLException {
        // The statement uses HSQLDB syntax and is sent as-is on a separate JDBC connection.
        execute("CHECKPOINT DEFRAG");
    }

    @Override
    public void reassignBuckets() throws ContextRepositoryException {
        withSession(new Callable<Void>() {
            @Override
            public Void call() {
                // The query scrolls instead of listing, so context maps are fetched as the loop
                // advances rather than loaded up front. Ordering by updateOrder reassigns them in
                // the order they were merged.
                ScrollableResults contextMapResults = sessionFactory.getCurrentSession()
                        .createQuery("from PersistableContextMap order by updateOrder")
                        .setCacheable(false)
                        .scroll();
                while (contextMapResults.next()) {
                    PersistableContextMap contextMap =
                            (PersistableContextMap) contextMapResults.get()[0];
                    addRulesToBucket(contextMap);
                    // The qualified call selects this class's save(PersistableContextMap), which
                    // runs beforeSave first; its boolean result is not checked here.
                    PersistentContextRepository.this.save(contextMap);
                }
                return null;
            }
        });
    }

    @Override
    public void save(ContextMapRuleBucket bucket) {
        // The per-rule logging is guarded so the bucket's rules are only iterated when debug is
        // on.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Saving bucket {}", bucket);
            for (ContextMapRuleBucketRule rule : bucket.getBucketRules()) {
                LOG.debug(" ... with rule {}", rule);
            }
        }
        contextMapRuleBucketDao.save(bucket);
    }

    @Override
    public PersistableContextMap merge(PersistableContextMap contextMap) {
        // Each merge takes a new value from the "updateOrder" counter, and reassignBuckets
        // processes maps in that order.
        contextMap.setUpdateOrder(counterDao.getCounterAndIncrement("updateOrder"));
        return super.merge(contextMap);
    }

    @Override
    public ContextMapRuleBucket merge(ContextMapRuleBucket bucket) {
        ContextMapRuleBucket bucketPersisted;
        // Buckets are matched by name. An incoming bucket named like a stored one is folded into
        // the stored one instead of creating a second row.
        ContextMapRuleBucket preexistingBucket = contextMapRuleBucketDao.findBucketByName(bucket.getName());
        // Merge bucket with existing bucket
        if ((preexistingBucket != null) && (preexistingBucket != bucket)) {
            bucketPersisted = preexistingBucket;
            LOG.debug("Bucket {} already exists, merging", bucketPersisted);
            // The incoming bucket's content is merged into the stored bucket, and the DAO's merged
            // result is what gets returned. Callers must use the return value, not the argument.
            bucket.mergeInto(bucketPersisted);
            bucketPersisted = contextMapRuleBucketDao.merge(bucketPersisted);
            LOG.debug("Bucket {} already exists, merged", bucketPersisted);
        } else {
            LOG.debug("Saving bucket {}", bucket.getName());
            bucketPersisted = bucket;
            save(bucketPersisted);
        }
        return bucketPersisted;
    }

    @Override
    public void release(Session session, ContextMapRuleBucket bucket) {
        // With no session there is nothing to evict from, so the call only logs.
        if (session == null) {
            LOG.debug("Session is null, cannot releasing bucket");
        } else {
            LOG.debug("Releasing {}", bucket);
            // Release evidence rules
            for (ContextMapRule rule : bucket.getUnmodifiableRules()) {
                session.evict(rule);
            }
            session.evict(bucket);
        }
    }

    @Override
    public void save(HierarchicalAspect aspect) {
        // beforeSave purges any stored aspect with the same import ID, so re-importing an aspect
        // replaces it instead of duplicating it.
        beforeSave(aspect);
        aspectDao.save(aspect);
    }

    @Override
    public void save(PersistableAspectDefinition aspectDefinition) {
        LOG.debug("Saving aspect definition {}", aspectDefinition);
        aspectDefinitionDao.save(aspectDefinition);
    }

    @Override
    public boolean save(PersistableContextMap contextMap) {
        // The superclass beforeSave can veto the save; in that case nothing is written and false
        // is returned.
        if (!beforeSave(contextMap)) {
            return false;
        }
        try {
            contextMapDao.save(contextMap);
            // Register import ID
            if (contextMap.getImportId() != null) {
                // The import ID is registered only after the save, using the map's ID afterwards.
                aspectDao.registerImportId(contextMap.getImportId(), contextMap.getId());
            }
        } catch (ConstraintViolationException cve) {
            LOG.warn(
                    "Cannot save context map with composite ID {} and import ID {}",
                    contextMap.getCompositeId(),
                    contextMap.getImportId()
            );
            // A constraint violation is logged with both identifiers and rethrown, so the
            // surrounding withSession rolls back.
            throw cve;
        } catch (NonUniqueObjectException e) {
            LOG.warn("Object " + contextMap + " already exists in a session, merging instead of saving", e);
            // If an instance with the same identity is already in the session, the map is merged
            // instead. This also assigns it a new update order, and the method still returns true.
            merge(contextMap);
        }
        return true;
    }

    @Override
    public void save(PersistableContextPropertyDefinition propertyDefinition) {
        LOG.debug("Saving property definition {}", propertyDefinition);
        // Property definitions are stored through their owning aspect definition: the definition
        // is added to the aspect's set and the aspect is saved.
        PersistableAspectDefinition aspectDefinition = findAspectDefinition(propertyDefinition.getAspectName());
        // This check runs only when assertions are enabled. Without it, a missing aspect
        // definition fails with a NullPointerException on the next line.
        assert aspectDefinition != null : "Cannot find aspect definition " + propertyDefinition.getPropertyName();
        aspectDefinition.addToDefinitions(propertyDefinition);
        aspectDefinitionDao.save(aspectDefinition);
    }

    @Override
    public <T> T withSession(Callable<T> callable) throws ContextRepositoryException {
        // By default work runs in a new transaction, which commits at the end unless the callable
        // throws.
        return withSession(callable, true, false);
    }

    @Override
    public <T> T withSession(Callable<T> callable, boolean withTransaction, boolean defaultReadOnly) throws
            ContextRepositoryException {
        // Null means an outer call already bound a session; this call then joins it and neither
        // commits nor closes it.
        Session sessionCreated = initializeSession(withTransaction);
        boolean transactionHasCompleted = false;
        T result;
        try {
            // A CallableWithSession gets the session opened here, or null when joining an outer
            // session.
            if (callable instanceof CallableWithSession) {
                ((CallableWithSession<T>) callable).setSession(sessionCreated);
            }
            result = callable.call();
            // Set only after call() returns normally, so any exception makes the finally block
            // roll back an owned transaction.
            transactionHasCompleted = true;
        } catch (ContextRepositoryException cre) {
            throw cre;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Only the call that opened the session finalizes it. An exception in a nested call
            // causes a rollback only if it propagates to the outermost withSession.
            if (sessionCreated != null) {
                finalizeSession(!transactionHasCompleted);
            }
        }
        return result;
    }

    @Override
    public void save(EvidenceMatcher evidenceMatcher) {
        LOG.debug("Saving evidence matcher {}", evidenceMatcher);
        evidenceMatcherDao.save(evidenceMatcher);
    }

    @Override
    public void delete(ContextMapRule rule) {
        contextMapRuleDao.delete(rule);
    }

    @Override
    public void delete(PersistableContextMap contextMap) {
        contextMapDao.delete(contextMap);
    }

    @Override
    public Set<String> getAspectNames() {
        // A set is used, so aspect definitions with the same name are reported once.
        Set<String> aspectNames = new HashSet<>();
        for (AspectDefinition definition : aspectDefinitionDao.list()) {
            aspectNames.add(definition.getName());
        }
        return aspectNames;
    }

    @Override
    public Collection<PersistableContextMap> getContextMaps() {
        return contextMapDao.list();
    }

    public ContextMapRuleBucketRuleDao getContextMapRuleBucketRuleDao() {
        return contextMapRuleBucketRuleDao;
    }

    public CounterDao getCounterDao() {
        return counterDao;
    }

    public EvidenceMatcherDao getEvidenceMatcherDao() {
        return evidenceMatcherDao;
    }

    public EvidenceFunctionDao getEvidenceFunctionDao() {
        return evidenceFunctionDao;
    }

    public ContextMapRuleDao getContextMapRuleDao() {
        return contextMapRuleDao;
    }

    public AspectDao getAspectDao() {
        return aspectDao;
    }

    public AspectDefinitionDao getAspectDefinitionDao() {
        return aspectDefinitionDao;
    }

    public AuditDao getAuditDao() {
        return auditDao;
    }

    public ContextMapDao getContextMapDao() {
        return contextMapDao;
    }

    public ContextMapRuleBucketDao getContextMapRuleBucketDao() {
        return contextMapRuleBucketDao;
    }

    public ContextPropertyDao getContextPropertyDao() {
        return contextPropertyDao;
    }

    public ContextPropertyDefinitionDao getContextPropertyDefinitionDao() {
        return contextPropertyDefinitionDao;
    }

    @Override
    public void setFlushOnSave(boolean flushOnSave) {
        // The flag is stored and pushed to the entity DAOs; the audit, cache entry and counter
        // DAOs are not changed.
        this.flushOnSave = flushOnSave;
        aspectDao.setFlushOnSave(flushOnSave);
        aspectDefinitionDao.setFlushOnSave(flushOnSave);
        contextMapRuleDao.setFlushOnSave(flushOnSave);
        contextMapRuleBucketRuleDao.setFlushOnSave(flushOnSave);
        contextMapRuleBucketDao.setFlushOnSave(flushOnSave);
        contextMapDao.setFlushOnSave(flushOnSave);
        contextMetaDataDao.setFlushOnSave(flushOnSave);
        contextPropertyDao.setFlushOnSave(flushOnSave);
        contextPropertyDefinitionDao.setFlushOnSave(flushOnSave);
        evidenceFunctionDao.setFlushOnSave(flushOnSave);
        evidenceMatcherDao.setFlushOnSave(flushOnSave);
        contextMapRuleBucketDao.setFlushOnSave(flushOnSave);
    }

    @Override
    public boolean getFlushOnSave() {
        return flushOnSave;
    }

    public void save(PersistableContextProperty contextProperty) throws VocabularyException {
        // Saved directly through the property DAO; unlike the other save methods, there is no
        // beforeSave step or logging.
        contextPropertyDao.save(contextProperty);
    }

    @Override
    public void beforeSave(HierarchicalAspect aspect) {
        // Aspects without an import ID purge nothing, so they are only deduplicated by whatever
        // constraints the DAO enforces.
        if (aspect.getImportId() != null) {
            aspectDao.purge(aspect.getImportId());
        }
    }

    @Override
    public void flushCache() {
        // Clears the superclass caches and the context map DAO cache together, so lookups hit the
        // database after a clear.
        super.flushCache();
        contextMapDao.flushCache();
    }

    public CacheEntryDao getCacheEntryDao() {
        return cacheEntryDao;
    }

    @Override
    public boolean areRepositoryRulesPrecompiled() {
        // True only after getRulesRepository has found a fresh cache entry; it is never reset to
        // false afterwards.
        return repositoryRulesPrecompiled;
    }
}
