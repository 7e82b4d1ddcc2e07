/*
 * A persisted matcher, stored under the "has" discriminator, that checks only that its name is
 * present. It matches evidence that has the name as a key, and a rule signature whose name equals
 * it. Both public matches methods are overridden, so the value-based matchesInternal hook is not
 * expected to run and throws if it is called. Cloning keeps the name and follows the configuration
 * only for the label.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Matches when the evidence contains an entry with the matcher's name.
 */
@Entity
@DiscriminatorValue(value = "has")
public class EvidenceMatcherHas extends EvidenceMatcher {
    public EvidenceMatcherHas() {
    }

    public EvidenceMatcherHas(String name) {
        this(name, true);
    }

    public EvidenceMatcherHas(String name, boolean initialiseLabel) {
        super(name, initialiseLabel);
        initialiseLabel();
    }

    @Override
    public boolean matches(Evidence evidence) {
        // Only the presence of the key is checked; the value under it is never read.
        return evidence.containsKey(getName());
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        // A signature with a null name never matches; otherwise the names must be equal.
        return contextMapRuleSignature.getName() != null && contextMapRuleSignature.getName().equals(getName());
    }

    @Override
    public String createLabel() {
        // For name "user" the label is "has user".
        return "has " + getName();
    }

    @Override
    protected boolean matchesInternal(String argument) {
        // Throwing here stops a name-only matcher from being judged on a value.
        throw new UnsupportedOperationException("matchesInternal should never be called in " + getClass().getName());
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        return new EvidenceMatcherHas(getName(), repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherHas.class.getName();
    }
}
