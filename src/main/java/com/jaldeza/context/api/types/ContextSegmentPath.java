package com.jaldeza.context.api.types;

import java.io.Serializable;
import java.util.List;

/**
 * A path of context segments with its key, the minimised serialized form of the segments.
 */
public interface ContextSegmentPath extends Serializable {

    List<String> getSegments();

    String getKey();
}
