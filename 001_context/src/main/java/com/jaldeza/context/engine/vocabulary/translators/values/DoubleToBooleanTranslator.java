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
        // The value is rounded first, so 0.4 gives false, 0.5 gives true, and NaN rounds to 0 and
        // gives false. A null value fails on unboxing.
        return Math.round(propertyValue) == 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    public Double translateBack(Boolean propertyValue) {
        return propertyValue ? Double.valueOf(1) : Double.valueOf(0);
    }
}
