package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

/**
 * Translate double to boolean and vice versa. If the value is different than zero it will be represent as true
 * when translating to boolean otherwise to false.
 */
public class DoubleToBooleanTranslator implements ValueTranslator<Double, Boolean> {

    private static final long serialVersionUID = 3438019057371074683L;

    @Override
    public Boolean translate(Double propertyValue) {
        // Any non-zero value gives true, so 0.4 gives true, and NaN gives false.
        // A null value fails on unboxing.
        return propertyValue == 0 || propertyValue.isNaN() ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    public Double translateBack(Boolean propertyValue) {
        return propertyValue ? Double.valueOf(1) : Double.valueOf(0);
    }
}
