package com.jaldeza.context.engine.repository.domain.functions;

import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Implementation of the EvidenceFunctionLowerCase.
 *
 */
@Entity
@DiscriminatorValue("lowerCase")
public class EvidenceFunctionLowerCase extends EvidenceFunction {

    /**
     * For Hibernate reflection
     */
    public EvidenceFunctionLowerCase() {
    }

    /**
     * Construct the evidence function with the lower case conversion of the value
     *
     * @param name the evidence function name that must map to the name of an evidence filter
     */
    public EvidenceFunctionLowerCase(String name) {
        super(name);
    }

    @Override
    public String apply(String input) {
        // Null passes through unchanged. toLowerCase uses the default locale, so results can
        // differ between JVM locales.
        return input == null ? null : input.toLowerCase();
    }

    @Override
    public EvidenceFunction clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // Keeps only the name; this function has no parameter to copy.
        return new EvidenceFunctionLowerCase(getName());
    }

    @Override
    public String createLabel() {
        return "lowercase";
    }
}
