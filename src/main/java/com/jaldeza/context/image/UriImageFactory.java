package com.jaldeza.context.image;

import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.resource.api.ResourceFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Factory for resolving Image instances from URLs, URIs or references.
 */
public interface UriImageFactory extends ResourceFactory<UriImage> {

    /**
     * Resolve an image by a URL pointing to it.
     */
    UriImage create(URL url) throws IOException, URISyntaxException;

}
