package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.engine.ContextSegmentPathFactory;
import com.jaldeza.context.engine.ContextSegmentPathSerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If you set this in the context as name 'factory' you can now make calls like the following in your
 * {@link ContextMapJexlContext}
 *
 * factory.createPath()
 * factory.createPath("audience, frontDesk,postalAddress")
 *
 */
public class JexlContextFunctions {
    private static final Logger LOG = LoggerFactory.getLogger(JexlContextFunctions.class);
    private static final String DEFAULT_ASPECT_CSV_STRING = "";

    private final ContextMapJexlContext jexlContext;
    private final ContextSegmentPathFactory factory;

    /**
     * The serializer gets the vocabulary read here once, while buildSegmentList reads the
     * vocabulary from the context again on every call.
     */
    public JexlContextFunctions(ContextMapJexlContext jexlContext) {
        this.jexlContext = jexlContext;
        this.factory = new ContextSegmentPathFactory(new ContextSegmentPathSerializer(jexlContext.getVocabulary()));
    }

    /**
     * A null argument throws NullPointerException when split. An empty or blank string selects no
     * aspect, which aspectNameMatches treats as every aspect.
     */
    public ContextSegmentPath createPath(String aspectCsvString) {
        return factory.create(buildSegmentList(getItemsFromCsvList(aspectCsvString), jexlContext));
    }

    /**
     * Same as createPath(""), so every aspect is considered.
     */
    public ContextSegmentPath createPath() {
        return createPath(DEFAULT_ASPECT_CSV_STRING);
    }

    private List<String> buildSegmentList(final Set<String> selectedAspectNames, ContextMapJexlContext context) {
        // Add segments to a Set first as these should be unique and linked so that they keep the
        // vocabulary order (e.g. from highest level to most specific)
        Set<String> orderedSegmentNames = new LinkedHashSet<String>();
        ContextVocabulary contextVocabulary = context.getVocabulary();
        Iterable<ContextPropertyDefinition> propertyDefinitions = contextVocabulary.getPropertyDefinitions();
        // This also includes properties implied by selected ones, even when those belong to
        // aspects that were not selected.
        Set<String> propertyNamesToIncludeInPath = getPropertyNamesToIncludeInPath(selectedAspectNames, context, propertyDefinitions);
        LOG.debug("Property names to include in path : {}", propertyNamesToIncludeInPath);
        for (final ContextPropertyDefinition propertyDefinition : propertyDefinitions) {
            // Inclusion has already been decided above; this pass only keeps the vocabulary order
            if (propertyNamesToIncludeInPath.contains(propertyDefinition.getName().getAspectQualifiedName())) {
                orderedSegmentNames.add(propertyDefinition.getName().getAspectQualifiedName());
            }
        }
        // Now check which selected aspects have never been seen
        for (String selectedAspectName : selectedAspectNames) {
            // Unknown names only produce a warning; the path is still built from the names that
            // were found.
            if (contextVocabulary.get(selectedAspectName) == null) {
                // we dont support wildcards, or regex at the moment... so log a warning
                LOG.warn("Could not find any aspect named \"" + selectedAspectName + "\" when creating contextSegmentPath");
            }
        }
        LOG.debug("Ordered segment names : {}", orderedSegmentNames);
        // The order follows the vocabulary's property iteration, not the CSV order, so "b, a" and
        // "a, b" give the same list.
        return new ArrayList<String>(orderedSegmentNames);
    }

    /**
     * The HashSet here keeps no order; buildSegmentList restores vocabulary order.
     */
    private Set<String> getPropertyNamesToIncludeInPath(final Set<String> selectedAspectNames, ContextMapJexlContext context, final Iterable<ContextPropertyDefinition> propertyDefinitions) {
        Set<String> propertyNamesToIncludeInPath = new HashSet<String>();
        for (final ContextPropertyDefinition propertyDefinition : propertyDefinitions) {
            if (isAMatchedAspectProperty(propertyDefinition, selectedAspectNames)) {
                addSegmentPropertyToThePathSet(propertyNamesToIncludeInPath, propertyDefinition, context);
            }
        }
        return propertyNamesToIncludeInPath;
    }

    /**
     * Implied properties are visited before this one's own value is checked, so an implied
     * property can enter the set even when this property is false. The contains check skips names
     * already added or still being visited; rejected names are not remembered and get checked again.
     */
    private void addSegmentPropertyToThePathSet(Set<String> propertiesNameSet, ContextPropertyDefinition propertyDefinition, ContextMapJexlContext context) {
        String aspectQualifiedName = propertyDefinition.getName().getAspectQualifiedName();
        if (propertiesNameSet.contains(aspectQualifiedName)) {
            return;
        }
        // Only add if any conditions hold
        propertiesNameSet.add(aspectQualifiedName);
        addAnyImpliedBooleanProperties(propertiesNameSet, propertyDefinition, context);
        if (isAValidSegment(propertyDefinition, context)) {
            LOG.debug("Adding to path set {} ", aspectQualifiedName);
        } else {
            propertiesNameSet.remove(aspectQualifiedName);
        }
    }

    private void addAnyImpliedBooleanProperties(Set<String> propertiesNameToIncludeInPath, ContextPropertyDefinition propertyDefinition, ContextMapJexlContext context) {
        ContextVocabulary vocabulary = context.getVocabulary();
        LOG.debug("Adding implied properties from {}", propertyDefinition);
        for (String impliedPropertyName : propertyDefinition.getImplies()) {
            ContextPropertyDefinition impliedProperty = getProperty(vocabulary, impliedPropertyName);
            if (impliedProperty != null) {
                LOG.debug("Adding implied property {}", impliedPropertyName);
                addSegmentPropertyToThePathSet(propertiesNameToIncludeInPath, impliedProperty, context);
            } else {
                LOG.debug("Not adding implied property {}", impliedPropertyName);
            }
        }
    }

    /**
     * Expects an aspect-qualified name and returns null when its aspect is not in the vocabulary.
     */
    private ContextPropertyDefinition getProperty(ContextVocabulary contextVocabulary, String propertyNameString) {
        GenericContextPropertyName propertyName = GenericContextPropertyName.fromAspectQualifiedName(propertyNameString);
        AspectDefinition aspectDefinition = contextVocabulary.get(propertyName.getAspectName());
        return (aspectDefinition != null) ? aspectDefinition.get(propertyName.getLocalPropertyName()) : null;
    }

    private boolean isAMatchedAspectProperty(final ContextPropertyDefinition propertyDefinition, Set<String> selectedAspectNames) {
        return aspectNameMatches(propertyDefinition.getAspectName(), selectedAspectNames);
    }

    /**
     * Only BOOLEAN properties whose context value is TRUE become segments; other types never do. A
     * non-Boolean value stored under the name makes the cast throw ClassCastException.
     */
    private boolean isAValidSegment(final ContextPropertyDefinition propertyDefinition, ContextMapJexlContext context) {
        if (propertyDefinition.getType().equals(ContextPropertyType.BOOLEAN)) {
            Boolean propertyValue = (Boolean) context.get(propertyDefinition.getName().getAspectQualifiedName());
            if (propertyValue != null && propertyValue.equals(Boolean.TRUE)) {
                return true;
            }
        }
        return false;
    }

    private boolean aspectNameMatches(final String aspectName, final Set<String> aspectNames) {
        // no wildcard matching; an empty selection matches every aspect
        return aspectNames.isEmpty() || aspectNames.contains(aspectName);
    }

    /**
     * Splits on commas, trims each item and drops empty ones; duplicates collapse while first-seen
     * order is kept. For example, " a, b,,a " gives [a, b], and "" gives an empty set.
     */
    private static Set<String> getItemsFromCsvList(String aspectCommaSeparatedList) {
        Set<String> items = new LinkedHashSet<String>();
        String[] rawItems = aspectCommaSeparatedList.split(",");
        for (String rawItem : rawItems) {
            String item = rawItem.trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }

}
