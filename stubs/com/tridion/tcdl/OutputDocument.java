/*
 * Stand-in for com.tridion.tcdl.OutputDocument of the TCDL engine (not served by any registry), written from
 * this project's callers (transformer.*): the document a transformation writes.
 */
package com.tridion.tcdl;

public interface OutputDocument {

    /**
     * Makes the document hold the dependency (e.g. a taglib directive under "tcdl.firstline") once.
     */
    void ensureDependency(String key, String value);
}
