/*
 * Accepts all evidence and every context map rule signature unconditionally, with the fixed label
 * "true" and no name. Both public matches methods return true without reading their arguments, so
 * matchesInternal has no role and throws if called.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Matches everything.
 */
@Entity
@DiscriminatorValue("true")
public class TrueMatcher extends EvidenceMatcher {

    public TrueMatcher() {
        this(true);
    }

    /**
     * A null name is passed up; the label is built only when the flag is set, so a clone made
     * without label cloning skips it.
     */
    public TrueMatcher(boolean initialiseLabel) {
        super(null, initialiseLabel);
        if (initialiseLabel) {
            initialiseLabel();
        }
    }

    @Override
    public boolean matches(Evidence evidence) {
        return true;
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        return true;
    }

    @Override
    public String createLabel() {
        return "true";
    }

    @Override
    protected boolean matchesInternal(String argument) {
        throw new UnsupportedOperationException("matchesInternal should never be called in " + getClass().getName());
    }

    @Override
    public TrueMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // Declared to return TrueMatcher rather than EvidenceMatcher, so callers get the concrete
        // type without a cast.
        return new TrueMatcher(repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public String getClassName() {
        return TrueMatcher.class.getName();
    }
}
