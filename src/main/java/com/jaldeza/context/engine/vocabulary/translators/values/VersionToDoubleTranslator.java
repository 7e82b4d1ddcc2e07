/*
 * Keeps only the major version as a double, so a version with major 17 gives 17.0; back, the
 * double's text such as 17.0 is parsed into a new GenericVersion.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

public class VersionToDoubleTranslator implements ValueTranslator<Version, Double> {

    private static final long serialVersionUID = 2478709756550652820L;

    @Override
    public Double translate(Version propertyValue) {
        return (double) propertyValue.getMajorVersion();
    }

    @Override
    public Version translateBack(Double propertyValue) {
        return new GenericVersion(String.valueOf(propertyValue));
    }
}
