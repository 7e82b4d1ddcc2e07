/*
 * Holds aspect definitions keyed by aspect name and resolves property definitions through them.
 * Adding a property first checks that the aspect does not already hold that property name. It then
 * finds or creates the aspect through the subclass's createAspectDefinition and adds the property
 * only if the aspect is a MutableAspectDefinition. refresh copies the aspects into a
 * DefaultMutableContextVocabulary and stores the evaluation-ordered property list built by
 * ContextPropertiesInitializer. getPropertyDefinitions returns null until refresh runs and misses
 * later puts until refresh is called again.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.internal.api.definition.MutableAspectDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic context vocabulary that supports extending classes.
 */
public abstract class AbstractContextVocabulary implements MutableContextVocabulary {

	private static final long serialVersionUID = 1171141505634757280L;
	/**
	 * LinkedHashMap keeps aspects in first-insertion order, which keySet, the error message and
	 * refresh follow; replacing an aspect under an existing name keeps its original position.
	 */
	private final Map<String, AspectDefinition> aspectMap = new LinkedHashMap<String, AspectDefinition>();
	/**
	 * Null until refresh runs; each refresh replaces it wholesale.
	 */
	private List<ContextPropertyDefinition> contextPropertyDefinitions;

	/**
	 * Find the property definition with given aspect name and property name
	 */
	@Deprecated
	public ContextPropertyDefinition findPropertyDefinition(
			String aspectName, String propertyName) throws VocabularyException {
		return findPropertyDefinition(new GenericContextPropertyName(
				aspectName, propertyName));
	}

	@Override
	public ContextPropertyDefinition findPropertyDefinition(
			ContextPropertyName contextPropertyName) throws VocabularyException {

		// Two-step lookup: a missing aspect and a missing property raise different exceptions, and
		// only the aspect error lists the available aspects.
		AspectDefinition aspectDefinition = get(contextPropertyName
				.getAspectName());
		if (aspectDefinition == null) {
			throw new VocabularyException("Cannot find aspect "
					+ contextPropertyName.getAspectName()
					+ " in vocabulary.  " + getAvailableAspectsAsString());
		}

		ContextPropertyDefinition propertyDefinition = get(
				contextPropertyName.getAspectName()).get(
				contextPropertyName.getLocalPropertyName());

		if (propertyDefinition == null) {
			throw new VocabularyException("Cannot find property "
					+ contextPropertyName.getLocalPropertyName()
					+ " in aspect " + contextPropertyName.getAspectName()
					+ " in vocabulary");
		}
		return propertyDefinition;
	}

	private String getAvailableAspectsAsString() {
		if (keySet().isEmpty()) {
			return "No aspects available.";
		} else {
			return "Available aspects are " + StringUtils.join(keySet()) + ".";
		}
	}

	/**
	 * Sets the property definition. Will throw an exception if a property was
	 * already loaded for that aspect/property combination
	 * 
	 * @param propertyDefinition
	 *            the new property definition
	 */
	@Override
	public void put(ContextPropertyDefinition propertyDefinition)
			throws VocabularyException {
		String aspectName = propertyDefinition.getAspectName();
		// The duplicate check runs before the aspect is looked up or created and compares by
		// getPropertyName.
		validateNewPropertyDefinition(propertyDefinition);

		AspectDefinition aspect = findOrCreateAspectDefinition(aspectName);
		// If createAspectDefinition returned an immutable aspect, findOrCreateAspectDefinition has
		// already registered it by the time this exception is thrown.
		if (aspect instanceof MutableAspectDefinition) {
			((MutableAspectDefinition) aspect).put(propertyDefinition);
		} else {
			throw new VocabularyException("Cannot with property onto a "
					+ "immutable aspect definition : " + propertyDefinition);
		}
	}

	/**
	 * Adds the aspect definition.
	 * 
	 * @param aspectDefinition
	 *            the aspect definition
	 */
	@Override
	public void put(AspectDefinition aspectDefinition) {
		// Replaces any aspect with the same name, and with it every property that aspect held.
		aspectMap.put(aspectDefinition.getName(), aspectDefinition);
	}

	/**
	 * Gets the keys of the context vocabulary (aspect names)
	 */
	@Override
	public Set<String> keySet() {
		// A live view of the map's keys, so it changes as aspects are added.
		return aspectMap.keySet();
	}

	/**
	 * Gets the aspect definition.
	 * 
	 * @param key
	 *            the key
	 * 
	 * @return the aspect definition
	 */
	@Override
	public AspectDefinition get(String key) {
		// Null when no aspect has this name; findPropertyDefinition relies on that to report a
		// missing aspect.
		return aspectMap.get(key);
	}

	@Override
	public List<ContextPropertyDefinition> getPropertyDefinitions() {
		return this.contextPropertyDefinitions;
	}

	@Override
	public void refresh()  throws VocabularyException{
		// Each refresh builds a fresh copy of the current aspects, so the ordering covers exactly
		// what is registered at that moment.
		MutableContextVocabulary mutableContextVocabulary = new DefaultMutableContextVocabulary();
		for (AspectDefinition aspectDefinition : aspectMap.values()) {
			mutableContextVocabulary.put(aspectDefinition);
		}
		contextPropertyDefinitions = new ContextPropertiesInitializer()
				.generateOrderedContextPropertyDefinitions(mutableContextVocabulary);

	}

	/**
	 * Find or create aspect definition.
	 *
	 * @param aspectName  name associated with the aspect.
	 * @return AspectDefinition
	 */
	private AspectDefinition findOrCreateAspectDefinition(
			String aspectName) {
		AspectDefinition aspectDefinition = aspectMap.get(aspectName);
		// A new aspect is created at most once per name; later properties for the same aspect
		// reuse it.
		if (aspectDefinition == null) {
			aspectDefinition = createAspectDefinition(aspectName);
			put(aspectDefinition);
		}
		return aspectDefinition;
	}

	/**
	 * Creates the aspect definition.
	 * 
	 * @param aspectName
	 *            the aspect name
	 * 
	 * @return the aspect definition
	 */
	protected abstract AspectDefinition createAspectDefinition(String aspectName);


	private void validateNewPropertyDefinition(ContextPropertyDefinition propertyDefinition) throws VocabularyException {
		validateNewPropertyDefinition(this, propertyDefinition);
	}

	private void validateNewPropertyDefinition(ContextVocabulary contextVocabulary, ContextPropertyDefinition propertyDefinition) throws VocabularyException {
		// Only a definition matching both an existing aspect name and property name is rejected; a
		// property under a new aspect name always passes.
		if (contextVocabulary.get(propertyDefinition.getAspectName()) != null && contextVocabulary.get(propertyDefinition.getAspectName()).get(propertyDefinition.getPropertyName()) != null) {
			throw new VocabularyException(
					"Cannot load property \"" + propertyDefinition.getAspectName() + "." + propertyDefinition.getPropertyName() + "\" into vocabulary as a property with this name already exists");
		}
	}
}
