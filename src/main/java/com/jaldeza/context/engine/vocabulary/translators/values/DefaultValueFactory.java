/*
 * Produces a zero-like default value for each context property type, either from the type itself
 * or from a Java class that is first mapped to a type. createForClass only chooses the type and
 * then delegates to createForType, so both paths return the same defaults.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.api.types.GenericContextSegmentPath;
import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DefaultValueFactory {

    private static final Version DEFAULT_VERSION = new GenericVersion(0);
    private static final String DEFAULT_STRING = "";
    private static final ContextSegmentPath DEFAULT_PATH = new GenericContextSegmentPath(DEFAULT_STRING, new ArrayList<String>());

    /**
     * Tests toClass as a supertype of each candidate in the listed order, so a broad class takes
     * the first match: Object.class or Serializable.class maps to BOOLEAN, not to a later type.
     */
    public Object createForClass(Class toClass) {
        ContextPropertyType type;
        if (toClass.isAssignableFrom(Boolean.class)) {
            type = ContextPropertyType.BOOLEAN;
        } else if (toClass.isAssignableFrom(Integer.class)) {
            type = ContextPropertyType.INTEGER;
        } else if (toClass.isAssignableFrom(Double.class)) {
            type = ContextPropertyType.FLOAT;
        } else if (toClass.isAssignableFrom(Set.class)) {
            type = ContextPropertyType.SET;
        } else if (toClass.isAssignableFrom(String.class)) {
            type = ContextPropertyType.STRING;
        } else if (toClass.isAssignableFrom(Version.class)) {
            type = ContextPropertyType.VERSION;
        } else if (toClass.isAssignableFrom(ContextSegmentPath.class)) {
            type = ContextPropertyType.PATH;
        } else {
            throw new IllegalStateException("Class " + toClass + " is not handled by the value converter");
        }
        return createForType(type);
    }

    public Object createForType(ContextPropertyType type) {
        switch (type) {
            case BOOLEAN:
                return Boolean.FALSE;
            case INTEGER:
                return 0;
            case FLOAT:
                return 0d;
            // A new set is made on each call, so callers may modify it, while the version and path
            // defaults are shared instances returned every time.
            case SET:
                return new HashSet<>();
            case STRING:
                return DEFAULT_STRING;
            case VERSION:
                return DEFAULT_VERSION;
            case PATH:
                return DEFAULT_PATH;
            default:
                throw new IllegalStateException("Type " + type + " is not handled by default value factory");
        }
    }

}
