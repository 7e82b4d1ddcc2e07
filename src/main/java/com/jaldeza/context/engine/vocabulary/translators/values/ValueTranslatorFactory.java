/*
 * Holds a shared, statically filled registry of value translators keyed by source class name and
 * then by target class name, and looks one up for a given value and target class. Each register
 * call stores the translator and also a ReversedValueTranslator wrapping it under the swapped
 * names, so every pair is reachable in both directions. findTranslator first resolves the value's
 * class to a registry key through the inner TranslatorClass, then looks up the target, falling
 * back to the ContextSegmentPath or Version key for types that implement those.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.exception.RuntimeContextException;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueTranslatorFactory implements Serializable {
    /**
     * The outer key is the source class name and the inner key the target class name; being
     * static, the map is filled once by the class initializer and shared by all instances.
     */
    private static final Map<String, Map<String, ValueTranslator<?, ?>>> TRANSLATORS =
            new HashMap<String, Map<String, ValueTranslator<?, ?>>>();
    private static final long serialVersionUID = -8115691417286150880L;

    static {
        // Context types; each registration also adds the reversed translator
        register(String.class.getName(), ContextSegmentPath.class.getName(), new StringToPathTranslator());
        register(String.class.getName(), Boolean.class.getName(), new StringToBooleanTranslator());
        register(String.class.getName(), Integer.class.getName(), new StringToIntegerTranslator());
        register(String.class.getName(), Double.class.getName(), new StringToDoubleTranslator());
        register(String.class.getName(), Set.class.getName(), new StringToSetTranslator());
        register(String.class.getName(), Version.class.getName(), new StringToVersionTranslator());

        register(Integer.class.getName(), Boolean.class.getName(), new IntegerToBooleanTranslator());
        register(Integer.class.getName(), Double.class.getName(), new IntegerToDoubleTranslator());
        register(Integer.class.getName(), Set.class.getName(), new IntegerToSetTranslator());
        register(Integer.class.getName(), Version.class.getName(), new IntegerToVersionTranslator());

        register(Version.class.getName(), Boolean.class.getName(), new VersionToBooleanTranslator());
        register(Version.class.getName(), Double.class.getName(), new VersionToDoubleTranslator());
        register(Version.class.getName(), Set.class.getName(), new VersionToSetTranslator());

        register(Double.class.getName(), Boolean.class.getName(), new DoubleToBooleanTranslator());
        register(Double.class.getName(), Set.class.getName(), new DoubleToSetTranslator());

        // Additional translators
        register(List.class.getName(), Set.class.getName(), new ListToSetTranslator());
        register(Map.class.getName(), Version.class.getName(), new MapToVersionTranslator());

        register(Set.class.getName(), Boolean.class.getName(), new SetToBooleanTranslator());
        register(ContextSegmentPath.class.getName(), Set.class.getName(), new PathToSetTranslator());
    }

    /**
     * For example registering String to Boolean also yields Boolean to String, served by the
     * reversed wrapper.
     */
    private static <F,T> void register(String fromClassName, String toClassName, ValueTranslator<F,T> translator) {
        registerSingleEntryFromClassNames(fromClassName, toClassName, translator);
        registerSingleEntryFromClassNames(toClassName, fromClassName, new ReversedValueTranslator<T,F>(translator));
    }

    private static void registerSingleEntryFromClassNames(String fromClassName, String toClassName, ValueTranslator<?, ?> translator) {
        Map<String, ValueTranslator<?, ?>> innerMap = TRANSLATORS.get(fromClassName);
        if (innerMap == null) {
            innerMap = new HashMap<String, ValueTranslator<?, ?>>();
            TRANSLATORS.put(fromClassName, innerMap);
        }
        // A later registration for the same pair replaces the earlier one.
        innerMap.put(toClassName, translator);
    }

    /**
     * fromValue must be non-null, since TranslatorClass calls getClass on it; ValueConverter
     * screens out nulls before calling here.
     */
    public <F,T> ValueTranslator<F,T> findTranslator(F fromValue, Class<T> toClass) {
        TranslatorClass translatorClass = new TranslatorClass(fromValue);
        Map<String, ValueTranslator<?, ?>> innerMap = TRANSLATORS.get(translatorClass.getFromClassName());
        // Every name TranslatorClass can return is a registry key, so innerMap is present here.
        ValueTranslator<?,?> translator = innerMap.get(toClass.getName());

        if (translator == null) {
            // The exact target name missed, so a target class implementing one of these interfaces
            // is matched against the interface entry; the Version check runs second and wins if
            // both apply.
            if (ContextSegmentPath.class.isAssignableFrom(toClass)) {
                translator = innerMap.get(ContextSegmentPath.class.getName());
            }
            if (Version.class.isAssignableFrom(toClass)) {
                translator = innerMap.get(Version.class.getName());
            }
            if (translator == null) {
                throw new RuntimeContextException(
                        "Cannot find value translator for " + translatorClass.getFromClassName() + " to " + toClass);
            }
        }
        return (ValueTranslator<F, T>) translator;
    }

    private class TranslatorClass {
        private Class<?> clazz;
        private String fromClassName;
        private Object fromValue;

        public TranslatorClass(Object fromValue) {
            clazz = fromValue.getClass();
            this.fromValue = fromValue;
            fromClassName = findFromClassName();
        }

        /**
         * An exact registered class name wins; otherwise the value is matched to Set, List and Map
         * in that order, then to the path and version interfaces. For example an ArrayList
         * resolves to java.util.List and then finds ListToSetTranslator for a Set target, while a
         * value matching none of these throws.
         */
        private String findFromClassName() {
            String fromClassNameCandidate = clazz.getName();

            if (TRANSLATORS.containsKey(fromClassNameCandidate)) {
                return fromClassNameCandidate;
            }

            if (fromValue instanceof Set) {
                return "java.util.Set";
            }

            if (fromValue instanceof List) {
                return "java.util.List";
            }

            if (fromValue instanceof Map) {
                return "java.util.Map";
            }

            if (ContextSegmentPath.class.isAssignableFrom(clazz)) {
                return ContextSegmentPath.class.getName();
            }

            if (Version.class.isAssignableFrom(fromValue.getClass())) {
                return Version.class.getName();
            }

            throw new RuntimeContextException("Cannot find any value translator for " + fromValue.getClass());
        }

        public String getFromClassName() {
            return fromClassName;
        }
    }
}
