package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.internal.api.translation.PropertyTranslator;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs translation between two different vocabularies, translating property names and values to and from one vocabulary to another base on a
 * pre-defined set of rules. This class doesn't handle data type conversion.
 */
public abstract class AbstractVocabularyTranslator implements VocabularyTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractVocabularyTranslator.class);

    /**
     * Forward translators are keyed by source name and back translators by target name.
     * Registering the same key again replaces the earlier entry.
     */
    private final Map<ContextPropertyName, PropertyTranslator> propertyTranslators =
            new HashMap<ContextPropertyName, PropertyTranslator>();

    private final Map<ContextPropertyName, PropertyTranslator> propertyBackTranslators =
            new HashMap<ContextPropertyName, PropertyTranslator>();
    /**
     * When strict, a missing translator throws IllegalStateException. Otherwise the lookup returns
     * null, and translateName, translate and their back forms then fail with NullPointerException.
     */
    private boolean strict = true;

    /**
     * Registers a {@link PropertyTranslator} of type {@code propertyTranslator} for bidirectional property name and value translation between two property
     * names, {@code fromPropertyName} and {@code toPropertyName}.
     *
     * @param fromPropertyName   from property of name, may not be null
     * @param toPropertyName     to property name, may not be null
     * @param propertyTranslator property translator, may not be null
     */
    protected void registerTranslator(ContextPropertyName fromPropertyName, ContextPropertyName toPropertyName, PropertyTranslator propertyTranslator) {
        // A null fromPropertyName fails here, before anything is put into either map.
        LOG.debug("For {} registering translator {}", getClass().getName(), fromPropertyName.getAspectQualifiedName());
        propertyTranslators.put(fromPropertyName, propertyTranslator);
        // The back entry wraps the forward translator, so the reverse uses the same rules
        // inverted. If two source names share one target name, only the later one can be reached
        // backwards.
        propertyBackTranslators.put(toPropertyName, new ReversedPropertyTranslator(propertyTranslator));
    }

    /**
     * Registers a {@link OneToOneStringMappingTranslator} for simple one-to-one String to String (property, value) bidirectional translation between two
     * property names, {@code fromAspectName} and {@code fromLocalPropertyName} and {@code toAspectName} and {@code toLocalPropertyName}.
     *
     * @param fromAspectName         from aspect name, may not be null
     * @param fromLocalPropertyName from local property name, may not be null
     * @param toAspectName           to aspect name, may not be null
     * @param toLocalPropertyName   to local property name, may not be null
     */
    protected void registerTranslator(String fromAspectName, String fromLocalPropertyName, String toAspectName, String toLocalPropertyName) {
        registerTranslator(new GenericContextPropertyName(fromAspectName, fromLocalPropertyName),
                           new GenericContextPropertyName(toAspectName, toLocalPropertyName));
    }

    /**
     * Registers a {@link OneToOneStringMappingTranslator} for simple one-to-one String to String (property, value) bidirectional translation between two
     * property names, {@code fromPropertyName} and {@code toPropertyName}.
     *
     * @param fromPropertyName from property name, may not be null
     * @param toPropertyName   to property name, may not be null
     */
    protected void registerTranslator(ContextPropertyName fromPropertyName, ContextPropertyName toPropertyName) {
        // The four-string overload routes through this method. A subclass that overrides it
        // changes what every string registration creates.
        registerTranslator(fromPropertyName, toPropertyName, new OneToOneStringMappingTranslator(fromPropertyName, toPropertyName));
    }

    @Override
    public PropertyTranslator findPropertyTranslatorFor(ContextPropertyName propertyName) {
        PropertyTranslator translator = propertyTranslators.get(propertyName);
        if (strict && translator == null) {
            throw new IllegalStateException("Translator not found for " + propertyName.getAspectQualifiedName());
        }
        return translator;
    }

    @Override
    public PropertyTranslator findBackPropertyTranslatorFor(ContextPropertyName propertyName) {
        PropertyTranslator translator = propertyBackTranslators.get(propertyName);
        if (strict && translator == null) {
            throw new IllegalStateException("Back translator not found for " + propertyName.getAspectQualifiedName());
        }
        return translator;
    }

    @Override
    public ContextPropertyName translateName(ContextPropertyName propertyName) {
        return findPropertyTranslatorFor(propertyName).translateName();
    }

    @Override
    public ContextPropertyName translateNameBack(ContextPropertyName propertyName) {
        // The back translator's translateName is the wrapped translator's translateNameBack, so
        // this returns the original source name.
        return findBackPropertyTranslatorFor(propertyName).translateName();
    }

    @Override
    public Object translate(ContextPropertyName propertyName, Object value) {
        return findPropertyTranslatorFor(propertyName).translateValue(value);
    }

    @Override
    public Object translateBack(ContextPropertyName propertyName, Object value) {
        return findBackPropertyTranslatorFor(propertyName).translateValue(value);
    }

    public boolean isStrict() {
        return strict;
    }

    protected void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * These return the live maps. Entries put here directly skip the ReversedPropertyTranslator
     * wrapping done by registerTranslator.
     */
    protected Map<ContextPropertyName, PropertyTranslator> getPropertyTranslators() {
        return propertyTranslators;
    }

    protected Map<ContextPropertyName, PropertyTranslator> getPropertyBackTranslators() {
        return propertyBackTranslators;
    }
}
