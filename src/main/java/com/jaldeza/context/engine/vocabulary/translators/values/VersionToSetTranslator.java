/*
 * Wraps a version's text as a one-element set; the reverse direction always throws
 * RuntimeContextException, so the registry's Set to Version entry fails whenever it is used.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.exception.RuntimeContextException;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.HashSet;
import java.util.Set;

public class VersionToSetTranslator implements ValueTranslator<Version, Set<String>> {

    private static final long serialVersionUID = 4672509082908779714L;

    @Override
    public Set<String> translate(Version propertyValue) {
        Set<String> set = new HashSet<>();
        set.add(String.valueOf(propertyValue.toString()));
        return set;
    }

    @Override
    public Version translateBack(Set<String> propertyValue) {
        throw new RuntimeContextException("Cannot convert Set to Version");
    }
}
