/*
 * String constants naming the two sources; the private constructor prevents instantiation.
 */
package com.jaldeza.context.engine;

public final class SourceName {
    /**
     * Constant : {@value #CLIENT}
     */
    public static final String CLIENT = "client";
    public static final String SERVER = "server";

    private SourceName() {
    }
}
