/*
 * Declares a lookup that maps a URI name to an alias.
 */
package com.jaldeza.context.image.transformation.parser;

public interface AliasAcquirer {
    String getAlias(String uriName);
}
