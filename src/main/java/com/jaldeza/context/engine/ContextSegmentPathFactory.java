package com.jaldeza.context.engine;

import com.google.common.collect.Lists;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.api.types.GenericContextSegmentPath;

import java.util.List;

/**
 * Constructs {@link com.jaldeza.context.api.types.ContextSegmentPath ContextPath} objects whose serialized form
 * is minimised according to the implication rules which are specified in the {@link com.jaldeza.context.api.ContextVocabulary}.
 */
public class ContextSegmentPathFactory {

    /**
     * Serializer and factory reference each other, and the serializer builds its own factory in
     * its constructor.
     */
    private ContextSegmentPathSerializer serializer;

    public ContextSegmentPathFactory(ContextSegmentPathSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Constructs a new {@link com.jaldeza.context.api.types.ContextSegmentPath ContextPath} object out of an array
     * of String segments.
     *
     * @param segments the segments to be included in the new path
     * @return a new {@link com.jaldeza.context.api.types.ContextSegmentPath ContextPath} object
     */
    public ContextSegmentPath create(String... segments) {
        // The varargs array is copied into a new list, so later changes to the array do not affect
        // the path.
        return create(Lists.newArrayList(segments));
    }

    /**
     * Constructs a new {@link com.jaldeza.context.api.types.ContextSegmentPath ContextPath} object out of a list of String
     * segments.
     *
     * @param segments the segments to be included in the new path
     * @return a new {@link com.jaldeza.context.api.types.ContextSegmentPath ContextPath} object
     */
    public ContextSegmentPath create(List<String> segments) {
        // The path keeps both the minimised string and the full list. Segments are not
        // deduplicated or reordered here.
        return new GenericContextSegmentPath(serializer.serialize(segments), segments);
    }

}
