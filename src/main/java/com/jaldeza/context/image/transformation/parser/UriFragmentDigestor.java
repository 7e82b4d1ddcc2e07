package com.jaldeza.context.image.transformation.parser;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.UriBasedContext;

import java.util.List;

public interface UriFragmentDigestor<UriContext extends UriBasedContext> {
    /**
     * The digestor implementation should use the provided context to determine the
     * information it requires in order to perform processing.  The digest implementation must
     * remove the uri fragment/s it used from the context's undigested uri fragments.
     */
    void digestUriFragments(UriContext uriContext) throws UriParsingException;

    /**
     * The digestor characteristic type defines certain conditions in which it may be invoked.
     */
    DigestorType getType();

    /**
     * Get the collection of fragment names that are supported by this digestor
     */
    List<String> getSupportedFragmentNames();
}
