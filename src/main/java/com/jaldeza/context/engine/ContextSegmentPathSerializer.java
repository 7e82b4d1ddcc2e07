/*
 * Converts between a list of boolean property names (segments) and a colon-separated string that
 * leaves out any segment implied by another segment in the same path. The implication maps are
 * built once from the vocabulary in the constructor. The serializer and its
 * ContextSegmentPathFactory refer to each other: the factory calls back into serialize() to give
 * each new path its string form. deserialize() reverses the process by expanding implied segments
 * and ordering the result by the vocabulary's property definitions.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.engine.vocabulary.ImpliedPropertiesMapBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transforms a serialized context path in string format into a {@link ContextSegmentPath} object and back.
 */
public class ContextSegmentPathSerializer {

    private ContextVocabulary contextVocabulary;
    /**
     * Looked up by serialize() for each segment; any listed name that is also on the path causes
     * that segment to be omitted.
     */
    private Map<String, Set<String>> propertyImpliedByMap;
    /**
     * Looked up by deserialize() for each parsed segment; the set found is added to the path.
     */
    private Map<String, Set<String>> propertyImpliesMap;
    private ContextSegmentPathFactory factory;

    public ContextSegmentPathSerializer(ContextVocabulary vocabulary) {
        this.contextVocabulary = vocabulary;
        ImpliedPropertiesMapBuilder mapBuilder = new ImpliedPropertiesMapBuilder();
        propertyImpliedByMap = mapBuilder.getImpliedByMap(vocabulary);
        propertyImpliesMap = mapBuilder.getImpliesMap(vocabulary);
        // The factory is given this serializer, so its create() calls back into serialize();
        // deserialize() uses the factory to build its result.
        factory = new ContextSegmentPathFactory(this);
    }

    public ContextSegmentPath deserialize(String serializedContextSegmentPath) {
        Set<String> segments = getSegmentsFromSerializedString(serializedContextSegmentPath);
        Set<String> segmentsToIncludeInPath = new HashSet<>();
        // Only one level is expanded: a segment implied by an implied segment is added only if the
        // map lists it directly for a parsed segment.
        for (String segment : segments) {
            Set<String> impliedSegments = propertyImpliesMap.get(segment);
            if (impliedSegments != null) {
                segmentsToIncludeInPath.addAll(impliedSegments);
            }
            segmentsToIncludeInPath.add(segment);
        }
        List<String> fullSegmentList = new ArrayList<>();
        // The output follows the vocabulary's definition order rather than the input order and
        // keeps only BOOLEAN properties, so an unknown or non-boolean name in the string is
        // dropped. Example: "a:b" where a implies c gives {a, b, c}, listed in the order those
        // definitions appear.
        for (ContextPropertyDefinition propertyDefinition : contextVocabulary.getPropertyDefinitions()) {
            if (propertyDefinition.getType().equals(ContextPropertyType.BOOLEAN)) {
                String propertyName = propertyDefinition.getName().getAspectQualifiedName();
                if (segmentsToIncludeInPath.contains(propertyName)) {
                    fullSegmentList.add(propertyDefinition.getName().getAspectQualifiedName());
                }
            }
        }

        return factory.create(fullSegmentList);
    }

    public String serialize(ContextSegmentPath path) {
        return serialize(path.getSegments());
    }

    /**
     * Example: for segments [x, y] where y is implied by x, y is skipped and the result is "x";
     * with no implications it is "x:y", and if x and y imply each other both are omitted. An empty
     * iterable gives an empty string. The iterable is walked again for every segment, so it must
     * support repeated iteration.
     */
    public String serialize(Iterable<String> segments) {
        StringBuilder minimisedPath = new StringBuilder();

        for (String segmentName : segments) {
            if (!segmentIsImpliedByOtherSegment(segments, segmentName)) {
                if (minimisedPath.length() > 0) {
                    minimisedPath.append(":");
                }
                minimisedPath.append(segmentName);
            }
        }

        return minimisedPath.toString();
    }

    private boolean segmentIsImpliedByOtherSegment(Iterable<String> segments, String segmentName) {
        Set<String> segmentsWhichImplyThisOne = propertyImpliedByMap.get(segmentName);
        if (segmentsWhichImplyThisOne != null && !segmentsWhichImplyThisOne.isEmpty()){
            for (String segmentNameOnPAth : segments) {
                if (segmentsWhichImplyThisOne.contains(segmentNameOnPAth)) {
                    return true;
                }
            }
        }

        return false;
    }

    private Set<String> getSegmentsFromSerializedString(String serializedContextSegmentPath) {
        Set<String> items = new LinkedHashSet<>();
        // Splitting on ':' and trimming tolerates spaces and empty entries such as "a::b"; the
        // LinkedHashSet drops duplicates while keeping first-seen order.
        String[] rawItems = serializedContextSegmentPath.split(":");
        for (String rawItem: rawItems) {
            String item = rawItem.trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }
}
