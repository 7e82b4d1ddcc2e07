package com.jaldeza.context.resource.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a generic binary resource.
 * 
 */
public interface Resource
{

    /**
     * Returns an input stream to the resource's binary data.
     * 
     * @return an input stream to the resource's binary data
     * 
     * @throws IOException
     *             thrown if there's an error while opening the resources
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns a byte array representing the resource's binary data.
     * 
     * @return a byte array representing the resource's binary data
     * 
     * @throws IOException
     *             thrown if there's an error while opening the resources
     */
    byte[] getBytes() throws IOException;

    /**
     * Returns the size of the resource's binary data.
     * 
     * @return the size of the resource's binary data
     * 
     * @throws IOException
     *             thrown if there's an error while accessing the resource's metadata
     */
    long getSize() throws IOException;

    /**
     * Returns this resource's content type.
     * 
     * @return this resource's content type
     */
    String getContentType();

    /**
     * Returns this resource's extension.
     * 
     * @return this resource's extension.
     */
    String getExtension();

}
