package com.jaldeza.context.engine.repository.domain.functions;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Implementation of the EvidenceFunctionTrim.
 *
 */
@Entity
@DiscriminatorValue("trim")
public class EvidenceFunctionTrim extends EvidenceFunction {

    /**
     * For Hibernate reflection
     */
    public EvidenceFunctionTrim() {
    }

    /**
     * Construct the evidence function with a trim.
     *
     * @param name the evidence function name that must map to the name of an evidence filter
     * @param from cut the value off at the first occurrence of this string, for example <code>test</code> your value
     *             will be <code>******test******dfsadf</code> -> <code>******</code>
     */
    public EvidenceFunctionTrim(String name, String from) {
        super(name);
        // from is required because apply passes it to indexOf.
        if (from == null) {
            throw new IllegalStateException("from must be set for " + getClass().getName());
        }
        setParameter(from);
    }

    /**
     * Gets from, known as parameter
     *
     * @return the from
     */
    public String getFrom() {
        return getParameter();
    }

    @Override
    public String apply(String input) {
        if (input == null) {
            return null;
        }
        // Example: "ab test cd" with from "test" gives "ab", cut before the match and then
        // trimmed. A match at index 0 gives an empty string.
        int i = input.indexOf(getFrom());
        if (i > -1) {
            return input.substring(0, i).trim();
        }
        // Without a match the input is returned as is, not trimmed.
        return input;
    }

    @Override
    public EvidenceFunction clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        return new EvidenceFunctionTrim(getName(), getFrom());
    }

    @Override
    public String createLabel() {
        return "trim from " + getFrom();
    }
}
