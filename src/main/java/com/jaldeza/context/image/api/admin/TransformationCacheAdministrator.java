/*
 * Administers the transformation cache: full clearing, removal by a URI pattern string, and
 * statistics.
 */
package com.jaldeza.context.image.api.admin;

import com.jaldeza.context.common.api.caching.CacheStatistics;

public interface TransformationCacheAdministrator {
    void removeAll();

    void remove(String uriRegexAsString);

    CacheStatistics getStatistics();
}
