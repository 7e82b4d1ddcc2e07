/*
 * Wraps a context map and exposes a single claim URI, taf:browser:model, whose value is read from
 * the model property of the browser aspect.
 */
package com.jaldeza.context.ambient;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;

import java.util.HashSet;
import java.util.Set;

public class ContextMapClaimAdapter {

    private ContextMap<Aspect> contextMap;

    public ContextMapClaimAdapter(ContextMap<Aspect> contextMap) {
        this.contextMap = contextMap;
    }

    public Set<String> getClaimUris() {
        // Each aspect's properties are read, but the results are not used in the returned set.
        for (String aspectName : contextMap.keySet()) {
            Aspect aspect = contextMap.get(aspectName);
            for (String propertyName : aspect.keySet()) {
                aspect.get(propertyName);
            }
        }
        Set<String> claimUris = new HashSet<String>();

        claimUris.add("taf:browser:model");

        return claimUris;
    }

    public String getClaimValue(String uri) {
        String aspectName = "browser";
        String propertyName = "model";
        // Throws NullPointerException when the map has no browser aspect, and ClassCastException
        // when model is not a String.
        return (String) contextMap.get(aspectName).get(propertyName);
    }
}
