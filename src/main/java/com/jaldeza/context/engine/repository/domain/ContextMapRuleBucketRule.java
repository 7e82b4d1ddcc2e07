/*
 * Persistent rule that ties one bucket to one evidence matcher, cached read-write by Hibernate.
 * The matcher is owned by the rule, since every persistence operation cascades to it, while the
 * bucket is only referenced. Cloning deep-copies the matcher through its own configuration-aware
 * clone and returns a copy with no bucket and the default id, so the caller must attach it with
 * setBucket. toString reads the bucket's name only when a bucket is set.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.springframework.core.style.ToStringCreator;

/**
 * A rule of a bucket, relating the bucket to evidence through its evidence matcher.
 */
@Entity
@Table(name = "CONTEXT_BUCKET_RULE")
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ContextMapRuleBucketRule implements Cloneable, Serializable
{
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    /**
     * Cascade ALL means saving, merging or deleting the rule does the same to its matcher.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private EvidenceMatcher evidenceMatcher;

    /**
     * No cascade here, so removing a rule leaves its bucket untouched.
     */
    @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private ContextMapRuleBucket bucket;

    /**
     * Leaves the matcher null; the no-argument form serves JPA and clone, which fills the matcher
     * itself.
     */
    public ContextMapRuleBucketRule() {
    }

    public ContextMapRuleBucketRule(EvidenceMatcher evidenceMatcher)
    {
        this.evidenceMatcher = evidenceMatcher;

    }

    public ContextMapRuleBucket getBucket()
    {
        return bucket;
    }

    public void setBucket(ContextMapRuleBucket bucket)
    {
        this.bucket = bucket;
    }

    public EvidenceMatcher getEvidenceMatcher()
    {
        return evidenceMatcher;
    }

    public void setEvidenceMatcher(EvidenceMatcher evidenceMatcher)
    {
        this.evidenceMatcher = evidenceMatcher;
    }

    @Override
    public ContextMapRuleBucketRule clone()
    {
        // Delegates with the default configuration so both clone forms share one copy path.
        return clone(RepositoryCloneConfiguration.DEFAULT);
    }

    public ContextMapRuleBucketRule clone(RepositoryCloneConfiguration repositoryCloneConfiguration)
    {
        final ContextMapRuleBucketRule bucketRule = new ContextMapRuleBucketRule();

        // The copy gets its own matcher clone rather than sharing this instance's, so the two
        // rules never point at one matcher row.
        bucketRule.evidenceMatcher = evidenceMatcher.clone(repositoryCloneConfiguration);

        return bucketRule;
    }

    @Override
    public String toString()
    {
        // Requires a non-null matcher, whereas a missing bucket prints as null.
        return new ToStringCreator(this)
                .append("matcher", getEvidenceMatcher().toString())
                .append("bucket", bucket == null ? null : bucket.getName())
                .toString();
    }
}
