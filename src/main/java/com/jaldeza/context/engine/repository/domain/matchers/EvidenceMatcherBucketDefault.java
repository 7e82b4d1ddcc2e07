/*
 * A persisted matcher, stored under the "bucketDefault" discriminator, that holds a single value
 * and no name. It accepts every argument passed to matchesInternal but never matches a rule
 * signature. It also reports a fixed default priority of 100.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The default of a bucket, setting a default value for the bucket. It can have only one value and no children.
 */
@Entity
@DiscriminatorValue(value = "bucketDefault")
public class EvidenceMatcherBucketDefault extends EvidenceMatcher {
    private static final int DEFAULT_PRIORITY_FOR_BUCKET_DEFAULT_MATCHER = 100;

    public EvidenceMatcherBucketDefault() {
    }

    public EvidenceMatcherBucketDefault(String value) {
        this(value, true);
    }

    /**
     * Passes a null name to the superclass, then sets the value before calling initialiseLabel, so
     * a label built from the value can include it.
     */
    public EvidenceMatcherBucketDefault(String value, boolean initialiseLabel) {
        super(null, initialiseLabel);
        setValue(value);
        initialiseLabel();
    }

    @Override
    protected boolean matchesInternal(String argument) {
        // Every argument is accepted, including null.
        return true;
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        // No rule signature ever matches, whatever it holds.
        return false;
    }

    @Override
    public String createLabel() {
        // For value "x" the label is "bucket default x"; a null value gives "bucket default null".
        return "bucket default " + getValue();
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // The value is always copied; only label cloning follows the configuration.
        return new EvidenceMatcherBucketDefault(getValue(), repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public int getDefaultPriority() {
        return DEFAULT_PRIORITY_FOR_BUCKET_DEFAULT_MATCHER;
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherBucketDefault.class.getName();
    }

    @Override
    protected boolean isAppliedToEvidenceMatching() {
        return true;
    }
}
