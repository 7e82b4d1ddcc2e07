/*
 * Stand-in for com.tridion.tcdl.TransformContext of the TCDL engine (not served by any registry), written
 * from this project's caller (AbstractExpressionTagTransformer): the properties of a transformation,
 * such as "tcdl.target.language".
 */
package com.tridion.tcdl;

public interface TransformContext {

    /**
     * @return the value of the property, or defaultValue when it is not set
     */
    Object getProperty(String name, Object defaultValue);
}
