/*
 * Converts a property value to the Java class that a ContextPropertyType stands for. convert maps
 * the type to a class, returns values that already fit unchanged, and otherwise asks a
 * ValueTranslatorFactory for a translator from the value's class to the target class. The
 * returnNullOnException flag chooses between logging a failure and returning null, or letting
 * exceptions from the lookup or the translator propagate to the caller.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.io.Serializable;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueConverter implements Serializable {

    private static final long serialVersionUID = -8671453319240187636L;
    private final ValueTranslatorFactory valueTranslatorFactory = new ValueTranslatorFactory();
    private static final Logger LOG = LoggerFactory.getLogger(ValueConverter.class);

    private boolean returnNullOnException = true;

    public ValueConverter() {
    }

    public ValueConverter(boolean returnNullOnException) {
        this.returnNullOnException = returnNullOnException;
    }

    public Object convert(Object value, ContextPropertyType type) {
        // The type is mapped before the null check, so an unrecognised type throws even when the
        // value is null.
        Class<?> toClass = findClassByType(type);
        if (value == null) {
            return null;
        }

        Class<?> fromClass = value.getClass();

        // Float values are handled as Double
        Object valuePerhapsCasted = value;
        // A Float is widened to Double so that FLOAT targets match directly and Double translators
        // apply; 1.5f becomes 1.5d.
        if (fromClass == Float.class) {
            fromClass = Double.class;
            valuePerhapsCasted = Double.valueOf((Float) value);
        }

        // check for simple types
        if (toClass.isAssignableFrom(fromClass)) {
            return valuePerhapsCasted;
        }
        // use translators if possible
        if (returnNullOnException) {
            Object result = null;
            try {
                result = convertInternal(valuePerhapsCasted, toClass);
            } catch (Exception e) {
                LOG.error("Value converter error for {} to {}. {}", value, type, e.getMessage());
                LOG.trace("Exception context for \"Value converter\" ERROR", e);
            }
            return result;
        } else {
            return convertInternal(valuePerhapsCasted, toClass);
        }
    }

    private Object convertInternal(Object valuePerhapsCasted, Class<?> toClass) {
        ValueTranslator valueTranslator = valueTranslatorFactory.findTranslator(valuePerhapsCasted, toClass);
        return valueTranslator.translate(valuePerhapsCasted);
    }

    private Class<?> findClassByType(ContextPropertyType type) {
        switch (type) {
            case BOOLEAN:
                return Boolean.class;
            case INTEGER:
                return Integer.class;
            case FLOAT:
                return Double.class;
            case SET:
                return Set.class;
            case STRING:
                return String.class;
            case VERSION:
                return Version.class;
            case PATH:
                return ContextSegmentPath.class;
            default:
                throw new IllegalStateException("Type " + type + " not recognised");
        }
    }
}
