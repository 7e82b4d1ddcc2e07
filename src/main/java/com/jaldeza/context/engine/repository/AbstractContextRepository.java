/*
 * Shared base for context repositories: it finds or creates aspect and property definitions,
 * writes typed values into aspects, and merges incoming context maps into stored ones. merge
 * drives the main path. It copies identifier properties along inheritAs links and recomputes
 * composite IDs. It then finds a stored map by import ID, or else by composite ID, and merges into
 * it. Finally it files the map's rules into buckets, moves duplicate rules to the "duplicates"
 * bucket, and saves unless the composite ID changed. Lookups, saving and sessions go through
 * methods this class does not define, such as findAspectDefinition, save and withSession. One
 * value converter and one composite ID generator serve every call on an instance.
 */
package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.repository.reports.ContextRepositoryStatisticsPlainTextReporter;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * This class is a helper class providing common functionality to all implementation of repositories
 */
public abstract class AbstractContextRepository implements ContextRepository {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractContextRepository.class);

    /**
     * Converts raw input values to the type of a property definition before setPropertyValue
     * stores them.
     */
    private final ValueConverter valueConverter = new ValueConverter();

    /**
     * Only stored and exposed through its accessors; nothing else in this class reads it.
     */
    private boolean verifyOnLoad;

    /**
     * Recomputes composite IDs for aspects and context maps. The same instance is returned by
     * getContextKnowledgeIdGenerator, so beforeSave, merge and callers derive IDs the same way.
     */
    private ContextKnowledgeIdGenerator compositeIdGenerator = new ContextKnowledgeIdGenerator();

    @Override
    public PersistableAspectDefinition findOrCreateAspectDefinition(String aspectName) {
        PersistableAspectDefinition aspectDefinition = findAspectDefinition(aspectName);
        // A definition that does not exist yet is saved at once, so a later lookup by the same
        // name finds it instead of creating a second one.
        if (aspectDefinition == null) {
            aspectDefinition = new PersistableAspectDefinition(aspectName);
            save(aspectDefinition);
        }
        return aspectDefinition;
    }

    @Override
    public PersistableContextPropertyDefinition findOrCreatePropertyDefinition(String aspectName, String localPropertyName, String typeName, String expression, int expressionTrust, String defaultValue) {
        PersistableContextPropertyDefinition propertyDefinition = findPropertyDefinition(aspectName, localPropertyName);
        // Unlike aspect definitions, a newly built property definition is returned without being
        // saved. The type name goes through findPropertyType, so an unknown type name fails there
        // with an IllegalArgumentException.
        if (propertyDefinition == null) {
            propertyDefinition = new PersistableContextPropertyDefinition(aspectName, localPropertyName, findPropertyType(typeName), expression, expressionTrust, defaultValue);
        }
        return propertyDefinition;
    }

    @Override
    public HierarchicalAspect findOrCreateAspect(PersistableContextMap contextMap, String aspectName) {
        HierarchicalAspect aspect = contextMap.get(aspectName);
        // The aspect definition must already exist, or this throws. A new aspect is only put into
        // the map, not saved.
        if (aspect == null) {
            PersistableAspectDefinition aspectDefinition = findAspectDefinition(aspectName);
            if (aspectDefinition == null) {
                throw new IllegalStateException("Aspect " + aspectName + " is not defined in repository");
            }
            aspect = new HierarchicalAspect(aspectDefinition);
            contextMap.put(aspectName, aspect);
        }
        return aspect;
    }

    /**
     * The asParent flag picks between the aspect's parent property slot and its own slot. An
     * existing property in that slot is reused, keeping its metadata; otherwise a new one is built
     * from the property definition. Trust is applied only to own-slot writes, so a trust passed
     * with asParent=true is ignored.
     */
    @Override
    public PersistableContextProperty setPropertyValue(HierarchicalAspect aspect, String localPropertyName, Object value, boolean asParent, Integer trust) {
        PersistableContextProperty contextProperty;
        if (asParent) {
            contextProperty = (PersistableContextProperty) aspect.getParentProperty(localPropertyName);
        } else {
            contextProperty = (PersistableContextProperty) aspect.shallowGetProperty(localPropertyName);
        }

        PersistableContextPropertyDefinition propertyDefinition;
        if (contextProperty == null) {
            propertyDefinition = findPropertyDefinition(aspect.getName(), localPropertyName);
            if (propertyDefinition == null) {
                throw new IllegalStateException("Property definition not found for " + new GenericContextPropertyName(aspect.getName(), localPropertyName).getAspectQualifiedName());
            }
            contextProperty = new PersistableContextProperty(propertyDefinition);
        } else {
            propertyDefinition = contextProperty.getDefinition();
        }
        // Only reachable when an existing property carries no definition, since a missing
        // definition for a new property has already thrown.
        if (propertyDefinition == null) {
            throw new IllegalStateException("Property definition must not be null for " + new GenericContextPropertyName(aspect.getName(), localPropertyName).getAspectQualifiedName());
        }

        // The value is converted to the definition's declared type, so callers may pass strings or
        // other raw forms.
        Object convertedValue = valueConverter.convert(value, propertyDefinition.getType());
        contextProperty.setValue(convertedValue);
        if (asParent) {
            LOG.debug("Setting parent property identifier {} to {} ", localPropertyName,  contextProperty.getValue());
            aspect.putParentProperty(localPropertyName, contextProperty);
        } else {
            // A null trust leaves the property's current trust unchanged.
            if (trust != null) {
                ((MutableContextMetaData) contextProperty.getMetaData()).setTrust(trust);
                LOG.debug("Setting property {} trust to {}", localPropertyName, contextProperty.getMetaData().getTrust());
            }
            LOG.debug("Setting property {} to {}", localPropertyName, contextProperty.getValue());
            aspect.put(localPropertyName, contextProperty);
        }
        return contextProperty;
    }

    @Override
    public PersistableContextMap createContextMap() {
        return new PersistableContextMap();
    }

    @Override
    public ContextPropertyType findPropertyType(String typeName) {
        // Upper-casing makes the lookup case-insensitive for the enum constant name. A null
        // typeName fails with a NullPointerException.
        return ContextPropertyType.valueOf(typeName.toUpperCase());
    }

    @Override
    public ContextMapRuleBucket addToBucket(ContextMapRule contextMapRule) {
        if (contextMapRule == null) {
            throw new IllegalStateException("Cannot add null rule to bucket");
        }
        ContextMapRuleBucket bucket = findBucket(contextMapRule);
        if (bucket == null) {
            if (getRootBucket() == null) {
                throw new IllegalStateException("Cannot find any bucket to add rule " + contextMapRule + " to, the repository does not have a root bucket and has not been initiated");
            }
            throw new IllegalStateException("Cannot find any bucket to add rule " + contextMapRule + " to");
        }
        LOG.debug("Adding rule {} to bucket {}", contextMapRule, bucket);
        boolean addToBucket = true;
        if (contextMapRule.getBucket() != null) {
            // Buckets are compared by name, not by identity.
            if (contextMapRule.getBucket().getName().equals(bucket.getName())) {
                // Same bucket, no need to do any change
                addToBucket = false;
            } else {
                LOG.debug("Adjusting bucket for context map {} from {} to {}", contextMapRule.getLabel(), bucket.getName(), contextMapRule.getBucket().getName());
            }
        }
        if (addToBucket) {
            // The matcher's filtered value is cleared before the bucket filters the rule again, so
            // a value computed under a previous bucket does not carry over.
            contextMapRule.getEvidenceMatcher().resetFilteredValue();
            bucket.filter(contextMapRule);
            bucket.addToRules(contextMapRule);
            save(bucket);
            return bucket;
        }
        return null;
    }

    @Override
    public void mergeInto(ContextRepository contextRepository) {
        // Delegates with the default clone configuration.
        mergeInto(contextRepository, RepositoryCloneConfiguration.DEFAULT);
    }

    @Override
    public void mergeInto(ContextRepository targetContextRepository, RepositoryCloneConfiguration repositoryCloneConfiguration) {
        LOG.debug("Merging repository {} into {}", this, targetContextRepository);
        // A target without a root bucket receives a clone of this repository's whole tree, built
        // under the given configuration. Otherwise this root bucket merges into the target's
        // existing root, and the configuration is not used.
        if (targetContextRepository.getRootBucket() == null) {
            // cloning the whole bucket tree
            targetContextRepository.merge(getRootBucket().clone(repositoryCloneConfiguration));
        } else {
            getRootBucket().mergeInto(targetContextRepository.getRootBucket());
        }
    }

    /**
     * The report runs only when trace logging is on. It is built inside withSession so the
     * statistics are read within a session. Failures are logged rather than thrown, so a merge
     * never fails because of statistics.
     */
    protected void dumpStatistics() {
        if (LOG.isTraceEnabled()) {
            try {
                withSession(new Callable<Void>() {
                    @Override
                    public Void call() throws ContextRepositoryException {
                        LOG.trace("\n REPOSITORY STATS :\n" + new ContextRepositoryStatisticsPlainTextReporter(getStatistics()).toReportAsString());
                        return null;
                    }
                });
            } catch (ContextRepositoryException e) {
                LOG.error("Cannot get repository stats", e);
            }
        }
    }

    /**
     * Method that handle the case when referenced aspects exists
     *
     * @param contextMap context map that has to be saved
     * @return true if it is necessary to save the context map data into the data backend
     */
    protected boolean beforeSave(PersistableContextMap contextMap) {
        LOG.debug("Handling beforeSave");
        boolean somethingToSave = false;
        for (String aspectName : contextMap.keySet()) {
            HierarchicalAspect aspect = contextMap.get(aspectName);
            // The parent is resolved by import ID only when the aspect has no parent linked yet
            // and a parent import ID is given.
            if (aspect.getParent() == null) {
                if (aspect.getParentImportId() != null) {
                    aspect.setParent(findAspectByImportId(aspect.getParentImportId()));
                }
            }

            // The variant is always the import ID !
            if (aspect.getImportId() != null) {
                // For example, import ID "A7" gives the variant "importId|A7". The variant is set
                // before the composite ID is recomputed on the next step, so the recomputation
                // sees the new variant value.
                String variantBasedOnImportId = "importId|" + aspect.getImportId();
                setPropertyValue(aspect, "variant", variantBasedOnImportId, false, null);
                LOG.debug("Variant set to import ID {} for aspect {} giving", aspect.getImportId(), aspectName);
            }

            aspect.resetCompositeId(compositeIdGenerator);
            HierarchicalAspect existingAspect;
            boolean existingAspectFromImportId = false;
            // A lookup by import ID takes precedence. The composite ID is used only when the
            // aspect has no import ID.
            if (aspect.getImportId() != null) {
                existingAspect = findAspectByImportId(aspect.getImportId());
                existingAspectFromImportId = true;
            } else {
                existingAspect = findAspectByCompositeId(aspect.getCompositeId());
            }
            // it matches some other aspect already present in the entity manager
            if (existingAspect != null && (aspect.getId() == 0 || existingAspect.getId() != aspect.getId())) {
                if (existingAspectFromImportId) {
                    LOG.debug("Merging aspect {} into existing aspect {} import ID {} which has composite ID {}", aspect.getAspectName(), existingAspect.getId(), aspect.getImportId(), aspect.getCompositeId());
                } else {
                    LOG.debug("Merging aspect {} into existing aspect {} composite ID {}", aspect.getAspectName(), existingAspect.getId(), aspect.getCompositeId());
                }
                // The flag is written into the context map's own metadata and stays set there for
                // every later aspect of this loop.
                MutableContextMetaData contextMetaData = (MutableContextMetaData) contextMap.getMetaData();
                contextMetaData.put("ignoreIdentifiersOnMerge", "true");
                aspect.mergeInto(existingAspect, contextMetaData);
                existingAspect.resetParentCompositeIdIfDirty(getContextKnowledgeIdGenerator());
                //noinspection unchecked
                save(existingAspect);
                // The map now points at the persisted aspect, so saving the map references the
                // existing row rather than the incoming copy.
                contextMap.put(aspectName, existingAspect);
                LOG.debug("Merged aspect {} with composite ID {} and import ID {} to aspect {} with composite ID {} and import ID {}", aspect.getAspectName(), aspect.getCompositeId(), aspect.getImportId(), existingAspect.getId(), existingAspect.getCompositeId(), existingAspect.getImportId());
            } else {
                somethingToSave = true;
                LOG.debug("Aspect {}/{} needs to be persisted", aspect.getCompositeId(), aspect.getImportId());
            }
        }
        if (somethingToSave) {
            LOG.trace("Context map ready to be saved {} - aspect needing to be persisted was found", contextMap);
        } else {
            // When every aspect merged into an existing one, the map is still saved if it carries
            // rules or an import ID. Otherwise a non-empty map is marked
            // "repository:mergedIntoExisting" and false is returned.
            if (contextMap.getRules().isEmpty() && contextMap.getImportId() == null) {
                if (!contextMap.isEmpty()) {
                    MutableContextMetaData contextMapMetaData = (MutableContextMetaData) contextMap.getMetaData();
                    contextMapMetaData.put("repository:mergedIntoExisting", "true");
                }
                LOG.trace("Nothing to save for {}", contextMap);
            } else {
                somethingToSave = true;
                LOG.trace("Context map ready to be saved {}", contextMap);
            }
        }
        return somethingToSave;
    }

    /**
     * For each aspect whose inheritAs names another aspect in the same map, copies identifier
     * properties the aspect has neither locally nor as parent value from the named aspect. Both
     * the named aspect's own value and its parent value are copied. The aspect named by inheritAs
     * must be in the map, or getDefinition is called on null.
     */
    private void populateHierarchyFromInheritAsAspect(PersistableContextMap contextMap) {
        for (String aspectName : contextMap.keySet()) {
            HierarchicalAspect aspect = contextMap.get(aspectName);
            String inheritAs = aspect.getInheritAs();
            if (inheritAs != null) {
                LOG.debug("Following parent hierarchy {} as {}", aspectName, inheritAs);
                HierarchicalAspect inheritAsAspect = contextMap.get(inheritAs);
                AspectDefinition aspectDefinition = inheritAsAspect.getDefinition();
                for (String inheritAsPropertyName : aspectDefinition.keySet()) {
                    ContextPropertyDefinition propertyDefinition = aspectDefinition.get(inheritAsPropertyName);
                    if (propertyDefinition.isIdentifier() && aspect.shallowWithParentPropertyGet(inheritAsPropertyName) == null) {
                        // No local value set but some are recursively inherited
                        MetaEnrichedContextProperty property = inheritAsAspect.shallowGetProperty(inheritAsPropertyName);
                        // Trust metadata is reported back to the child aspect
                        int trust = 1;
                        // The copied value gets the source's trust only when the aspect trusts
                        // that inherited property. For example, a source value with trust 3 keeps
                        // trust 3 if isTrustedInheritAsProperty is true, and gets trust 1
                        // otherwise.
                        if (property != null && aspect.isTrustedInheritAsProperty(inheritAsPropertyName)) {
                            trust = property.getMetaData().getTrust();
                        }
                        LOG.debug("Trust of {}.{} is {}", aspectName, inheritAsPropertyName, trust);
                        if (property != null) {
                            LOG.debug("Following parent as hierarchy {} : property {} = {}", inheritAs, inheritAsPropertyName, property.getValue());
                            setPropertyValue(aspect, inheritAsPropertyName, property.getValue(), false, trust);
                        }
                        MetaEnrichedContextProperty parentProperty = inheritAsAspect.getParentProperty(inheritAsPropertyName);
                        if (parentProperty != null) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Following parent hierarchy {} as {} : parent {} = {}", aspectName, inheritAs, inheritAsPropertyName, parentProperty.getValue());
                            }
                            // The trust passed here has no effect, because setPropertyValue
                            // applies trust only to non-parent writes.
                            setPropertyValue(aspect, inheritAsPropertyName, parentProperty.getValue(), true, trust);
                        }
                    }
                }
            }
        }
    }

    @Override
    public PersistableContextMap merge(PersistableContextMap contextMap) {
        // Perform various verification on the ID and the merging
        LOG.debug("Merging context map into repository : {}", contextMap);
        // Inheritance runs first so the copied identifiers take part in the composite IDs computed
        // next.
        populateHierarchyFromInheritAsAspect(contextMap);
        PersistableContextMap mergedContextMap = null;
        String contextMapImportId = contextMap.getImportId();
        // Besides recomputing IDs, this throws if any aspect name in the map has no definition.
        resetCompositeId(contextMap);
        if (contextMapImportId != null) {
            mergedContextMap = findByImportId(contextMapImportId);
            LOG.debug("Existing context for import ID {} is {}", contextMapImportId, mergedContextMap);
        }
        String contextMapCompositeId = contextMap.getCompositeId();
        // The composite ID is only a fallback when no stored map matched the import ID or there
        // was none.
        if (mergedContextMap == null && contextMapCompositeId != null) {
            mergedContextMap = findByCompositeId(contextMapCompositeId);
            LOG.debug("Existing context for composite ID {} is {}", contextMapCompositeId, mergedContextMap);
        }
        if (mergedContextMap == null) {
            mergedContextMap = contextMap;
            LOG.debug("Using this new context map : {}", mergedContextMap);
        } else {
            LOG.debug("Merging {} into existing context map {}", contextMap, mergedContextMap);
            // The incoming map merges into the stored one, and the stored one is what gets saved
            // and returned.
            contextMap.mergeInto(mergedContextMap);
        }
        // in case it was not originally set
        resetCompositeId(mergedContextMap);

        addRulesToBucket(mergedContextMap);
        // Saving is skipped when the result's composite ID differs from the incoming map's
        // computed one, including a change from null to a value. For example, incoming ID null
        // with a merged ID present logs a warning and does not save. Rules were already bucketed
        // above regardless.
        if ((contextMapCompositeId == null && mergedContextMap.getCompositeId() != null) || (contextMapCompositeId != null && !contextMapCompositeId.equals(mergedContextMap.getCompositeId()))) {
            LOG.warn("Composite ID changed from {} to {} for context map {}, NOT saving", contextMapCompositeId, mergedContextMap.getCompositeId(), mergedContextMap.getId());
        } else {
            save(mergedContextMap);
        }
        // Without an import ID or composite ID, a later reload cannot match this map, so the same
        // data is stored again.
        if (contextMap.getImportId() == null && contextMap.getCompositeId() == null) {
            LOG.warn("Imported context ({}) does not have a composite ID which will lead to duplication of data on reload.  Please provide at least one property identified in one of the aspects", mergedContextMap.getCompositeId());
        }

        dumpStatistics();

        return mergedContextMap;
    }

    @Override
    public void addRulesToBucket(PersistableContextMap contextMap) {
        // Rules must be bucketed first, since removeDuplicateRules throws for any rule without a
        // bucket.
        for (ContextMapRule rule : contextMap.getRules()) {
            addToBucket(rule);
        }
        removeDuplicateRules(contextMap);
    }

    /**
     * Each label is handled once. Within the rule's bucket, the first same-label rule of this
     * context map is kept, other same-label rules of this map are removed, and same-label rules of
     * other context maps are removed. For example, with bucket rules r1(map M,"x"), r2(map M,"x")
     * and r3(map N,"x") and M being merged, r1 is kept while r2 and r3 move to "duplicates".
     */
    protected void removeDuplicateRules(PersistableContextMap contextMap) {
        // Find all the duplicates (merged or whatever) and add them to the duplicate bucket
        List<ContextMapRule> rulesToRemove = new ArrayList<>();
        Map<String, ContextMapRule> retainedRuleLabelsForThisContextMap = new HashMap<>();
        Set<String> ruleLabelScanned = new HashSet<>();
        for (ContextMapRule rule : contextMap.getRules()) {
            String ruleLabel = rule.getLabel();
            LOG.debug("Scanning for duplicate rule : {}", ruleLabel);
            if (ruleLabelScanned.contains(ruleLabel)) {
                // Each label is scanned only once
                continue;
            }
            ruleLabelScanned.add(ruleLabel);
            ContextMapRuleBucket bucket = rule.getBucket();
            if (bucket == null) {
                throw new IllegalStateException("Rule does not belong to a bucket " + rule);
            }
            // Only the rules in the same bucket are scanned for duplicates
            for (ContextMapRule existingRule : bucket.getUnmodifiableRules()) {
                if (existingRule.getLabel().equals(rule.getLabel())) {
                    // it matches some rule already present in the entity manager
                    if (existingRule.getContext().equals(contextMap)) {
                        if (retainedRuleLabelsForThisContextMap.containsKey(ruleLabel)) {
                            // a rule was already retained for this label in this contextMap
                            if (!retainedRuleLabelsForThisContextMap.containsValue(existingRule)) {
                                rulesToRemove.add(existingRule);
                                LOG.debug("Removing duplicate context map rule {}", existingRule);
                            }
                        } else {
                            retainedRuleLabelsForThisContextMap.put(ruleLabel, existingRule);
                            LOG.debug("Retaining rule {}", existingRule);
                        }
                    } else {
                        rulesToRemove.add(existingRule);
                        LOG.debug("Removing pre-existing rule {}", existingRule);
                    }
                }
            }
        }
        for (ContextMapRule rule : rulesToRemove) {
            // A bucket named "duplicates" must exist. Rules already in it are not re-added, but it
            // is saved for every removed rule. The rule's former bucket is saved after the move.
            ContextMapRuleBucket duplicates = findBucketByName("duplicates");
            if (!"duplicates".equals(rule.getBucket().getName())) {
                ContextMapRuleBucket bucket = rule.getBucket();
                duplicates.addToRules(rule);
                save(bucket);
            }
            save(duplicates);
        }
    }

    /**
     * Reset the composite ID of the context map as well as all of its aspects
     *
     * @param contextMap context map whose composite ID needs to be reset
     */
    private void resetCompositeId(PersistableContextMap contextMap) {
        // Every aspect's ID is recomputed before the map's own ID, and each aspect name must have
        // a stored definition.
        LOG.debug("Resetting composite ID");
        for (String aspectName : contextMap.keySet()) {
            PersistableAspectDefinition aspectDefinition = findAspectDefinition(aspectName);
            if (aspectDefinition == null) {
                throw new IllegalStateException("Cannot find aspect definition for " + aspectName);
            }
            contextMap.get(aspectName).resetCompositeId(compositeIdGenerator);
        }
        contextMap.resetCompositeId(compositeIdGenerator);
    }

    public boolean isVerifyOnLoad() {
        // Only stored and returned here.
        return verifyOnLoad;
    }

    public void setVerifyOnLoad(boolean verifyOnLoad) {
        this.verifyOnLoad = verifyOnLoad;
    }

    @Override
    public ContextKnowledgeIdGenerator getContextKnowledgeIdGenerator() {
        // Returns the same generator used internally for composite IDs.
        return compositeIdGenerator;
    }

    /**
     * Find a context map by ID and return the flattened version
     * Use caching
     *
     * @param id ID of the context map to find in the backend
     * @return a flattened context map
     */
    @Cacheable(value = "contextMap")
    @Override
    public PersistableContextMap findFlattenedContextMapById(int id) {
        // The result is cached per id in the "contextMap" cache and served from there until
        // flushCache evicts it. A missing id throws, and nothing is cached for it.
        PersistableContextMap contextMap = findContextMapById(id);
        if (contextMap == null) {
            throw new IllegalStateException("Cannot find context map from ID " + id);
        }
        contextMap = contextMap.flatten();
        LOG.debug("Resolved flattened context map {} from id {}", contextMap, id);
        return contextMap;
    }

    /**
     * Clear the context map cache
     */
    @CacheEvict(value = "contextMap", allEntries = true)
    @Override
    public void flushCache() {
        // The body only logs. The annotation evicts every entry of the "contextMap" cache.
        LOG.debug("Clearing context map cache");
    }

    protected ContextRepository cloneToRulesRepository(Session session) {
        // Builds a TransientContextRepository from this repository's bucket tree. The clone
        // configuration excludes aspects, composite and import IDs, matcher label and value,
        // metadata and rules. mergeInto then clones or merges into the new repository, and its
        // root bucket is flattened afterwards.
        if (getRootBucket() == null) {
            throw new IllegalStateException("Repository does not have a \"root\" bucket, perhaps it has not been initialised");
        }

        ContextRepository transientContextRepository = new TransientContextRepository();
        RepositoryCloneConfiguration repositoryCloneConfiguration = new RepositoryCloneConfiguration()
            .withOutCloneAspects()
            .withOutCloneCompositeId()
            .withOutCloneImportId()
            .withOutCloneMatcherLabel()
            .withOutCloneMatcherValue()
            .withOutCloneMetaData()
            .withOutCloneRules();

        // Clone using the given session and release buckets once cloned
        if (session != null) {
            // With a session, cloning uses that session and this repository, and each bucket is
            // released once cloned.
            repositoryCloneConfiguration.withReleaseBucketAfterClone().withSession(session).withRepository(this);
        }

        mergeInto(transientContextRepository, repositoryCloneConfiguration);
        transientContextRepository.getRootBucket().flatten();

        return transientContextRepository;
    }
}
