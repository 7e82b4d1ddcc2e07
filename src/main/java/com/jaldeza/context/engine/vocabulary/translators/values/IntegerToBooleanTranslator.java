package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

/**
 * Translate integer to boolean, 0 means false, any other value means true; true translates back to 1.
 */
public class IntegerToBooleanTranslator implements ValueTranslator<Integer, Boolean> {

    private static final long serialVersionUID = 150414692632776436L;

    @Override
    public Boolean translate(Integer propertyValue) {
        // Any non-zero value, including -1, is true. A null value throws a NullPointerException on
        // unboxing.
        return 0 != propertyValue ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public Integer translateBack(Boolean propertyValue) {
        return propertyValue ? Integer.valueOf(1) : Integer.valueOf(0);
    }
}
