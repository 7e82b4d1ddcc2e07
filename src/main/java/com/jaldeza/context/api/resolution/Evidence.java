package com.jaldeza.context.api.resolution;

/**
 * The Evidence interface represents the information that is fed as input to the context engine. It is like a map, indexed
 * by well-known names. If different ways to access a vocabulary are needed there should be separate vocabularies for these
 * different ways. For example an adaptive delivery context should be accessed by an "adf-uri" vocabulary, while a HTTP
 * web request should a "user-agent" vocabulary for accessing the user-agent string.
 */
public interface Evidence extends Iterable<EvidenceItem> {
    /**
     * @param key the key to retrieve.
     * @return the expected key or null if not found.
     */
    EvidenceItem get(String key);

    /**
     * @return true if the key is present.
     */
    boolean containsKey(String key);

    /**
     * @return true if an item of the given origin is present.
     */
    boolean containsOrigin(String origin);
}
