/*
 * Helper exposed to expressions under the "type" namespace that turns any value into a Version by
 * parsing its string form; a null value throws NullPointerException from toString.
 */
package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionTypeHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ExpressionTypeHelper.class);

    public Version asVersion(Object value) {
        LOG.debug("Creating version object from {}", value);
        return new GenericVersion(value.toString());
    }

}
