/*
 * Matches evidence whose text equals a stored filtered value exactly, labels itself "<name> near
 * <filtered value>", and never matches a context map rule signature. The filtered value drives
 * matching, the label and the default priority, while the raw value is kept separately and may be
 * dropped when cloning.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("near")
public class EvidenceMatcherNear extends EvidenceMatcher {

    /**
     * Strict upper bound: only filtered values shorter than this take the short-value priority.
     */
    private static final int SHORT_VALUE_MAX_LENGTH = 20;

    private static final int DEFAULT_PRIORITY_FOR_SHORT_VALUES = 40;

    public EvidenceMatcherNear() {
    }

    public EvidenceMatcherNear(String name, String value) {
        this(name, value, value, true);
    }

    /**
     * Sets both value fields before initialiseLabel is called; the public constructor passes the
     * same string as both value and filtered value.
     */
    private EvidenceMatcherNear(String name, String value, String filteredValue, boolean initialiseLabel) {
        super(name, initialiseLabel);
        setValue(value);
        setFilteredValue(filteredValue);
        initialiseLabel();
    }

    @Override
    protected boolean matchesInternal(String argument) {
        // Missing or null evidence never matches.
        return argument != null && argument.equals(getFilteredValue());
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        return false;
    }

    @Override
    public String createLabel() {
        return getName() + " near " + getFilteredValue();
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // Name and filtered value are always carried over; the raw value is copied only when the
        // configuration asks for it, otherwise it becomes null.
        return new EvidenceMatcherNear(getName(), repositoryCloneConfiguration.isCloneMatcherValue() ? getValue() : null, getFilteredValue(), repositoryCloneConfiguration.isCloneMatcherLabel());
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherNear.class.getName();
    }

    @Override
    public int getDefaultPriority() {
        // For example "abc" (length 3) gives 40, while a value of exactly 20 characters falls
        // through to DEFAULT_PRIORITY.
        if (getFilteredValue().length() < SHORT_VALUE_MAX_LENGTH) {
            return DEFAULT_PRIORITY_FOR_SHORT_VALUES;
        }
        return DEFAULT_PRIORITY;
    }
}
