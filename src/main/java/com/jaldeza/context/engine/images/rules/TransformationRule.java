/*
 * Empty marker interface that declares no methods.
 */
package com.jaldeza.context.engine.images.rules;

public interface TransformationRule {
}
