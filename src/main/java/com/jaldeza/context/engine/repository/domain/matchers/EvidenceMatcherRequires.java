/*
 * Matches by aspect name only: every piece of evidence is accepted, and a context map rule
 * signature matches when it has an aspect with this matcher's name. Evidence-level string matching
 * is switched off through isAppliedToEvidenceMatching, so matchesInternal is not expected to run
 * and throws if called.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("requires")
public class EvidenceMatcherRequires extends EvidenceMatcher {

    public EvidenceMatcherRequires() {
    }

    public EvidenceMatcherRequires(String name) {
        this(name, true);
    }

    public EvidenceMatcherRequires(String name, boolean initialiseLabel) {
        super(name, initialiseLabel);
        initialiseLabel();
    }

    /**
     * Accepts any evidence, null included, since the argument is not read.
     */
    @Override
    public boolean matches(Evidence evidence) {
        return true;
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        return contextMapRuleSignature.matchesAspectName(getName());
    }

    @Override
    public String createLabel() {
        return "requires " + getName();
    }

    @Override
    protected boolean matchesInternal(String argument) {
        throw new UnsupportedOperationException("matchesInternal should never be called in " + getClass().getName());
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // Only the name and the label flag are copied; this matcher holds no value to clone.
        return new EvidenceMatcherRequires(getName(), repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherRequires.class.getName();
    }

    @Override
    protected boolean isAppliedToEvidenceMatching() {
        return false;
    }
}
