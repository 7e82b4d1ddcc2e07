package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.internal.api.definition.MutableAspectDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

/**
 * A simple implementation of a MutableContextVocabulary which creates
 * {@link DefaultMutableAspectDefinition}s for its aspects.
 *
 * @see MutableContextVocabulary
 * @see com.jaldeza.context.api.definition.ContextPropertyDefinition
 * @see com.jaldeza.context.engine.vocabulary.AbstractContextVocabulary
 */
public class DefaultMutableContextVocabulary extends AbstractContextVocabulary implements MutableContextVocabulary {

    private static final long serialVersionUID = 541324359565932807L;

    /**
     * All vocabularies built with the no-argument constructor share this id, so they replace each
     * other when put into a ContextVocabularyMap by id.
     */
    private static final String DEFAULT_ID = "unknown-default-mutable-vocabulary";

    private String id; // the id of the vocabulary, used with a {@link ContextVocabularyMap} as the lookup key for a vocabulary

    /**
     * Constructs an empty vocabulary with the vocabulary Id set to {@link #DEFAULT_ID} - consider using {@link
     * #DefaultMutableContextVocabulary(String)} instead.
     *
     * @see #DefaultMutableContextVocabulary(String)
     * @deprecated use {@link #DefaultMutableContextVocabulary(String)} (which allows the Vocabulary Id to be set)
     */
    @Deprecated
    public DefaultMutableContextVocabulary() {
        this(DEFAULT_ID); // NOTE : this constructor is deprecated.
    }

    /**
     * Constructs empty vocabulary with a given vocabulary Id.
     *
     * @param id the Vocabulary Id to assign to this Vocabulary.
     */
    public DefaultMutableContextVocabulary(String id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * The default vocabulary Id is {@link DefaultMutableContextVocabulary#DEFAULT_ID}.
     */
    @Override
    public String getId() {
        return this.id;
    }

    @Override
    protected MutableAspectDefinition createAspectDefinition(String aspectName) {
        // Plain aspects without any fallback lookup.
        return new DefaultMutableAspectDefinition(aspectName);
    }

    /**
     * Assigns this vocabulary a new Id (i.e. overrides the existing vocabulary id).
     *
     * @param id the new id to assign to this vocabulary.
     */
    public void setId(String id) {
        // A ContextVocabularyMap keeps the id used at put time as its key, so renaming afterwards
        // does not re-key the entry.
        this.id = id;
    }
}
