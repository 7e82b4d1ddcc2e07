package com.jaldeza.context.image.api;

import com.jaldeza.context.resource.api.Resource;

/**
 * Marker interface for image resources.
 */
public interface Image extends Resource {
}
