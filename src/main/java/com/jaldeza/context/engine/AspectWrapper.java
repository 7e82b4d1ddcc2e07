/*
 * Wraps a MetaEnrichedAspect to compute two derived values: the lowest trust across the aspect's
 * defined non-identifier properties, and a display name built from the vendor, model, version and
 * variant values. The name is built once and cached in a field, so later changes to the aspect do
 * not alter it, and with a null aspect the name stays null.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class that wraps {@link MetaEnrichedAspect} and contains some utility methods.
 */
public class AspectWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(AspectWrapper.class);

    private String name;
    private MetaEnrichedAspect aspect;

    public AspectWrapper(MetaEnrichedAspect aspect) {
        this.aspect = aspect;
    }

    /**
     * @return the lowest trust value for all non-identifier {@link MetaEnrichedContextProperty ContextProperty}s in this aspect
     */
    public int getLowestTrust() {
        // Starting from MAXIMUM_TRUST means an aspect whose definition has no non-identifier
        // properties reports that maximum.
        return getLowestTrust(Constants.Context.MAXIMUM_TRUST);
    }

    /**
     * Walks the definition rather than the stored properties, so stored properties with no
     * definition are ignored and identifier properties never lower the result. Example: with
     * defaultTrust 100 and non-identifier properties at trust 80 and 60 the result is 60, while a
     * single unset non-identifier property returns 0 at once, whatever the others hold.
     */
    public int getLowestTrust(int defaultTrust) {
        int lowestTrust = defaultTrust;
        AspectDefinition aspectDefinition = aspect.getDefinition();
        for (String definedPropertyName : aspectDefinition.keySet()) {
            ContextPropertyDefinition definition = aspectDefinition.get(definedPropertyName);
            if (!definition.isIdentifier()) {
                MetaEnrichedContextProperty property = aspect.getProperty(definedPropertyName);
                if (property == null) {
                    LOG.debug("Property {}.{} is not set", aspectDefinition.getName(), definedPropertyName);
                    // no property means 0% certainty
                    return 0;
                }
                int trust = aspect.getProperty(definedPropertyName).getMetaData().getTrust();
                if (trust < lowestTrust) {
                    lowestTrust = trust;
                }
            }
        }
        LOG.debug("Lowest trust for {} is {}", aspectDefinition.getName(), lowestTrust);
        return lowestTrust;
    }

    public String getName() {
        // An aspect with none of the four values yields an empty string, which is cached too.
        if (name == null && aspect != null) {
            StringBuilder sb = new StringBuilder();
            // append "vendor", "model", "version", "variant" in this order
            append(sb, aspect.get("vendor"));
            append(sb, aspect.get("model"));
            append(sb, aspect.get("version"));
            append(sb, aspect.get("variant"));
            // Each part is preceded by a space, so vendor "foo" and model "bar" give " foo bar",
            // with a leading space.
            name = sb.toString();
        }
        return name;
    }

    private void append(StringBuilder sb, Object part) {
        if (part != null) {
            // String values beginning with "importId|" are left out of the name; other values,
            // including non-strings, are appended through their toString().
            if (part instanceof String && ((String)part).startsWith("importId|")) {
                // don't include "importId|" parameter
                return;
            }
            sb.append(" ").append(part);
        }
    }
}
