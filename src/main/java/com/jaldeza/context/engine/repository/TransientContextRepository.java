package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.DefaultMutableContextVocabulary;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The transient context repository is an in-memory store for all manner of engine objects :<br/>
 * <p/>
 * <ul> <li>context maps</li> <li>context properties</li> <li>  context map rules</li> <li> context map rule buckets</li> <li>
 * aspect definitions</li> </ul>
 */
@Component
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class TransientContextRepository extends AbstractContextRepository implements ContextRepository, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(TransientContextRepository.class);

    // Change this if member variables are changed
    private static final long serialVersionUID = 6375305463881396541L;

    private MutableContextVocabulary contextVocabulary;

    // A TreeMap, so every walk over the context maps (load checks, import ID search, statistics)
    // goes in ascending ID order.
    private Map<Integer, PersistableContextMap> contextMaps = new TreeMap<Integer, PersistableContextMap>();
    private List<ContextMapRule> contextMapRules = new ArrayList<ContextMapRule>();

    // Support for retrieval from composite ID
    private Map<String, PersistableContextMap> contextMapsByCompositeId = new HashMap<String, PersistableContextMap>();

    // Filled only by save(PersistableContextMap), for aspects whose import ID is non-null; a later
    // aspect with the same key replaces the earlier one.
    private Map<String, HierarchicalAspect> aspectsByImportId = new HashMap<String, HierarchicalAspect>();

    private Map<String, HierarchicalAspect> aspectsByCompositeId = new HashMap<String, HierarchicalAspect>();
    private Map<String, ContextMapRuleBucket> buckets = new HashMap<String, ContextMapRuleBucket>();
    private Map<String, PersistableAspectDefinition> aspectDefinitions = new HashMap<String, PersistableAspectDefinition>();
    // Marked transient because it only holds a back-reference to this repository; readObject
    // rebuilds it after deserialization.
    private transient TransientContextRepositoryStatistics statistics;
    // Last ID handed out. IDs start at 1 because 0 marks a context map with no ID yet; after three
    // saves of new maps this is 3.
    private int nextUniqueId = 0;

    /** Construct with a default vocabulary and verification on load enabled. */
    public TransientContextRepository() {
        statistics = new TransientContextRepositoryStatistics(this);
        setVerifyOnLoad(true);
        contextVocabulary = new DefaultMutableContextVocabulary("transient-repository");
    }

    /**
     * Construct on vocabulary.
     *
     * @param contextVocabulary the context vocabulary
     */
    public TransientContextRepository(MutableContextVocabulary contextVocabulary) {
        // Unlike the no-argument constructor, this one does not switch verification on load on.
        statistics = new TransientContextRepositoryStatistics(this);
        this.contextVocabulary = contextVocabulary;
    }

    @Override
    public ContextVocabulary getVocabulary() {
        return contextVocabulary;
    }

    @Override
    public void afterLoadComplete(ContextKnowledgeLoadConfiguration contextKnowledgeLoadConfiguration) {
        // For every aspect of every stored map: optionally check it against the composite ID
        // index, then link its parent if none is set yet.
        for (Map.Entry<Integer, PersistableContextMap> contextMapEntry : contextMaps.entrySet()) {
            LOG.debug("afterLoadComplete : {}", contextMapEntry);
            for (String aspectName : contextMapEntry.getValue().keySet()) {
                HierarchicalAspect aspect = contextMapEntry.getValue().get(aspectName);
                LOG.debug("afterLoadComplete : {}", aspect);
                if (isVerifyOnLoad()) {
                    String compositeId = aspect.getCompositeId();
                    if (compositeId != null) {
                        // The aspect reached through its map must be the one held in the index; a
                        // missing entry or an unequal one stops the load.
                        HierarchicalAspect aspectFromLookup = aspectsByCompositeId.get(compositeId);
                        if (aspectFromLookup == null) {
                            throw new IllegalStateException("Cannot find aspect from composite ID "
                                    + compositeId);
                        }

                        if (!aspect.equals(aspectFromLookup)) {
                            throw new IllegalStateException("Aspect is not same as aspect in composite ID lookup : "
                                    + aspect + " of context " + contextMapEntry.getValue() + " ; lookup : "
                                    + aspectFromLookup);
                        }
                    }
                }
                // Make sure parent aspect is set properly, even if not done by the reader
                HierarchicalAspect parent = null;
                boolean expectParent = false;

                // An aspect that already has a parent is left untouched.
                if (aspect.getParent() == null) {
                    // Parent import ID wins; the parent composite ID is only consulted when there
                    // is no parent import ID.
                    if (aspect.getParentImportId() != null) {
                        parent = aspectsByImportId.get(aspect.getParentImportId());
                        expectParent = true;
                    } else if (aspect.getParentCompositeId() != null) {
                        parent = aspectsByCompositeId.get(aspect.getParentCompositeId());
                        expectParent = true;
                    }
                    if (expectParent) {
                        // An unresolved parent is only logged, and the parent is then set to null.
                        if (parent == null) {
                            LOG.debug("Cannot find aspect with importId {} or composite ID {}",
                                    aspect.getParentImportId(), aspect.getParentCompositeId());
                        } else if (LOG.isDebugEnabled()) {
                            LOG.debug("Setting aspect parent for " + aspect.getImportId() + "/"
                                    + aspect.getCompositeId() + " to " + parent.getImportId() + "/"
                                    + parent.getCompositeId());
                        }
                    } else {
                        LOG.debug("Parent aspect not expected for {}", aspect);
                    }

                    // Checked before setParent, so a self-reference is never stored.
                    if (parent != null && aspect.equals(parent)) {
                        throw new IllegalStateException("Aspect cannot be parent of itself for " + aspect);
                    }
                    aspect.setParent(parent);
                }
            }
        }
    }

    @Override
    public void clear() {
        aspectDefinitions.clear();
        buckets.clear();
        contextMaps.clear();
        contextMapRules.clear();
        aspectsByImportId.clear();
        aspectsByCompositeId.clear();
        contextMapsByCompositeId.clear();
        // Vocabulary is replaced, not emptied, and the new one is built without the
        // "transient-repository" name.
        contextVocabulary = new DefaultMutableContextVocabulary();
    }

    @Override
    public void destroy() throws ContextRepositoryException {
        LOG.debug("Destroying {}", TransientContextRepository.class.getName());
    }

    @Override
    public void setFlushOnSave(boolean flushOnSave) {
    }

    @Override
    public boolean getFlushOnSave() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Audit findLatestAudit() {
        return null;
    }

    @Override
    public Audit findLatestAuditByRelativeUri(String relativeUri) {
        return null;
    }

    /**
     * Find aspect definition with given name.
     *
     * @param aspectName the name of the aspect
     * @return the aspect definition with the given name
     */
    @Override
    public PersistableAspectDefinition findAspectDefinition(String aspectName) {
        return aspectDefinitions.get(aspectName);
    }

    /**
     * Find context bucket into which given context map rule will fall.
     *
     * @param contextMapRule the context map rule for which to find the matching bucket
     * @return the bucket in which the given context map rule falls
     */
    @Override
    public ContextMapRuleBucket findBucket(ContextMapRule contextMapRule) {
        // Requires the root bucket to be saved first, since findBucket is called on it directly.
        // When no child bucket matches the rule's signature, the rule falls into the root bucket.
        ContextMapRuleBucket bucket = getRootBucket().findBucket(new ContextMapRuleSignature(contextMapRule));
        if (bucket == null) {
            bucket = getRootBucket();
        }
        return bucket;
    }

    /**
     * Find context bucket with given name.
     *
     * @param bucketName the bucket name for which to find the bucket
     * @return the context bucket with the given name
     */
    @Override
    public ContextMapRuleBucket findBucketByName(String bucketName) {
        return buckets.get(bucketName);
    }

    @Override
    public HierarchicalAspect findAspectByCompositeId(String compositeId) {
        return aspectsByCompositeId.get(compositeId);
    }

    @Override
    public HierarchicalAspect findAspectByImportId(String importId) {
        return aspectsByImportId.get(importId);
    }

    /**
     * Find context map by composite identifier.
     *
     * @param compositeId the composite identifier for which to find the context map
     * @return the context map for which the composite identifier matches (or null if no match found)
     */
    @Override
    public PersistableContextMap findByCompositeId(String compositeId) {
        return contextMapsByCompositeId.get(compositeId);
    }

    /**
     * Find context map by import identifier. Note that this is a linear search, so it will be slow for large context
     * maps.
     *
     * @param importId the context map importId for which to find the context map
     * @return the context map for which the assigned importId matches (or null if no match found)
     */
    @Override
    public PersistableContextMap findByImportId(String importId) {
        LOG.debug("Finding context map for import ID {}", importId);
        // Linear scan in ascending ID order; the first match wins. importId must not be null
        // because equals is called on it, while maps without an import ID simply never match.
        for (PersistableContextMap contextMap : contextMaps.values()) {
            LOG.debug("Testing whether import ID {} equals {}", importId, contextMap.getImportId());
            if (importId.equals(contextMap.getImportId())) {
                return contextMap;
            }
        }
        return null;
    }

    /**
     * Find context map by identifier.
     *
     * @param id the context map identifier
     * @return the context map for which the identifier matches
     */
    @Override
    public PersistableContextMap findContextMapById(int id) {
        return contextMaps.get(id);
    }

    /**
     * Find context property definition.
     *
     * @param aspectName        the name of the aspect under which the property is defined
     * @param localPropertyName the name of the property within the aspect
     * @return the context property definition
     */
    @Override
    public PersistableContextPropertyDefinition findPropertyDefinition(String aspectName, String localPropertyName) {
        // Null when the aspect is unknown to the vocabulary. The cast relies on the vocabulary
        // holding PersistableContextPropertyDefinition values.
        if (contextVocabulary.get(aspectName) == null) {
            return null;
        } else {
            return (PersistableContextPropertyDefinition) contextVocabulary.get(aspectName).get(localPropertyName);
        }
    }

    @Override
    public boolean areRepositoryRulesPrecompiled() {
        return true;
    }

    /**
     * Get map of aspect definitions by name.
     *
     * @return map of aspect definitions by name
     */
    public Map<String, PersistableAspectDefinition> getAspectDefinitions() {
        // Returns the live map, not a copy; changes made through it change this repository.
        return aspectDefinitions;
    }

    /**
     * Get mapping of all buckets by name.
     *
     * @return mapping of buckets by name
     */
    Map<String, ContextMapRuleBucket> getBuckets() {
        // Live map, read directly by the statistics.
        return buckets;
    }

    /**
     * Get mapping of all context maps by ID.
     *
     * @return mapping of context maps by ID
     */
    Map<Integer, PersistableContextMap> getContexts() {
        // Live map, read directly by the statistics.
        return contextMaps;
    }

    /**
     * Get next unique ID for a given transient context repository.
     *
     * @return next unique ID for a given transient context repository
     */
    private int getNextUniqueIdAndIterate() {
        // Pre-increment, so the first ID returned is 1 and never 0.
        nextUniqueId++;
        LOG.debug("Creating new context map ID : {}", nextUniqueId);
        return nextUniqueId;
    }

    /**
     * Get the root context bucket.
     *
     * @return the root context bucket
     */
    @Override
    public ContextMapRuleBucket getRootBucket() {
        // The root bucket is whichever bucket was saved under the name "root"; isInitialized
        // depends on it.
        return buckets.get("root");
    }

    /**
     * Gets the context repository statistics for this context repository.
     *
     * @return the context repository statistics for this context repository
     */
    @Override
    public ContextRepositoryStatistics getStatistics() {
        return statistics;
    }

    @Override
    public boolean isInitialized() {
        return getRootBucket() != null;
    }

    @Override
    public boolean hasContextMaps() {
        return statistics.getContextCount() != 0;
    }

    @Override
    public void reassignBuckets() {
        // Works on a copy because addToBucket appends to contextMapRules; iterating the live list
        // while re-adding would modify it during iteration.
        List<ContextMapRule> contextMapRulesCopy = new ArrayList<ContextMapRule>();
        contextMapRulesCopy.addAll(contextMapRules);
        contextMapRules.clear();
        // Rules leave their buckets first: a reload replaces buckets by name, and addToBucket keeps
        // a rule whose bucket has the same name where it is, in the bucket that was replaced.
        for (ContextMapRule rule : contextMapRulesCopy) {
            if (rule.getBucket() != null) {
                rule.getBucket().clearRules();
            }
        }
        for (ContextMapRule rule : contextMapRulesCopy) {
            addToBucket(rule);
        }
        // Runs only after every rule has been placed in its bucket again.
        for (PersistableContextMap contextMap : contextMaps.values()) {
            removeDuplicateRules(contextMap);
        }
    }

    @Override
    public void save(ContextMapRuleBucket bucket) {
        LOG.debug("Putting bucket {} into {}", bucket.getName(), this);
        // Rules are sorted before storing; a bucket with the same name replaces the earlier one.
        bucket.sortRules();
        buckets.put(bucket.getName(), bucket);
    }

    @Override
    public ContextMapRuleBucket merge(ContextMapRuleBucket bucket) {
        save(bucket);
        return bucket;
    }

    @Override
    public void release(Session session, ContextMapRuleBucket bucket) {
        // Nothing needed here
    }

    @Override
    public void save(HierarchicalAspect aspect) {
        // Aspects are not indexed here; they only enter the lookups when their context map is
        // saved.
        beforeSave(aspect);
    }

    @Override
    public void save(PersistableAspectDefinition aspectDefinition) {
        aspectDefinitions.put(aspectDefinition.getName(), aspectDefinition);
    }

    @Override
    public boolean save(PersistableContextMap contextMap) {
        // If beforeSave refuses the map, nothing is stored and no ID is assigned.
        if (!beforeSave(contextMap)) {
            return false;
        }
        // A non-zero ID is kept as given, so saving a map with an existing ID replaces the stored
        // map.
        if (contextMap.getId() == 0) {
            contextMap.setId(getNextUniqueIdAndIterate());
        }
        contextMaps.put(contextMap.getId(), contextMap);
        if (contextMap.getCompositeId() != null) {
            contextMapsByCompositeId.put(contextMap.getCompositeId(), contextMap);
        }
        // Both aspect indexes are filled from the map's aspects; saving the same map again just
        // overwrites the same keys.
        for (String aspectName : contextMap.keySet()) {
            HierarchicalAspect aspect = contextMap.get(aspectName);
            if (aspect.getImportId() != null) {
                LOG.debug("Saving aspect {} by import ID ; key = {}", aspect.getAspectName(), aspect.getImportId());
                aspectsByImportId.put(aspect.getImportId(), aspect);
            }
            if (aspect.getCompositeId() != null) {
                LOG.debug("Saving aspect {} by composite ID ; key = {}", aspect.getName(), aspect.getCompositeId());
                aspectsByCompositeId.put(aspect.getCompositeId(), aspect);
            }
        }
        return true;
    }

    @Override
    public ContextMapRuleBucket addToBucket(ContextMapRule contextMapRule) {
        // The rule is recorded in the flat list even when no bucket is returned; sorting happens
        // only when a bucket was found.
        contextMapRules.add(contextMapRule);
        ContextMapRuleBucket bucket = super.addToBucket(contextMapRule);
        if (bucket != null) {
            bucket.sortRules();
        }
        return bucket;
    }

    @Override
    public void save(final PersistableContextPropertyDefinition contextPropertyDefinition) throws VocabularyException {
        // The aspect definition gets the property before the vocabulary does, so if the vocabulary
        // put throws, the definition already holds it.
        findOrCreateAspectDefinition(contextPropertyDefinition.getAspectName()).addToDefinitions(
                contextPropertyDefinition);
        // A definition that findOrCreatePropertyDefinition found (a reload) is in the vocabulary already.
        if (findPropertyDefinition(contextPropertyDefinition.getAspectName(), contextPropertyDefinition.getPropertyName()) != contextPropertyDefinition) {
            contextVocabulary.put(contextPropertyDefinition);
        }
    }

    @Override
    public <T> T withSession(Callable<T> callable) {
        return withSession(callable, true, false);
    }

    @Override
    public <T> T withSession(Callable<T> callable, boolean withTransaction, boolean defaultReadOnly) {
        // Runs the callable directly on the caller's thread; the transaction and read-only flags
        // have no effect here.
        try {
            return callable.call();
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped in a
            // RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(EvidenceMatcher evidenceMatcher) {
        // Nothing to do for transient repository.
    }

    @Override
    public ContextRepository getRulesRepository() throws ContextRepositoryException {
        return cloneToRulesRepository(null);
    }

    @Override
    public void delete(ContextMapRule rule) {
        // Removes only the first equal rule from the flat list.
        contextMapRules.remove(rule);
    }

    @Override
    public void delete(PersistableContextMap contextMap) {
        // Removal is keyed by the map's ID in the main map.
        contextMaps.remove(contextMap.getId());
    }

    @Override
    public Set<String> getAspectNames() {
        // Live key view of the aspect definition map.
        return aspectDefinitions.keySet();
    }

    @Override
    public Collection<PersistableContextMap> getContextMaps() {
        // Live view in ascending ID order.
        return contextMaps.values();
    }

    @Override
    public void beforeSave(HierarchicalAspect aspect) {
        // Nothing to do
    }

    @Override
    public String getUri() {
        return "context:repository:transient//default";
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Default fields are read first, then the transient statistics are recreated so
        // getStatistics never returns null after deserialization.
        objectInputStream.defaultReadObject();
        statistics = new TransientContextRepositoryStatistics(this);
    }
}
