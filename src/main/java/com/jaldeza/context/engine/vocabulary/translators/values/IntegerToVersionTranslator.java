/*
 * Converts between an Integer and a version built from it; translating back keeps only the major
 * version, so any minor or incremental part of a version is dropped.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

public class IntegerToVersionTranslator implements ValueTranslator<Integer, Version> {
    private static final long serialVersionUID = 4379395533240282292L;

    @Override
    public Version translate(Integer propertyValue) {
        return new GenericVersion(propertyValue);
    }

    @Override
    public Integer translateBack(Version propertyValue) {
        return propertyValue.getMajorVersion();
    }
}
