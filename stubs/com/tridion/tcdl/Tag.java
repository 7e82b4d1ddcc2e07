/*
 * Stand-in for com.tridion.tcdl.Tag of the TCDL engine (not served by any registry), written from this
 * project's callers (renderer.*, transformer.*): the tag being transformed or rendered.
 */
package com.tridion.tcdl;

public interface Tag {

    /**
     * @return the value of the attribute, or defaultValue when the tag does not have it
     */
    String getAttribute(String name, String defaultValue);

    String getNamespace();

    String getName();
}
