/*
 * Layers a vocabulary of its own aspects over a required fallback vocabulary. Aspect names are the
 * union of both, and an aspect of its own shadows the fallback's aspect of the same name. Aspects
 * it creates are ExtendedAspectDefinitions, so their missing properties resolve against the
 * fallback. The id stays null until setId is called.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.internal.api.definition.MutableAspectDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

import java.util.LinkedHashSet;
import java.util.Set;

public class DefaultExtendedVocabulary extends AbstractContextVocabulary implements ExtendedVocabulary, MutableContextVocabulary {

    private static final long serialVersionUID = 3486761688505294035L;

    private ContextVocabulary fallbackVocabulary = null;

    private String id;

    public DefaultExtendedVocabulary(ContextVocabulary fallbackVocabulary) {
        this.fallbackVocabulary = fallbackVocabulary;
        // Rejecting a null fallback lets keySet, get and createAspectDefinition use it without
        // null checks.
        if (fallbackVocabulary == null) {
            throw new IllegalArgumentException("fallback vocabulary must be specified when creating a " +
                    DefaultExtendedVocabulary.class.getSimpleName());
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Set<String> keySet() {
        // The insertion order puts this vocabulary's names first, then fallback names not already
        // present.
        Set<String> combinedKeySet = new LinkedHashSet<>();
        combinedKeySet.addAll(super.keySet());
        combinedKeySet.addAll(fallbackVocabulary.keySet());
        return combinedKeySet;
    }

    @Override
    public AspectDefinition get(String aspectName) {
        // An own definition hides the fallback's whole aspect of that name, not just its matching
        // properties.
        if (super.get(aspectName) != null) {
            return super.get(aspectName);
        }
        return fallbackVocabulary.get(aspectName);
    }

    @Override
    public ContextVocabulary getFallback() {
        return fallbackVocabulary;
    }

    @Override
    protected MutableAspectDefinition createAspectDefinition(String aspectName) {
        // Each aspect created here keeps a reference to the fallback, so its property lookups can
        // fall through per property.
        return new ExtendedAspectDefinition(fallbackVocabulary, aspectName);
    }

    public void setId(String id) {
        this.id = id;
    }
}
