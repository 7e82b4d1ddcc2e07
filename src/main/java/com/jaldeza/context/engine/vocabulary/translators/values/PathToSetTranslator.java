/*
 * Turns a segment path into the ordered set of its segment names; the reverse direction is not
 * supported and throws UnsupportedOperationException.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.LinkedHashSet;
import java.util.Set;

public class PathToSetTranslator implements ValueTranslator<ContextSegmentPath, Set<String>> {

    private static final long serialVersionUID = 4672509082908779714L;

    @Override
    public Set<String> translate(ContextSegmentPath propertyValue) {
        // A LinkedHashSet keeps the segments in path order while dropping repeats, so segments a,
        // b, a give the set [a, b].
        Set<String> segments = new LinkedHashSet<String>();
        for (String segmentName : propertyValue.getSegments()) {
            segments.add(segmentName);
        }
        return segments;
    }

    @Override
    public ContextSegmentPath translateBack(Set<String> segmentNameSet) {
        throw new UnsupportedOperationException(
                "Conversion from " + Set.class.getName() + " to " + ContextSegmentPath.class.getName()
                        + " is not supported by " + PathToSetTranslator.class.getSimpleName());
    }
}
