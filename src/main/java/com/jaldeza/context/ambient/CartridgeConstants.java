/*
 * Holds the URI under which the resolved context map is kept in the claim store. It is built once
 * from the shared claim prefix, and a malformed key is logged and rethrown unchecked, which fails
 * class initialisation.
 */
package com.jaldeza.context.ambient;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CartridgeConstants {
    private static final Logger LOG = LoggerFactory.getLogger(CartridgeConstants.class);

    public static final String CARTRIDGE_URI_PREFIX = "taf:claim:context:";

    /**
     * The cartridge writes the map under this key, and AdfContextBroker and
     * ClaimStoreExpressionEngine read it.
     */
    public static final URI CONTEXT_MAP_URI = createUri(CARTRIDGE_URI_PREFIX + "INTERNAL1");

    private CartridgeConstants() {
        // utility class
    }

    private static URI createUri(final String key) {
        try {
            return new URI(key);
        } catch (final URISyntaxException e) {
            LOG.error("Cannot create uri from {}", key, e);
            throw new RuntimeException("Cannot creating URI for key '" + key + "'", e);
        }
    }
}
