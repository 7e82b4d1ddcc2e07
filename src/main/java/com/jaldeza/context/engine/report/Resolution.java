/*
 * Holds one resolution's evidence and resulting context map, together with a metadata object that
 * is created new for each instance. toString takes the user-agent value from the evidence and the
 * vendor and model from the map's device aspect.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.GenericContextMetaData;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import org.springframework.core.style.ToStringCreator;

/**
 * Encapsulates the stored information for a single context resolution.
 */
public class Resolution {
    private Evidence evidence;
    private ContextMap<Aspect> contextMap;
    /**
     * Starts empty for each resolution and is returned mutable, so callers fill it in place.
     */
    private MutableContextMetaData metaData = new GenericContextMetaData();

    /**
     * Package-private, so code in other packages creates instances through Resolutions.add.
     */
    Resolution(Evidence evidence, ContextMap<Aspect> contextMap) {
        super();

        this.evidence = evidence;
        this.contextMap = contextMap;
    }

    public Evidence getEvidence() {
        return evidence;
    }

    public ContextMap<Aspect> getContextMap() {
        return contextMap;
    }

    public MutableContextMetaData getMutableMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        // A missing device aspect prints null for vendor and model rather than failing.
        Aspect device = contextMap.get("device");

        return new ToStringCreator(this).append("hashCode", hashCode())
                        .append("user-agent", evidence == null ? null : evidence.get("user-agent").getValue())
                        .append("deviceVendor", device == null ? null : device.get("vendor"))
                        .append("deviceModel", device == null ? null : device.get("model"))
                        .toString();
    }
}
