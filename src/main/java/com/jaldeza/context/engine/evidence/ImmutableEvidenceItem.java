/*
 * Holds one evidence value together with the name of the vocabulary that produced it. Both are set
 * only in construction: the public constructor chains to the private one-argument constructor and
 * then sets the name.
 */
package com.jaldeza.context.engine.evidence;

import com.jaldeza.context.api.resolution.EvidenceItem;

import org.springframework.core.style.ToStringCreator;

/**
 * An immutable EvidenceItem
 */
public class ImmutableEvidenceItem implements EvidenceItem {

    private Object value;
    private String vocabularyName;

    private ImmutableEvidenceItem(Object value) { this.value = value; };

    /**
     * @param value the evidence value
     * @param vocabularyName the name of the vocabulary that produced this EvidenceItem
     */
    public ImmutableEvidenceItem(Object value, String vocabularyName) {
        this(value);
        this.vocabularyName = vocabularyName;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        // A null value gives null here rather than the text "null".
        if (value == null) {
            return null;
        } else {
            // Strings are returned as they are, and other objects through toString, so an Integer
            // 42 gives "42".
            return value instanceof String ? (String) value : value.toString();
        }
    }

    @Override
    public String getVocabularyName() {
        return vocabularyName;
    }

    @Override
    public String toString() {
        return new ToStringCreator(this)
                .append("value", value)
                .append("vocabularyName", vocabularyName)
                .toString();
    }
}
