/*
 * Gives a named aspect definition that falls back, property by property, to the aspect of the same
 * name in a fallback vocabulary. The fallback aspect is looked up again on every call, so the
 * fallback's later changes show through.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.internal.api.definition.MutableAspectDefinition;

import java.util.HashSet;
import java.util.Set;

public class ExtendedAspectDefinition extends DefaultMutableAspectDefinition implements MutableAspectDefinition {

    private static final long serialVersionUID = 8268785715345956032L;

    private ContextVocabulary fallbackVocabulary = null;

    public ExtendedAspectDefinition(ContextVocabulary fallbackVocabulary, String aspectName) {
        super(aspectName);
        if (fallbackVocabulary == null) {
            throw new IllegalArgumentException("fallbackVocabulary must be specified when creating an " +
                    ExtendedAspectDefinition.class.getSimpleName());
        }
        this.fallbackVocabulary = fallbackVocabulary;
    }

    @Override
    public Set<String> keySet() {
        // This is a union with no defined order. For example, own keys {a, b} and fallback keys
        // {b, c} give {a, b, c}.
        Set<String> combinedKeySet = new HashSet<>();
        combinedKeySet.addAll(super.keySet());
        if (getFallbackAspectDefinition() != null) {
            combinedKeySet.addAll(getFallbackAspectDefinition().keySet());
        }
        return combinedKeySet;
    }

    @Override
    public ContextPropertyDefinition get(String localPropertyName) {
        // A locally put property always wins. Because the inherited isIdentifier calls get, it
        // falls back too.
        ContextPropertyDefinition contextPropertyDefinition = super.get(localPropertyName);
        if ((contextPropertyDefinition == null) && (getFallbackAspectDefinition() != null)) {
            contextPropertyDefinition = getFallbackAspectDefinition().get(localPropertyName);
        }
        return contextPropertyDefinition;
    }

    private AspectDefinition getFallbackAspectDefinition() {
        // This returns null when the fallback vocabulary has no aspect with this name.
        return fallbackVocabulary.get(getName());
    }
}
