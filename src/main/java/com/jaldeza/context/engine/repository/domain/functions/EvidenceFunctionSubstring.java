package com.jaldeza.context.engine.repository.domain.functions;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the EvidenceFunctionSubstring.
 *
 */
@Entity
@DiscriminatorValue("substring")
public class EvidenceFunctionSubstring extends EvidenceFunction {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceFunctionSubstring.class);

    /**
     * For Hibernate reflection
     */
    public EvidenceFunctionSubstring() {
    }

    /**
     * Construct the evidence function with a substring
     *
     * @param name the evidence function name that must map to the name of an evidence filter
     * @param from extract substring from the character, for example <code>test</code> if size is <code>5</code>
     *             will extract the substring <code>******test******</code> -> <code>test*</code>
     * @param size if <code>null</code> will extract till the end
     */
    public EvidenceFunctionSubstring(String name, String from, String size) {
        super(name);
        // from is required because apply passes it to indexOf.
        if (from == null) {
            throw new IllegalStateException("from must be set for " + getClass().getName());
        }
        setParameter(from);
        // A null size leaves the int parameter unset, read as 0, meaning "to the end". A
        // non-numeric size throws NumberFormatException.
        if (size != null) {
            setIntParameter(Integer.parseInt(size));
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Creating " + getClass().getSimpleName() + " with name " + name + " from " + from + " with size " + size);
        }
    }

    /**
     * Gets from, known as parameter
     *
     * @return from
     */
    public String getFrom() {
        return getParameter();
    }

    /**
     * Gets size
     *
     * @return size
     */
    public int getSize() {
        return getIntParameter();
    }

    @Override
    public String apply(String input) {
        if (input == null) {
            return null;
        }
        int i = input.indexOf(getFrom());
        if (i > -1) {
            int size = getSize();
            // Example: input "abctest12" with from "test": size 2 gives "te", and size 0 or 10
            // gives "test12".
            if (size == 0 || i + size > input.length()) {
                return input.substring(i);
            }
            return input.substring(i, i + size);
        }
        // No match leaves the value untouched rather than emptying it.
        return input;
    }

    @Override
    public EvidenceFunction clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // An unset size clones as "0", which apply treats the same as null.
        return new EvidenceFunctionSubstring(getName(), getFrom(), String.valueOf(getSize()));
    }

    @Override
    public String createLabel() {
        return "substring from " + getFrom() + (getSize() > 0 ? " with size > " + getSize() : "");
    }
}
