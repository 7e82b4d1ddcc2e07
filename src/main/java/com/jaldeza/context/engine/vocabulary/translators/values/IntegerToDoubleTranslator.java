package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

/**
 * Integer translator to double and vice versa. The translation back is always rounded to the nearest integer.
 */
public class IntegerToDoubleTranslator implements ValueTranslator<Integer, Double> {

    private static final long serialVersionUID = 9140357085013179964L;

    @Override
    public Double translate(Integer propertyValue) {
        return Double.valueOf(propertyValue);
    }

    @Override
    public Integer translateBack(Double propertyValue) {
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
        return Integer.valueOf((int) Math.round(propertyValue));
    }
}
