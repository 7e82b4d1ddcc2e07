package com.jaldeza.context.engine.repository.domain.functions;

import com.jaldeza.context.common.lang.DebugRegexFunction;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;

import java.util.regex.Pattern;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Implementation of the EvidenceFunctionRegex.
 *
 */
@Entity
@DiscriminatorValue("regex")
public class EvidenceFunctionRegex extends EvidenceFunction {

    private Pattern compiledPattern;

    /**
     * For Hibernate reflection
     */
    public EvidenceFunctionRegex() {
    }

    /**
     * Construct the evidence function with the given regex, for example <code>.*</code>
     *
     * @param name  the evidence function name that must map to the name of an evidence filter
     * @param regex the regular expression to evaluate
     */
    public EvidenceFunctionRegex(String name, String regex) {
        super(name);
        setParameter(regex);
    }

    /**
     * Gets the pattern, also known as parameter
     *
     * @return the pattern
     */
    public String getPattern() {
        return getParameter();
    }

    @Override
    public String apply(String input) {
        if (input == null) {
            return null;
        }
        // Wraps the cached pattern on each call; the pattern itself is compiled only once per
        // instance.
        return new DebugRegexFunction(getCompiledPattern()).apply(input);
    }

    @Override
    public EvidenceFunction clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // The fresh instance recompiles its pattern on first use rather than sharing this one.
        return new EvidenceFunctionRegex(getName(), getParameter());
    }

    @Override
    public String createLabel() {
        return getName() + " ~ " + getPattern();
    }

    /**
     * Lazily compiles the pattern, surrounded by <code>.*</code> unless it is anchored with <code>^</code>
     *
     * @return the compiled pattern
     */
    public Pattern getCompiledPattern() {
        if (compiledPattern == null) {
            String extendedPattern = getPattern();
            // Unanchored patterns match anywhere: "abc" becomes ".*abc.*", while "^abc" becomes
            // "^abc.*".
            if (!getPattern().startsWith("^")) {
                extendedPattern = ".*" + extendedPattern;
            }
            // The trailing .* is always added, so a pattern need not cover the rest of the input.
            extendedPattern = extendedPattern + ".*";
            compiledPattern = Pattern.compile(extendedPattern);
        }
        return compiledPattern;
    }
}
