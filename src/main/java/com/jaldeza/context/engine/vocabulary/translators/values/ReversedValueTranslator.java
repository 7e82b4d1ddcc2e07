package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

/**
 * Translator which translates value using a given translator but reversed type arguments.
 *
 * @param <T> to generic type
 * @param <F> from generic type
 */
public class ReversedValueTranslator<T, F> implements ValueTranslator<T, F> {

    private static final long serialVersionUID = -2675767839137649706L;

    private ValueTranslator<F, T> valueTranslator;

    /**
     * The wrapped translator is held as given. Its directions are swapped, so translate calls its
     * translateBack.
     */
    public ReversedValueTranslator(ValueTranslator<F, T> valueTranslator) {
        this.valueTranslator = valueTranslator;
    }

    @Override
    public F translate(T value) {
        return valueTranslator.translateBack(value);
    }

    @Override
    public T translateBack(F value) {
        return valueTranslator.translate(value);
    }
}
