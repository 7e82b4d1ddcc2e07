package com.jaldeza.context.resource.api;

/**
 * Context resource that has a uri.
 * 
 */
public interface UriResource extends Resource
{
    /**
     * Returns this resource's uri.
     * 
     * @return this resource's uri
     */
    String getUriAsString();
}
