package com.jaldeza.context.resource.api;

import java.io.File;

/**
 * Context resource that has access to a File object.
 * 
 */
public interface FileResource extends UriResource
{
    /**
     * Returns the file that represents the resource.
     * 
     * @return the file that represents the resource
     */
    File getFile();
}
