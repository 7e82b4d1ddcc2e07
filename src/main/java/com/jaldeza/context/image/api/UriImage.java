package com.jaldeza.context.image.api;

import com.jaldeza.context.resource.api.ResourceInfo;
import com.jaldeza.context.resource.api.UriResource;

import java.io.Serializable;

/**
 * A non-transformed image, identified by its URI.
 * <pre>
 *
 * Implementers of this interface should also provide correct one-to-one equals/hashcode implementations.
 * </pre>
 */
public interface UriImage extends Image, Serializable, UriResource {
    /**
     * UrlImage builds this once from its URL at construction.
     */
    ResourceInfo getResourceInfo();
}
