package com.jaldeza.context.engine.repository;

import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of context repository statistics for the transient context repository.
 */
public class TransientContextRepositoryStatistics implements ContextRepositoryStatistics {

    private static final Logger LOG = LoggerFactory.getLogger(TransientContextRepositoryStatistics.class);

    /**
     * Back-reference to the repository; every count is computed on demand from its live maps.
     */
    private TransientContextRepository repository;

    /**
     * Construct on transient context repository for which we will gather statistics.
     *
     * @param repository the transient context repository for which statistics will be gathered
     */
    public TransientContextRepositoryStatistics(TransientContextRepository repository) {
        this.repository = repository;
    }

    @Override
    public int getBucketCount() {
        return repository.getBuckets().size();
    }

    @Override
    public int getPropertyDefinitionCount() {
        int totalPropertyDefinitions = 0;
        // Sums property definitions across vocabulary aspects; aspects holding 3 and 2 definitions
        // give 5.
        Set<String> aspectNames = repository.getVocabulary().keySet();
        for (String aspectName : aspectNames) {
            totalPropertyDefinitions += repository.getVocabulary().get(aspectName).keySet().size();
        }
        return totalPropertyDefinitions;
    }

    @Override
    public int getPropertyCount() {
        int propertyCount = 0;
        // Sums the size of each aspect in each map; two maps with aspects of sizes 4, 1 and 2 give
        // 7.
        for (PersistableContextMap contextMap : repository.getContexts().values()) {
            for (String aspectName : contextMap.keySet()) {
                propertyCount += contextMap.get(aspectName).size();
            }
        }
        return propertyCount;
    }

    @Override
    public int getContextCount() {
        return repository.getContexts().size();
    }

    @Override
    public int getAspectDefinitionCount() {
        return repository.getAspectDefinitions().size();
    }

    @Override
    public int getAspectCount() {
        int aspectCount = 0;
        for (PersistableContextMap contextMap : repository.getContexts().values()) {
            aspectCount += contextMap.size();
        }
        return aspectCount;
    }

    @Override
    public int getContextMapRuleCount() {
        // Returns 0 before a root bucket exists, rather than failing.
        return repository.getRootBucket() == null ? 0 : getContextMapRuleCount(repository.getRootBucket());
    }

    /**
     * Get the number of context map rules in the given bucket (including children).
     * Used for statistics.
     *
     * @param bucket the context map rule bucket for which to get the statistics
     * @return the number of context map rules in the given bucket (including children)
     */
    private int getContextMapRuleCount(ContextMapRuleBucket bucket) {
        // Counts this bucket's rules plus those of all descendants; root with 2 rules and one
        // child with 3 gives 5. Rules only in the repository's flat list are not counted.
        int contextMapRuleCount = bucket.getRules().size();
        for (ContextMapRuleBucket childBucket : bucket.getBuckets()) {
            contextMapRuleCount += getContextMapRuleCount(childBucket);
        }
        LOG.debug("Number of context map rules in bucket {} = {}", bucket.getName(), contextMapRuleCount);
        return contextMapRuleCount;
    }

    @Override
    public int getBucketRuleCount() {
        // -1 means "not available", not a count.
        return -1; // Not currently supported by this type of repository
    }

    @Override
    public int getEvidenceFunctionCount() {
        return -1; // Not currently supported by this type of repository
    }

    @Override
    public int getEvidenceMatcherCount() {
        return -1; // Not currently supported by this type of repository
    }

    @Override
    public ContextRepository getRepository() {
        return repository;
    }
}
