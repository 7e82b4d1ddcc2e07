/*
 * Keeps a copy of a ContextMapRule's evidence matcher name, value and class name, plus the aspect
 * keys of its context, so rules can be compared or transformed without touching the rule itself.
 * filterWith gives a new signature whose filtered value is the function's output, while value
 * keeps the unfiltered original and this instance is left unchanged. Chained filterWith calls
 * compose, because each one applies to the previous filtered value.
 */
package com.jaldeza.context.engine.repository.domain.signatures;

import com.jaldeza.context.common.lang.Function;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.style.ToStringCreator;

public class ContextMapRuleSignature implements Cloneable {

    private String name;
    private String value;
    /**
     * Starts equal to value and only changes on copies made by filterWith.
     */
    private String filteredValue;
    private String evidenceMatcherClassName;
    private Set<String> aspectNames;

    /**
     * Used only by clone, which fills every field itself without needing a ContextMapRule.
     */
    private ContextMapRuleSignature() {
    }

    public ContextMapRuleSignature(final ContextMapRule contextMapRule) {
        this.name = contextMapRule.getEvidenceMatcher().getName();
        this.value = contextMapRule.getEvidenceMatcher().getValue();
        this.filteredValue = contextMapRule.getEvidenceMatcher().getValue();
        this.evidenceMatcherClassName = contextMapRule.getEvidenceMatcher().getClassName();
        // With no context, aspectNames stays null, and matchesAspectName reads that as "applies to
        // every aspect" rather than "applies to none".
        if (contextMapRule.getContext() != null) {
            this.aspectNames = new HashSet<String>();
            aspectNames.addAll(contextMapRule.getContext().keySet());
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getFilteredValue() {
        return filteredValue;
    }

    public String getEvidenceMatcherClassName() {
        return evidenceMatcherClassName;
    }

    public boolean matchesAspectName(final String aspectName) {
        return aspectNames == null || aspectNames.contains(aspectName);
    }

    @Override
    public ContextMapRuleSignature clone() {
        ContextMapRuleSignature clone = new ContextMapRuleSignature();
        clone.name = name;
        clone.value = value;
        clone.filteredValue = this.filteredValue;
        clone.evidenceMatcherClassName = evidenceMatcherClassName;
        // The clone gets its own HashSet, so the two signatures never share a set. Null stays null
        // to keep the match-all meaning.
        if (aspectNames != null) {
            clone.aspectNames = new HashSet<String>();
            clone.aspectNames.addAll(aspectNames);
        }
        return clone;
    }

    @Override
    public String toString() {
        // aspectNames is left out of the text.
        return new ToStringCreator(this).
                append("name", name).
                append("value", value).
                append("evidenceMatcherClassName", evidenceMatcherClassName).
                append("filteredValue", filteredValue).
                toString();
    }

    /**
     * Works on a clone. For example, with an upper-casing function, value "abc" gives a clone with
     * filteredValue "ABC", while this signature keeps "abc".
     */
    public ContextMapRuleSignature filterWith(final Function<String, String> function) {
        ContextMapRuleSignature clone = clone();
        clone.filteredValue =
                function.apply(this.filteredValue);
        return clone;
    }
}
