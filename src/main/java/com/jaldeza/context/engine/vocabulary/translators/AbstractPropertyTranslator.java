/*
 * Stores the source and target property names for a one-way property translator and leaves value
 * translation to subclasses. translateName returns the target name and translateNameBack returns
 * the source name. Subclasses must call both setters, or these methods return null.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.internal.api.translation.PropertyTranslator;

/**
 * Translates property names and values for one way translation.
 */
public abstract class AbstractPropertyTranslator implements PropertyTranslator {

	private ContextPropertyName propertyName;

	private ContextPropertyName translatedPropertyName;

	protected void setPropertyName(ContextPropertyName propertyName) {
		this.propertyName = propertyName;
	}

	protected void setTranslatedPropertyName(ContextPropertyName translatedPropertyName) {
		this.translatedPropertyName = translatedPropertyName;
	}

	@Override
	public ContextPropertyName translateName() {
		return translatedPropertyName;
	}

	@Override
	public ContextPropertyName translateNameBack() {
		return propertyName;
	}
}
