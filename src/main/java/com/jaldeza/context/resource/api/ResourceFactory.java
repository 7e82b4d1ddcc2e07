package com.jaldeza.context.resource.api;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Generic interface for factories that create {@link Resource} instances based on uri information.
 * 
 * @param
 *            <R>
 *            the resource type
 */
public interface ResourceFactory<R extends Resource>
{
    /**
     * 
     * Creates a resource from the provided uri.
     * 
     * @param uri
     *            the resource uri
     * 
     * @return the newly created resource
     * 
     * @throws IOException
     *             thrown if there's an error while accessing the resource metadata
     * @throws URISyntaxException
     *             thrown if the uri couldn't be parsed
     */
    R create(String uri) throws URISyntaxException, IOException;

    /**
     * Creates a resource from the provided uri and returns the newly created object.
     * 
     * @param uri
     *            the resource uri
     * @param name
     *            the name of the resource
     * 
     * @return the newly created resource
     * 
     * @throws IOException
     *             thrown if there's an error while accessing the resource's metadata
     * @throws URISyntaxException
     *             thrown if uri couldn't be parsed to {@link java.net.URI#URI(String)}.
     */
    R create(String uri, String name) throws URISyntaxException, IOException;
}
