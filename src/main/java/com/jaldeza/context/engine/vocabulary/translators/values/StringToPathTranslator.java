/*
 * Renders a segment path as its toString text; parsing a string into a path is refused with
 * UnsupportedOperationException, so any String to path conversion routed here fails.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

public class StringToPathTranslator implements ValueTranslator<String, ContextSegmentPath> {

    private static final long serialVersionUID = 5552485711069519654L;

    @Override
    public ContextSegmentPath translate(String propertyValue) {
        throw new UnsupportedOperationException(
                "Conversion from " + String.class.getName() + " to " + ContextSegmentPath.class.getName()
                        + " is not supported by " + StringToPathTranslator.class.getSimpleName());
    }

    @Override
    public String translateBack(ContextSegmentPath propertyValue) {
        return propertyValue.toString();
    }

}
