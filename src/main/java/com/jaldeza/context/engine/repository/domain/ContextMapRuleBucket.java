/*
 * Persists one node of a named tree of rule buckets and decides where context map rules belong in
 * that tree. Each bucket holds its own ordered rules, bucket rules whose evidence matchers admit a
 * rule signature, ordered evidence filters that rewrite signatures, evidence and matcher values,
 * and per-aspect trust values that are looked up through the parent unless flatten has copied them
 * down. findBucket walks the children recursively, filtering the signature at each level, to pick
 * the most specific bucket that accepts a rule. The add and remove methods keep both ends of each
 * link in step, while mergeInto and clone move or deep-copy whole subtrees.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.evidence.RepositoryEvidenceBuilder;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherBucketDefault;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;
import com.jaldeza.context.engine.repository.exception.InvalidRepositoryStateException;
import com.jaldeza.context.internal.api.mutable.ContextMapMessageProcessor;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

/**
 * Identity is the name alone: equals and hashCode compare only name, so List.remove, indexOf and
 * contains on the child and rule lists treat two same-named buckets as the same bucket.
 */
@Entity
@Table(name = "CONTEXT_BUCKET")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ContextMapRuleBucket implements Cloneable, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(ContextMapRuleBucket.class);

    private static final long serialVersionUID = -2138165927734197198L;
    /**
     * Primary key, limited to 50 characters by the column mapping.
     */
    @Id
    @Column(length = 50)
    private String name;

    /**
     * Owned rules, loaded in ascending priority order; rules appended later by addToRules go to
     * the end until sortRules is called.
     */
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(mappedBy = "bucket", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("priority")
    private List<ContextMapRule> rules;

    /**
     * Matchers that admit a signature or evidence into this bucket; with orphan removal, a rule
     * dropped from this list is deleted by the persistence provider on flush.
     */
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(mappedBy = "bucket", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    private List<ContextMapRuleBucketRule> bucketRules;

    /**
     * Child buckets, kept in the order stored in buckets_index, the same column that bucketsIndex
     * maps in each child.
     */
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderColumn(name = "buckets_index")
    private List<ContextMapRuleBucket> buckets;

    /**
     * Position of this bucket in its parent's child list; addToBuckets and resetBucketIndexes keep
     * it equal to the list index.
     */
    @Column(name = "buckets_index")
    private int bucketsIndex;

    /**
     * Back link to the owning bucket; null for a root and after removeFromBuckets.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "parent_id")
    private ContextMapRuleBucket parent;

    /**
     * Filters applied in list order, persisted through filters_index; each filter points back here
     * through its bucket field.
     */
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(mappedBy = "bucket", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderColumn(name = "filters_index")
    private List<EvidenceFunction> evidenceFilters;

    /**
     * The nullable tuning settings below read as defaults when null: -1 for the two counts and
     * true for the two booleans.
     */
    @Column(nullable = true)
    private Integer acceptableMatchDistance;
    @Column(nullable = true)
    private Integer maxMatchNotFoundBetterCount;
    @Column(nullable = true)
    private Boolean trieMatch;
    @Column(nullable = true)
    private Boolean levensteinDistanceScan;
    @Column(nullable = true)
    private Boolean parentFirst;

    /**
     * Aspect name to trust; every value entering through putTrust is range-checked, and lookups
     * fall back to the parent chain unless flattened.
     */
    @ElementCollection
    private Map<String, Integer> trusts = new HashMap<String, Integer>();

    /**
     * Indicates that the parent trusts have been copied into this bucket, so no parent lookup is needed.
     */
    @Transient
    private boolean flattened = false;

    /**
     * Default ctor for Hibernate.
     */
    public ContextMapRuleBucket() {
    }

    /**
     * Starts with empty lists so the add methods work; the no-argument constructor leaves them
     * null until Hibernate fills them.
     */
    public ContextMapRuleBucket(String name) {
        this.name = name;
        this.rules = new ArrayList<ContextMapRule>();
        this.bucketRules = new ArrayList<ContextMapRuleBucketRule>();
        this.buckets = new ArrayList<ContextMapRuleBucket>();
        this.evidenceFilters = new ArrayList<EvidenceFunction>();
    }

    /**
     * Links both ends: the rule is appended here and its bucket set to this bucket; duplicates are
     * not checked.
     */
    public void addToBucketRules(ContextMapRuleBucketRule contextMapRuleBucketRule) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Adding context map bucket rule to bucket " + this + " : " + contextMapRuleBucketRule.getEvidenceMatcher().getLabel());
        }
        this.bucketRules.add(contextMapRuleBucketRule);
        contextMapRuleBucketRule.setBucket(this);
    }

    /**
     * Unlike removeFromRules, a missing bucket rule is an error: the equality of each held rule is
     * logged at debug level, then IllegalStateException is thrown and the rule's bucket is left
     * unchanged.
     */
    public void removeFromBucketRules(ContextMapRuleBucketRule contextMapRuleBucketRule) {
        boolean removed = bucketRules.remove(contextMapRuleBucketRule);
        if (!removed) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("bucket rules for {}", this);
                for (ContextMapRuleBucketRule rule : bucketRules) {
                    LOG.debug(" ... " + rule + " equals = " + rule.equals(contextMapRuleBucketRule));
                }
            }
            throw new IllegalStateException("Tried to remove bucket rule that does not exist in bucket " + contextMapRuleBucketRule);
        } else {
            contextMapRuleBucketRule.setBucket(null);
            LOG.debug("Removed bucket rule {} from bucket.  Bucket rule count now {}", contextMapRuleBucketRule, bucketRules.size());
        }
    }

    public void clearBucketRules() {
        // Iterates a copy because getBucketRules is a view of the list that removeFromBucketRules
        // shrinks; iterating the view directly would fail with ConcurrentModificationException.
        for (ContextMapRuleBucketRule contextMapRuleBucketRuleToRemove : new ArrayList<ContextMapRuleBucketRule>(getBucketRules())) {
            removeFromBucketRules(contextMapRuleBucketRuleToRemove);
        }
    }

    public void clearRules() {
        // Copies the list first for the same reason as clearBucketRules; each rule ends with a
        // null bucket.
        for (ContextMapRule rule : new ArrayList<ContextMapRule>(rules)) {
            removeFromRules(rule);
        }
    }

    /**
     * Sets the child's parent, appends it and records its position; with two children already
     * held, the new child gets index 2, unless an equal-named child is already present, in which
     * case indexOf returns that earlier position.
     */
    public void addToBuckets(ContextMapRuleBucket bucketToAdd) {
        if (bucketToAdd == null) {
            throw new IllegalStateException("Cannot add null child bucket");
        }
        LOG.debug("Adding bucket {} to {}", bucketToAdd, this);
        bucketToAdd.parent = this;
        this.buckets.add(bucketToAdd);
        bucketToAdd.bucketsIndex = buckets.indexOf(bucketToAdd);
    }

    public ContextMapRuleBucket getParent() {
        return parent;
    }

    /**
     * Renumbers children 0, 1, 2 in list order; needed after children are removed or re-added,
     * since removal alone leaves gaps in the stored indexes.
     */
    private void resetBucketIndexes() {
        int i = 0;
        if (this.buckets != null) {
            for (ContextMapRuleBucket child : this.buckets) {
                child.bucketsIndex = i++;
            }
        }
    }

    /**
     * A missing child only logs a warning, and the given bucket's parent is cleared in both cases;
     * indexes of the remaining children are not renumbered.
     */
    public void removeFromBuckets(ContextMapRuleBucket bucketToRemove) {
        boolean removed = buckets.remove(bucketToRemove);
        if (!removed) {
            LOG.warn("Tried to remove child bucket that does not exist in bucket {}", bucketToRemove);
        } else {
            LOG.debug("Removed child bucket {} from bucket.  Bucket count now {}", bucketToRemove, buckets.size());
        }
        bucketToRemove.parent = null;
    }

    public void clearBuckets() {
        // Works on a copy, skipping null slots, then strips every remaining null entry so the list
        // ends empty.
        for (ContextMapRuleBucket contextMapRuleBucketToRemove : new ArrayList<ContextMapRuleBucket>(buckets)) {
            if (contextMapRuleBucketToRemove != null) {
                removeFromBuckets(contextMapRuleBucketToRemove);
            }
        }
        buckets.removeAll(Collections.singleton(null));
    }

    /**
     * Drops only the child list reference; of the shown methods, only toString and
     * resetBucketIndexes test for a null child list.
     */
    public void releaseMemory() {
        this.buckets = null;
    }

    /**
     * The filter's index comes from indexOf, which is the new last slot unless an equal filter is
     * already in the list.
     */
    public void addToFilters(EvidenceFunction evidenceFunction) {
        evidenceFilters.add(evidenceFunction);
        evidenceFunction.setBucket(this);
        evidenceFunction.setFiltersIndex(evidenceFilters.indexOf(evidenceFunction));
    }

    /**
     * As with bucket rules, a filter not held here raises IllegalStateException after a debug
     * dump; on success the filter is unlinked.
     */
    public void removeFromFilters(EvidenceFunction evidenceFunction) {
        boolean removed = evidenceFilters.remove(evidenceFunction);
        if (!removed) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("filters for {}", this);
                for (EvidenceFunction filter : evidenceFilters) {
                    LOG.debug(" ... " + filter + " equals = " + filter.equals(evidenceFunction));
                }
            }
            throw new IllegalStateException("Tried to remove evidence filter that does not exist in bucket " + evidenceFunction);
        } else {
            evidenceFunction.setBucket(null);
            LOG.debug("Removed evidence filter {} from bucket.  Filter count now {}", evidenceFunction, evidenceFilters.size());
        }
    }

    /**
     * Iterates a copy since getFilters is a live unmodifiable view of the list being emptied.
     */
    public void clearFilters() {
        for (EvidenceFunction evidenceFunction : new ArrayList<EvidenceFunction>(getFilters())) {
            removeFromFilters(evidenceFunction);
        }
    }

    /**
     * A rule can sit in only one bucket: if it already belongs to a bucket with the same name the
     * call does nothing, otherwise it is first taken out of its old bucket and then appended here.
     */
    public void addToRules(ContextMapRule contextMapRule) {
        if (contextMapRule.getBucket() != null) {
            if (contextMapRule.getBucket().getName().equals(getName())) {
                LOG.debug("Redundantly adding rule {} to bucket {} since it is already in bucket", contextMapRule, this);
                return;
            } else {
                // Remove it from the other bucket
                contextMapRule.getBucket().removeFromRules(contextMapRule);
            }
        }
        this.rules.add(contextMapRule);
        contextMapRule.setBucket(this);
    }

    /**
     * Tolerant removal: a rule not in the list only produces a warning and a debug listing of held
     * rule ids, but its bucket is still cleared. The assert runs only when assertions are enabled.
     */
    private void removeFromRules(ContextMapRule contextMapRule) {
        assert (getRules() != null) : "Rules must not be null for bucket " + name + " to remove " + contextMapRule + " from bucket " + contextMapRule.getBucket() + "/" + this;
        boolean removed = getRules().remove(contextMapRule);
        if (!removed) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Context map rules for {}", this);
                for (ContextMapRule rule : getUnmodifiableRules()) {
                    LOG.debug(" ... " + rule + " equals = " + rule.equals(contextMapRule));
                }
            }
            LOG.warn("Tried to remove rule " + contextMapRule + " that does not exist in bucket " + this);
            if (LOG.isDebugEnabled()) {
                StringBuilder ids = new StringBuilder();
                for (ContextMapRule rule : getUnmodifiableRules()) {
                    ids.append(",").append(rule.getId());
                }
                LOG.debug("... which contains rules " + ids.toString());
            }
        }
        contextMapRule.setBucket(null);
        LOG.debug("Removed context map rule {} from bucket.  Context map rule count now {}", contextMapRule, getRulesSize());
    }

    /**
     * Uses ContextMapRule.equals, so an equal but distinct rule instance counts as contained.
     */
    public boolean containsRule(ContextMapRule contextMapRule) {
        return rules.contains(contextMapRule);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ContextMapRuleBucket)) {
            return false;
        }
        ContextMapRuleBucket other = (ContextMapRuleBucket) obj;
        if (name == null) {
            if (other.getName() != null) {
                return false;
            }
        } else if (!name.equals(other.getName())) {
            return false;
        }
        return true;
    }

    /**
     * The returned list is a read-only view that tracks later changes to the underlying list.
     */
    public List<ContextMapRuleBucketRule> getBucketRules() {
        return Collections.unmodifiableList(bucketRules);
    }

    public List<ContextMapRuleBucket> getBuckets() {
        return Collections.unmodifiableList(buckets);
    }

    public List<EvidenceFunction> getFilters() {
        return Collections.unmodifiableList(evidenceFilters);
    }

    public List<ContextMapRule> getUnmodifiableRules() {
        return Collections.unmodifiableList(rules);
    }

    /**
     * Returns the live list itself, so callers can reorder or change it; getUnmodifiableRules
     * gives a read-only view.
     */
    public List<ContextMapRule> getRules() {
        return rules;
    }

    public String getName() {
        return name;
    }

    public int getRulesSize() {
        return rules.size();
    }

    public ContextMapRule getRule(int index) {
        return rules.get(index);
    }

    /**
     * Returns the first rule in priority order whose label equals the argument, or null; each held
     * rule must have a non-null label.
     */
    public ContextMapRule findRuleByLabel(String ruleLabel) {
        for (ContextMapRule rule : rules) {
            if (rule.getLabel().equals(ruleLabel)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Searches direct children first, then each child's subtree in order, so a shallow match wins
     * over a deeper one; this bucket's own name is never compared, and null means not found.
     */
    public ContextMapRuleBucket findBucketByName(String bucketNameToFind) {
        for (ContextMapRuleBucket bucket : buckets) {
            if (bucket.getName().equals(bucketNameToFind)) {
                return bucket;
            }
        }

        for (ContextMapRuleBucket bucket : buckets) {
            ContextMapRuleBucket candidateBucket = bucket.findBucketByName(bucketNameToFind);
            if (candidateBucket != null) {
                return candidateBucket;
            }
        }
        return null;
    }

    /**
     * Find the bucket that the rule represented by contextMapRuleSignature should be in. This function is called recursively to specialise the
     * placement of the rule.
     */
    public ContextMapRuleBucket findBucket(ContextMapRuleSignature contextMapRuleSignature) {
        // The filtered signature is used for child matching and recursion below; the
        // default-matcher branch, the trust check and the trace message use the original
        // signature.
        ContextMapRuleSignature filteredContextMapRuleSignature = contextMapRuleSignature;
        LOG.debug("Finding bucket for {} in {}", filteredContextMapRuleSignature, this);
        // Filters are applied in list order, each to the result of the previous one.
        for (EvidenceFunction filter : this.getFilters()) {
            filteredContextMapRuleSignature = filteredContextMapRuleSignature.filterWith(filter);
            if (LOG.isTraceEnabled())
                LOG.trace("ContextMapRule Value " + contextMapRuleSignature.getValue() + " filtered to " + contextMapRuleSignature.getFilteredValue() + " with " + filter.getLabel());
        }

        // A signature whose matcher class is EvidenceMatcherBucketDefault is placed by name: this
        // bucket if its name equals the signature value, else the first match in a depth-first
        // search of the children, else null.
        if (contextMapRuleSignature.getEvidenceMatcherClassName().equals(EvidenceMatcherBucketDefault.class.getName())) {
            if (this.getName().equals(contextMapRuleSignature.getValue())) {
                return this;
            }
            for (ContextMapRuleBucket bucket : buckets) {
                ContextMapRuleBucket candidateBucket = bucket.findBucket(contextMapRuleSignature);
                if (candidateBucket != null) {
                    return candidateBucket;
                }
            }
            return null;
        }

        // Otherwise only children are candidates and this bucket is never returned; the caller
        // decides whether to keep the rule here on null.
        int count = 0;
        int max = buckets.size();
        for (ContextMapRuleBucket bucket : buckets) {
            count++;
            if (LOG.isTraceEnabled()) {
                LOG.trace("Testing bucket " + bucket + " ; " + count + " of " + max + " in bucket " + this.getName() + " : " + bucket.getName());
            }
            // A child with no bucket rules never matches, because matchesBucketRule returns false
            // on an empty list.
            if (bucket.matchesBucketRule(filteredContextMapRuleSignature)) {
                // We have a possible candidate bucket
                ContextMapRuleBucket candidateBucket = bucket.findBucket(filteredContextMapRuleSignature);
                // No deeper bucket fits, so the child itself is accepted only if the signature
                // carries one of its trusted aspects, inherited ones included, at trust 2 or more.
                // Example: child A matches, none of A's children match, and A trusts aspect x at
                // 1, so A is rejected and the loop moves on to the next child.
                if (candidateBucket == null) {
                    boolean foundTrustedAspect = false;
                    for (String trustedAspectName : bucket.getTrustedAspectNames()) {
                        int trust = bucket.getTrust(trustedAspectName);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Bucket {} ; Aspect {} ; trust = {} ; rule has = {}", new Object[] {this.getName(), trustedAspectName, trust, contextMapRuleSignature.matchesAspectName(trustedAspectName)});
                        }
                        if ((trust >= 2) && contextMapRuleSignature.matchesAspectName(trustedAspectName)) {
                            foundTrustedAspect = true;
                            break;
                        }
                    }
                    if (foundTrustedAspect) {
                        candidateBucket = bucket;
                    } else {
                        LOG.debug("Trusted aspect not found in bucket {}", bucket);
                    }
                }
                // The first child in list order that yields a bucket wins; later children are not
                // tested.
                if (candidateBucket != null) {
                    LOG.debug("OK : Rule {} should be placed in {}", filteredContextMapRuleSignature, candidateBucket);
                    return candidateBucket;
                }
            }
        }
        LOG.debug("Rule {} should NOT be placed in any children of {}", filteredContextMapRuleSignature, this);
        return null;
    }

    /**
     * Takes the maximum over own and inherited aspect trusts, starting from 0, so a bucket with no
     * trusted aspects returns 0.
     */
    public int getHighestAspectTrust() {

        int highestTrust = 0;
        for (String trustedAspectName : this.getTrustedAspectNames()) {
            int trust = getTrust(trustedAspectName);
            if (trust > highestTrust) {
                highestTrust = trust;
            }
        }
        return highestTrust;
    }

    /**
     * True as soon as any bucket rule's matcher accepts the signature; rules are tested in list
     * order and an empty list gives false.
     */
    public boolean matchesBucketRule(ContextMapRuleSignature contextMapRuleSignature) {
        int count = 0;
        int max = bucketRules.size();
        for (ContextMapRuleBucketRule contextMapRuleBucketRule : bucketRules) {
            count++;
            if (LOG.isTraceEnabled()) {
                LOG.trace("Testing rule " + count + " of " + max + " in bucket " + this.getName() + " : " + contextMapRuleBucketRule.getEvidenceMatcher());
            }
            if (contextMapRuleBucketRule.getEvidenceMatcher().matches(contextMapRuleSignature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evidence counterpart of matchesBucketRule, with the same any-match rule and false on no
     * bucket rules.
     */
    public boolean matches(Evidence evidence) {
        for (ContextMapRuleBucketRule contextMapRuleBucketRule : bucketRules) {
            if (contextMapRuleBucketRule.getEvidenceMatcher().matches(evidence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derived from name only, matching equals; a null name hashes as 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Reports list sizes rather than contents and the parent's name rather than the parent, so
        // a null list or root bucket prints safely and the tree is not walked.
        return new ToStringCreator(this).append("name", name).append("buckets", (buckets == null ? 0 : buckets.size())).append("bucketRules", (bucketRules == null ? 0 : bucketRules.size())).append("rules", (rules == null ? 0 : rules.size())).append("parentBucket", (parent == null ? null : parent.getName())).toString();
    }

    public String getLabel() {
        return getName();
    }

    /**
     * With no filters the same evidence instance is returned; otherwise a builder wired to the
     * publisher applies each filter under its own name, in list order, and builds new evidence.
     */
    public Evidence filter(Evidence evidence, ContextMapMessageProcessor eventPublisher) {
        final Evidence filteredEvidence;
        if (!getFilters().isEmpty()) {
            RepositoryEvidenceBuilder builder = new RepositoryEvidenceBuilder();
            builder.withPublisher(eventPublisher).with(evidence);
            for (EvidenceFunction filter : getFilters()) {
                builder.transform(filter.getName(), filter);
            }
            filteredEvidence = builder.build();
        } else {
            filteredEvidence = evidence;
        }
        return filteredEvidence;
    }

    /**
     * Filters from the root down: the recursive parent call runs first, so ancestor filters are
     * applied before this bucket's own. Only filters whose name equals the matcher's name apply,
     * each to the previous filtered value; with matching filters at root and child, the root's
     * output is fed to the child's.
     */
    public void filter(ContextMapRule contextMapRule) {
        if (parent != null)
            parent.filter(contextMapRule);

        EvidenceMatcher evidenceMatcher = contextMapRule.getEvidenceMatcher();
        for (EvidenceFunction filter : getFilters()) {
            if (filter.getName().equals(evidenceMatcher.getName())) {
                evidenceMatcher.setFilteredValue(filter.apply(evidenceMatcher.getFilteredValue()));
            }
        }
    }

    /**
     * Migrate the contents of this bucket onto an existing matching bucket, where this structure name matches said bucket
     * 
     * @param bucket
     *            is merged
     */
    public void mergeInto(ContextMapRuleBucket bucket) {
        // Moves this bucket's children, filters and bucket rules onto the target. Children of the
        // target absent from this bucket are detached, the target's own rules are cleared without
        // taking this bucket's rules, and trusts and match settings are left alone.
        LOG.debug("Merging bucket {} into {}", this, bucket);
        if (bucket == this) {
            throw new IllegalStateException("Merging bucket into itself is not allowed");
        }
        // A target without a name adopts this name; two different non-null names cause
        // IllegalStateException.
        if (bucket.name == null) {
            bucket.name = this.name;
        } else if ((this.name != null) && !this.name.equals(bucket.name)) {
            throw new IllegalStateException("Cannot change bucket name from " + bucket.name + " to " + this.name);
        }

        // Ensure child buckets are merged into corresponding bucket
        Map<String, ContextMapRuleBucket> currentBuckets = new HashMap<String, ContextMapRuleBucket>();
        // Records the target's children by name before clearBuckets detaches them, so a same-named
        // child can still be found as the merge destination below.
        for (ContextMapRuleBucket childBucket : bucket.getBuckets()) {
            currentBuckets.put(childBucket.getName(), childBucket);
        }
        // The target's children are detached before this bucket's children are re-parented onto it.
        // A same-named existing child of the target receives the matching child's contents and is kept.
        // Children, filters and bucket rules are moved by reference, not copied, so their parent
        // or bucket field now points at the target.
        bucket.clearBuckets();
        for (ContextMapRuleBucket childBucket : buckets) {
            LOG.debug("Preparing bucket {} for adding to {}", childBucket.getName(), this.name);
            ContextMapRuleBucket childBucketToAdd = currentBuckets.get(childBucket.getName());
            if ((childBucketToAdd != null) && (childBucketToAdd != childBucket)) {
                childBucket.mergeInto(childBucketToAdd);
            } else {
                childBucketToAdd = childBucket;
            }
            bucket.addToBuckets(childBucketToAdd);
        }
        // Renumbers after the rebuild so each child's stored index matches its new list position.
        bucket.resetBucketIndexes();

        // The target's filters are replaced wholesale; this bucket's filters stay in its own list
        // but now point their bucket at the target.
        bucket.clearFilters();
        for (EvidenceFunction filter : this.getFilters()) {
            bucket.addToFilters(filter);
        }

        // Bucket rules move the same way as filters, replacing the target's set.
        bucket.clearBucketRules();
        for (ContextMapRuleBucketRule contextMapRuleBucketRule : getBucketRules()) {
            bucket.addToBucketRules(contextMapRuleBucketRule);
        }

        bucket.clearRules();
    }

    @Override
    public ContextMapRuleBucket clone() {
        return clone(RepositoryCloneConfiguration.DEFAULT);
    }

    /**
     * Deep copy: rules, bucket rules, filters and child buckets are cloned recursively with the
     * same configuration, and trusts are copied through putTrust, which checks their range again.
     */
    public ContextMapRuleBucket clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        ContextMapRuleBucket clone = new ContextMapRuleBucket(this.name);
        for (ContextMapRule rule : rules) {
            clone.addToRules(rule.clone(repositoryCloneConfiguration));
        }
        for (ContextMapRuleBucketRule bucketRule : this.bucketRules) {
            clone.addToBucketRules(bucketRule.clone(repositoryCloneConfiguration));
        }
        for (EvidenceFunction filter : this.evidenceFilters) {
            clone.addToFilters(filter.clone(repositoryCloneConfiguration));
        }
        for (String aspectName : trusts.keySet()) {
            clone.putTrust(aspectName, trusts.get(aspectName));
        }
        // Each child clone first inherits the original child's parent, which is this bucket, then
        // addToBuckets re-points it at the new clone.
        for (ContextMapRuleBucket bucket : buckets) {
            clone.addToBuckets(bucket.clone(repositoryCloneConfiguration));
        }
        // When release is requested the original is handed to the repository if one is configured,
        // then its lists and trusts are nulled; since the configuration is passed down, every
        // cloned descendant is released too, and the originals cannot be used afterwards.
        if (repositoryCloneConfiguration.isReleaseBucketAfterClone()) {
            // if a repository is available, release this bucket in it
            if (repositoryCloneConfiguration.getRepository() != null) {
                repositoryCloneConfiguration.getRepository().release(repositoryCloneConfiguration.getSession(), this);
            }
            // drop the contents of the original bucket
            this.evidenceFilters = null;
            this.trusts = null;
            this.buckets = null;
            this.bucketRules = null;
            this.rules = null;
        }
        // Settings are copied after the contents, and the clone keeps the original's parent
        // reference without being added to that parent's child list.
        clone.acceptableMatchDistance = this.acceptableMatchDistance;
        clone.maxMatchNotFoundBetterCount = this.maxMatchNotFoundBetterCount;
        clone.trieMatch = this.trieMatch;
        clone.levensteinDistanceScan = this.levensteinDistanceScan;
        clone.parent = this.parent;
        return clone;
    }

    public int getAcceptableMatchDistance() {
        // Null means unset and reads as -1.
        return (acceptableMatchDistance == null ? -1 : acceptableMatchDistance.intValue());
    }

    public void setAcceptableMatchDistance(int acceptableMatchDistance) {
        this.acceptableMatchDistance = acceptableMatchDistance;
    }

    public int getMaxMatchNotFoundBetterCount() {
        return (maxMatchNotFoundBetterCount == null ? -1 : maxMatchNotFoundBetterCount.intValue());
    }

    public void setMaxMatchNotFoundBetterCount(int maxMatchNotFoundBetterCount) {
        this.maxMatchNotFoundBetterCount = maxMatchNotFoundBetterCount;
    }

    public boolean isTrieMatch() {
        // Null means unset and reads as true.
        return (trieMatch == null ? true : trieMatch.booleanValue());
    }

    public void setTrieMatch(boolean trieMatch) {
        this.trieMatch = trieMatch;
    }

    public boolean isLevensteinDistanceScan() {
        return (levensteinDistanceScan == null ? true : levensteinDistanceScan.booleanValue());
    }

    public void setLevensteinDistanceScan(boolean levensteinDistanceScan) {
        this.levensteinDistanceScan = levensteinDistanceScan;
    }

    /**
     * Orders rules by ascending priority, with null entries first.
     */
    public void sortRules() {
        LOG.debug("Sorting bucket rules for {} : size = {}", this.getName(), rules.size());
        Collections.sort(rules, new Comparator<ContextMapRule>() {

            @Override
            public int compare(ContextMapRule rule1, ContextMapRule rule2) {
                if (rule1 == null) {
                    return (rule2 == null ? 0 : -1);
                }
                if (rule2 == null) {
                    return 1;
                }
                return (rule1.getPriority() - rule2.getPriority());
            }

        });
        if (rules.isEmpty() == false) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sorted bucket rules for {} - last rule is {}", this.getName(), rules.get(rules.size() - 1));
            }
        }
    }

    public void putTrust(String aspectName, Integer trust) {
        // Rejects values outside the MINIMUM_TRUST to MAXIMUM_TRUST range from Constants.Context
        // before storing them.
        if ((trust > Constants.Context.MAXIMUM_TRUST) || (trust < Constants.Context.MINIMUM_TRUST)) {
            throw new InvalidRepositoryStateException("Trust must be between 0 and 100");
        }
        trusts.put(aspectName, trust);
    }

    public void clearTrusts() {
        trusts.clear();
    }

    /**
     * Own value first; if flattened it is returned as is, possibly null, otherwise a missing value
     * is looked up through the parent chain, giving null when no ancestor has it.
     */
    public Integer getTrust(String aspectName) {
        Integer trust = trusts.get(aspectName);

        if (flattened) {
            return trust;
        }

        if ((trust == null) && (parent != null)) {
            trust = parent.getTrust(aspectName);
        }
        return trust;
    }

    /**
     * Unflattened non-root buckets return a new set joining own and ancestor names; otherwise the
     * trust map's own key set view is returned.
     */
    public Set<String> getTrustedAspectNames() {
        // Do not cascade if flattened
        if (!flattened && parent != null) {
            Set<String> keySet = new HashSet<String>();
            keySet.addAll(trusts.keySet());
            keySet.addAll(parent.getTrustedAspectNames());
            return keySet;
        }
        return trusts.keySet();
    }

    /**
     * flattened is cleared first so the lookups below still reach the parents; each inherited
     * value is then stored locally and children are flattened recursively. Example: root trusts
     * {a: 5} and a child holds none, so after flatten the child stores {a: 5}. flattened is
     * transient, so a freshly loaded bucket is unflattened.
     */
    public ContextMapRuleBucket flatten() {
        // Copy up values from parents (if necessary)
        flattened = false;
        for (String aspectName : getTrustedAspectNames()) {
            Integer trust = getTrust(aspectName);
            this.putTrust(aspectName, trust);
        }
        for (ContextMapRuleBucket bucket : buckets) {
            bucket.flatten();
        }
        flattened = true;
        return this;
    }

    /**
     * Test to see if this bucket should modify the context map rule aspect with aspectName
     */
    public boolean shouldBucketEnhanceAspect(MutableContextMap contextMap, String aspectName) {
        // True when the bucket's trust for the aspect is non-zero and the map either lacks the
        // aspect or holds it at lower trust. Example: bucket trust 50 against map trust 40 gives
        // true, 50 against 50 gives false, and bucket trust 0 always gives false.
        int bucketAspectTrust = this.getTrust(aspectName);
        return ((bucketAspectTrust != 0) && (!contextMap.containsKey(aspectName) || (bucketAspectTrust > contextMap.get(aspectName).getMetaData().getTrust())));
    }

}
