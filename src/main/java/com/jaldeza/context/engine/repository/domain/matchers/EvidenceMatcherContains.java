/*
 * A persisted matcher, stored under the "contains" discriminator, that tests whether an argument
 * string contains its filtered value. The public constructor sets the value and the filtered value
 * to the same string. A clone may drop the value, depending on the configuration, but always keeps
 * the name and the filtered value. Matching and the label read only the filtered value, so a clone
 * behaves the same as the original.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Matches when the evidence value contains the filtered value.
 */
@Entity
@DiscriminatorValue(value = "contains")
public class EvidenceMatcherContains extends EvidenceMatcher {
    public EvidenceMatcherContains() {
    }

    public EvidenceMatcherContains(String name, String value) {
        this(name, value, value, true);
    }

    /**
     * Being private, this constructor lets the value and the filtered value differ only through
     * clone.
     */
    private EvidenceMatcherContains(String name, String value, String filteredValue, boolean initialiseLabel) {
        super(name, initialiseLabel);
        setValue(value);
        setFilteredValue(filteredValue);
        initialiseLabel();
    }

    @Override
    protected boolean matchesInternal(String argument) {
        // A null argument never matches; an empty filtered value matches every non-null argument.
        return argument != null && argument.contains(getFilteredValue());
    }

    @Override
    public String createLabel() {
        // For name "host" and filtered value "prod" the label is "host contains prod", even when a
        // clone has dropped the value.
        return getName() + " contains " + getFilteredValue();
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        return new EvidenceMatcherContains(getName(), repositoryCloneConfiguration.isCloneMatcherValue() ? getValue() : null, getFilteredValue(),
                repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherContains.class.getName();
    }
}
