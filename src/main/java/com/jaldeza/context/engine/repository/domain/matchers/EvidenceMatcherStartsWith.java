/*
 * Matches evidence text that begins with a stored filtered value and labels itself "<name> starts
 * with <filtered value>". The raw value is kept apart from the filtered one and is copied on clone
 * only when the configuration allows it.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("startsWith")
public class EvidenceMatcherStartsWith extends EvidenceMatcher {

    public EvidenceMatcherStartsWith() {
    }

    public EvidenceMatcherStartsWith(String name, String value) {
        this(name, value, value, true);
    }

    private EvidenceMatcherStartsWith(String name, String value, String filteredValue, boolean initialiseLabel) {
        super(name, initialiseLabel);
        setValue(value);
        setFilteredValue(filteredValue);
        initialiseLabel();
    }

    @Override
    protected boolean matchesInternal(String argument) {
        // A null argument never matches; an empty filtered value matches any non-null argument,
        // for example "" against "abc".
        return argument != null && argument.startsWith(getFilteredValue());
    }

    @Override
    public String createLabel() {
        return getName() + " starts with " + getFilteredValue();
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // Name and filtered value always survive cloning; the raw value becomes null unless value
        // cloning is enabled.
        return new EvidenceMatcherStartsWith(getName(), repositoryCloneConfiguration.isCloneMatcherValue() ? getValue() : null, getFilteredValue(), repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherStartsWith.class.getName();
    }
}
