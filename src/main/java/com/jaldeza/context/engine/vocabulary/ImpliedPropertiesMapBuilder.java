package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds transitive closures of boolean implies relations. Example: a implies b and b implies c
 * gives an implies map {a=[b, c], b=[c], c=[]} and an implied-by map {c=[b, a], b=[a], a=[]}.
 */
public class ImpliedPropertiesMapBuilder {

    private static final Logger LOG =
            LoggerFactory.getLogger(ImpliedPropertiesMapBuilder.class);

    /**
     * Returns a map in which each (boolean) property is mapped to all properties which imply it, directly or
     * indirectly.
     *
     * @param vocabulary the vocabulary to construct the map with for all implied by relationships
     * @return a map containing all relationships which show which (boolean) properties imply other (boolean) properties
     */
    public Map<String, Set<String>> getImpliedByMap(ContextVocabulary vocabulary) {
        Map<String, Set<String>> impliedByMap = new HashMap<>();
        Map<String, Set<String>> configuredImplications = getConfiguredImpliedByMap(vocabulary);

        for (Map.Entry<String, Set<String>> propertyEntry : configuredImplications.entrySet()) {
            String propertyName = propertyEntry.getKey(); // add all implied properties
            // Skipped when an earlier recursion already computed this property's closure.
            if (impliedByMap.get(propertyName) == null) {
                addAllPropertyImplications(configuredImplications, impliedByMap, propertyName);
            }
        }
        return impliedByMap;
    }

    /**
     * Returns a map in which each (boolean) property is mapped to all properties which it implies, directly or
     * indirectly.
     *
     * @param vocabulary the vocabulary to construct the map with for all implies relationships
     * @return a map containing all relationships which show which (boolean) properties imply other (boolean) properties
     */
    public Map<String, Set<String>> getImpliesMap(ContextVocabulary vocabulary) {
        Map<String, Set<String>> impliesMap = new HashMap<>();
        Map<String, Set<String>> configuredImplications = getConfiguredImpliedMap(vocabulary);

        for (Map.Entry<String, Set<String>> propertyEntry : configuredImplications.entrySet()) {
            String propertyName = propertyEntry.getKey(); // add all implied properties
            if (impliesMap.get(propertyName) == null) {
                addAllPropertyImplications(configuredImplications, impliesMap, propertyName);
            }
        }
        return impliesMap;
    }

    // method to construct a map which maps each property to other property names which are directly implied by it
    private Map<String, Set<String>> getConfiguredImpliedMap(ContextVocabulary vocabulary) {
        return getImplicationMap(vocabulary, true);
    }

    // method to construct a map which maps each property to other property names which directly imply it
    private Map<String, Set<String>> getConfiguredImpliedByMap(ContextVocabulary vocabulary) {
        return getImplicationMap(vocabulary, false);
    }

    // constructs an implication map (i.e. property names mapped to lists of property names which they imply, or by which they are implied)
    private Map<String, Set<String>> getImplicationMap(ContextVocabulary vocabulary, boolean buildImpliesMap) {
        Map<String, Set<String>> configuredImplications = new LinkedHashMap<>();

        // A null property list yields an empty map, so both public methods return an empty map.
        if (vocabulary.getPropertyDefinitions() != null) {
            for (ContextPropertyDefinition property : vocabulary.getPropertyDefinitions()) { // check all properties
                // Only boolean properties contribute; implies on other types are ignored.
                // getImplies() must be non-null for boolean properties.
                if (property.getType().equals(ContextPropertyType.BOOLEAN) && (!property.getImplies().isEmpty())) { // get all implied properties for each property
                    for (String impliedProperty : property.getImplies()) {
                        if (buildImpliesMap) {
                            // Implies direction: key is the implying property's aspect-qualified
                            // name.
                            recordPropertyImplication(configuredImplications, property.getName().getAspectQualifiedName(), impliedProperty);
                        } else {
                            // Implied-by direction: the same pairs with key and value swapped.
                            recordPropertyImplication(configuredImplications, impliedProperty, property.getName().getAspectQualifiedName());
                        }
                    }
                }
            }
        }
        return configuredImplications;
    }

    // recursively adds all property implications
    private void addAllPropertyImplications(Map<String, Set<String>> configuredImplications,
                                            Map<String, Set<String>> implicationsMap,
                                            String propertyName) {
        // Each top-level property starts with an empty path; the deque holds the chain of
        // properties currently being expanded.
        addAllPropertyImplications(configuredImplications, implicationsMap, propertyName, new LinkedList<String>());
    }

    // recursively adds all property implications
    private void addAllPropertyImplications(Map<String, Set<String>> configuredImplications,
                                            Map<String, Set<String>> implicationsMap,
                                            String propertyName,
                                            Deque<String> propertyPath) {

        // A property already on the current path closes a cycle. It gets an empty set so the
        // recursion stops and the cycle is not followed again.
        if (propertyPath.contains(propertyName)) { // look for loops in the property tree, and eliminate them (where possible)
            String lastProperty = propertyPath.getLast();
            propertyPath.addLast(propertyName);

            // print a good error message for the user if looping is found (it should never be found in a vocabulary!)
            LOG.error("Error, found loop in implies structure, property '" + propertyName +
                    "' has been visited before, looping properties are: " + propertyPath +
                    ", ignoring '" + lastProperty + "' link to '" + propertyName + "'");
            // Removes only the entry added for the log message, leaving the path as the caller
            // expects.
            propertyPath.removeLast();

            // to stop this from repeating, place an empty set into the implications map (so this implication will not be visited again)
            implicationsMap.put(propertyName, new HashSet<String>());
            return;
        }

        Set<String> configuredImplicationProperties = configuredImplications.get(propertyName);

        if (configuredImplicationProperties == null) {
            // Leaf properties get an empty set, which also marks them as computed.
            implicationsMap.put(propertyName, new HashSet<String>());
        } else {
            propertyPath.addLast(propertyName);

            for (String directlyRelatedProperty : configuredImplicationProperties) {
                // Depth-first: a related property's full closure is computed, or reused, before
                // being merged into this one.
                Set<String> indirectImplications = getIndirectImplications(configuredImplications, implicationsMap, directlyRelatedProperty, propertyPath);
                if (!indirectImplications.isEmpty()) {
                    recordMultipleImplications(implicationsMap, propertyName, indirectImplications);
                }
                recordPropertyImplication(implicationsMap, propertyName, directlyRelatedProperty);
            }

            // Restores the path so sibling branches are not mistaken for loops.
            propertyPath.removeLast();

        }
    }

    private Set<String> getIndirectImplications(Map<String, Set<String>> configuredImplications,
                                                Map<String, Set<String>> implicationsMap,
                                                String relatedPropertyName,
                                                Deque<String> propertyPath) {
        // Memoised; every branch of addAllPropertyImplications stores an entry for the property,
        // so the return value is never null.
        if (implicationsMap.get(relatedPropertyName) == null) {
            addAllPropertyImplications(configuredImplications, implicationsMap, relatedPropertyName, propertyPath);
        }
        return implicationsMap.get(relatedPropertyName);
    }

    private void recordMultipleImplications(Map<String, Set<String>> implicationMap, String property, Set<String> propertiesImplications) {
        for (String propertyWhichImpliedThisOne : propertiesImplications) {
            recordPropertyImplication(implicationMap, property, propertyWhichImpliedThisOne);
        }
    }

    private void recordPropertyImplication(Map<String, Set<String>> implicationMap, String property, String relatedProperty) {
        // Sets are created on demand and duplicate relations collapse.
        Set<String> currentRelatedProperties = implicationMap.get(property);
        if (currentRelatedProperties == null) {
            currentRelatedProperties = new HashSet<>();
            implicationMap.put(property, currentRelatedProperties);
        }
        currentRelatedProperties.add(relatedProperty);
    }
}
