package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import org.hibernate.Session;

/**
 * The <code>ContextRepository</code> defines the context repository.
 */
public interface ContextRepository
{
    void afterLoadComplete(final ContextKnowledgeLoadConfiguration configuration);

    /**
     * Clears all all context maps and relating data.
     *
     * @throws ContextRepositoryException if an error occurs deleting context maps
     */
    void clear() throws ContextRepositoryException;

    /**
     * Flush, close and release any resources used by the repository.
     *
     * @throws ContextRepositoryException when an error occurs
     */
    void destroy() throws ContextRepositoryException;

    /**
     * Flush the repository cache (if there is one). Note that this does not affect whether any context maps are saved.
     */
    void flushCache();

    /**
     * This flag is separate from flushCache, which by its own contract does not decide whether
     * maps are saved.
     */
    void setFlushOnSave(final boolean flush);

    boolean getFlushOnSave();

    boolean isReadOnly();

    /**
     * Creates a new context map which is stored in the repository
     */
    PersistableContextMap createContextMap();

    /**
     * Tries to find an aspect definition using its unique name.
     *
     * @param name the aspect definition name
     * @return the aspect definition or null if not found
     */
    PersistableAspectDefinition findAspectDefinition(String name);

    ContextMapRuleBucket findBucket(ContextMapRule rule);

    ContextMapRuleBucket findBucketByName(String name);

    /**
     * Find a context map given RUM import ID e.g. Image43286. RUM import IDs must be unique or null.
     * <p>
     * Returns null if the import ID cannot be found or if the import ID is null.
     */
    PersistableContextMap findByImportId(String importId);

    /**
     * ContextKnowledgeIdGenerator gives a context map with an import ID no composite ID, so such a
     * map is looked up through findByImportId.
     */
    PersistableContextMap findByCompositeId(String importId);

    HierarchicalAspect findAspectByImportId(final String importId);

    HierarchicalAspect findAspectByCompositeId(final String compositeId);

    PersistableContextMap findContextMapById(int repositoryId);

    /**
     * Get an aspect from the context map with the specified aspect name. If an aspect already exists with the specified
     * name then return that aspect otherwise a new aspect will be created then added to the context map.
     * <p>
     * It is possible that multiple aspects exist but are not yet flushed to the database
     * @param contextMap the context map to search
     * @param aspectName the aspect name to search in the context map 
     */
    HierarchicalAspect findOrCreateAspect(PersistableContextMap contextMap, String aspectName);

    PersistableAspectDefinition findOrCreateAspectDefinition(String name);

    PersistableContextPropertyDefinition findOrCreatePropertyDefinition(
        String aspectDefinitionName, String contextPropertyTypeName,
        String contextPropertyDefinitionName, String comment, int sortOrder, String gateExpression);

    /**
     * Tries to find a property definition using its aspect definition name and property name.
     *
     * @param aspectDefinitionName the aspect definition name
     * @param name the property definition name
     * @return the property definition or null if not found
     */
    PersistableContextPropertyDefinition findPropertyDefinition(String aspectDefinitionName, String name);

    ContextPropertyType findPropertyType(String name);

    ContextMapRuleBucket getRootBucket();

    /**
     * Return instrumentation about the number of various context map elements in the repository
     */
    ContextRepositoryStatistics getStatistics();

    boolean isInitialized() throws ContextRepositoryException;

    boolean hasContextMaps() throws ContextRepositoryException;

    boolean save(PersistableContextMap contextMap);

    PersistableContextMap merge(final PersistableContextMap contextMap);

    /**
     * Merge all entities from <code>contextRepository</code> into this repository
     */
    void mergeInto(ContextRepository contextRepository);

    /**
     * Merge all entities from <code>contextRepository</code> into this repository 
     */
    void mergeInto(ContextRepository contextRepository, RepositoryCloneConfiguration configuration);

    void delete(final ContextMapRule rule);

    void delete(PersistableContextMap contextMap);

    ContextMapRuleBucket merge(ContextMapRuleBucket root);

    void release(Session session, ContextMapRuleBucket rootBucket);

    void save(ContextMapRuleBucket rootBucket);

    void save(HierarchicalAspect aspect);

    void save(EvidenceMatcher evidenceMatcher);

    void save(PersistableAspectDefinition aspectDefinition);

    void save(PersistableContextPropertyDefinition persistablePropertyDefinition) throws VocabularyException;

    /**
     * sortOrder is an Integer rather than an int, so callers can pass null.
     */
    PersistableContextProperty setPropertyValue(HierarchicalAspect aspect, String key, Object value, boolean eager,
        Integer sortOrder)
        throws VocabularyException;

    <T> T withSession(final Callable<T> callable) throws ContextRepositoryException;

    /**
     * Execute caller operations with a Hibernate session and transaction
     *
     * @param callable task to perform
     * @param flush indicate that the session should be flushed before commit
     * @param close indicate that the session should be closed after completion
     * @return the result from the call
     * @throws ContextRepositoryException when an error occurs whilst saving changes to the repository
     */
    <T> T withSession(final Callable<T> callable, final boolean flush, final boolean close)
        throws ContextRepositoryException;

    /**
     * Reassign repository ID to all non-initialisation.xml context maps
     */
    void reassignBuckets() throws ContextRepositoryException;

    Set<String> getAspectNames();

    Collection<PersistableContextMap> getContextMaps();
    
    ContextVocabulary getVocabulary() throws VocabularyException;

    /**
     * This is the generator used for composite IDs. While its audit flag is on, it keeps every
     * hash and its input in memory.
     */
    ContextKnowledgeIdGenerator getContextKnowledgeIdGenerator();

    /**
     * Find all the aspects from a context map and all its nested context maps
     */
    PersistableContextMap findFlattenedContextMapById(int id);

    /**
     * Perform any pre-persistence operations required to satisfy constaints
     */
    void beforeSave(HierarchicalAspect aspect);

    /**
     * Return the URL that will be used if clear and reload is called
     */
    String getUri();

    /**
     * Populate the repository with rules required to match values from the reference repository
     * @return repository with all rules available
     */
    ContextRepository getRulesRepository() throws ContextRepositoryException;

    ContextMapRuleBucket addToBucket(ContextMapRule rule);

    Audit findLatestAudit();

    Audit findLatestAuditByRelativeUri(String relativeUri);

    boolean areRepositoryRulesPrecompiled();

    void addRulesToBucket(PersistableContextMap contextMap);

}
