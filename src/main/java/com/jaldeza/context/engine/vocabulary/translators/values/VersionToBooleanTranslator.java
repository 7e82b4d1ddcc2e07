/*
 * Treats a version as true when its major version is above zero, and maps true back to version 1
 * and false to version 0, so a version with major 2 gives true and comes back as 1.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

public class VersionToBooleanTranslator implements ValueTranslator<Version, Boolean> {

    private static final long serialVersionUID = 920144289552326464L;

    @Override
    public Boolean translate(Version propertyValue) {
        return propertyValue.getMajorVersion() > 0;
    }

    @Override
    public Version translateBack(Boolean propertyValue) {
        return new GenericVersion(propertyValue ? "1" : "0");
    }
}
