package com.jaldeza.context.image.transformation.parser;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.UriBasedContext;

public interface UriFragmentParser<UriContext extends UriBasedContext> {
    /**
     * The parser extracts the specified fragments from an incoming URL and updates the passed UriContext with relevant information
     * @param uriContext Updated with information extracted from the URL
     * @throws UriParsingException Either an error in extracting information from the URL or an exception thrown by a digestor
     */
    void parseUriFragments(UriContext uriContext) throws UriParsingException;
}
