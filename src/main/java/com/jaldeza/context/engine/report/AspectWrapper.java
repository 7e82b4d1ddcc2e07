/*
 * Wraps an Aspect and builds a display name from its vendor, model, version and variant values,
 * working it out on the first getName call and caching it.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.Aspect;

public class AspectWrapper {
    private Aspect aspect;
    private String name;

    public AspectWrapper(Aspect aspect) {
        this.aspect = aspect;
    }

    public String getName() {
        // With a null aspect the name stays null, so every call returns null.
        if (name == null) {
            if (aspect != null) {
                StringBuilder sb = new StringBuilder();
                Object vendor = aspect.get("vendor");
                if (vendor != null) {
                    sb.append(vendor);
                }
                Object model = aspect.get("model");
                // Missing parts are skipped, but each later part still gets a leading space, so
                // with no vendor and model M the name is " M".
                if (model != null) {
                    sb.append(" ").append(model);
                }
                Object version = aspect.get("version");
                if (version != null) {
                    sb.append(" ").append(version);
                }
                Object variant = aspect.get("variant");
                if (variant != null) {
                    sb.append(" ").append(variant);
                }
                name = sb.toString();
            }
        }
        return name;
    }
}
