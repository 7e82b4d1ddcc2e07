package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.GenericContextPropertyFactory;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherNear;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.internal.api.mutable.MutableAspect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder for creating new [Persistable]ContextMap objects using a simple build API
 *
 */
public class PersistableContextMapBuilder
{
	/**
	 * The log.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(PersistableContextMapBuilder.class);

	/**
	 * The [Persistable]ContextMap being built. 
	 */
	private PersistableContextMap contextMap;

	/**
	 * The repository containing context information
	 */
	private ContextRepository repository;

	/**
	 * Construct the PersistableContextMapBuilder with a transient empty context repository
	 */
	public PersistableContextMapBuilder()
	{
		// Property lookups in withProperty() go to this new transient repository, so only
		// definitions it holds can be used.
		this(new TransientContextRepository());
	}

	/**
	 * Construct the PersistableContextMapBuilder with the specified context repository
	 * @param repository The context repository containing context information
	 */
	public PersistableContextMapBuilder(final ContextRepository repository)
	{
		this.repository = repository;
		contextMap = new PersistableContextMap(); 
	}

	/**
	 * Add the near evidence matcher to the context map
	 * @param name The name of the near evidence matcher
	 * @param value The value of the near evidence matcher
	 * @return _this_ to facilitate building
	 */
	public PersistableContextMapBuilder withNearMatch(final String name, final String value)
	{
		// Each call appends a new rule, and repeated calls with the same name and value are not
		// merged.
		final ContextMapRule contextMapRule = new ContextMapRule(new EvidenceMatcherNear(name, value));
		contextMap.addToRules(contextMapRule);
		return this;
	}

	/**
	 * Add a property to the context map
	 * @param definition The aspect of the property to add
	 * @param localPropertyName The local name of the property to add
	 * @param value The property value
	 * @return _this_ to facilitate building
	 */
	public PersistableContextMapBuilder withProperty(final PersistableAspectDefinition definition, final String localPropertyName, final String value) throws VocabularyException
	{
		final PersistableContextPropertyDefinition contextPropertyDefinition = repository.findPropertyDefinition(definition.getName(), localPropertyName);
		// An unknown property fails before the map is changed.
		if (contextPropertyDefinition == null)
			throw new VocabularyException("Cannot find property definition " + definition + "." + localPropertyName);
		final PersistableContextProperty contextProperty = new PersistableContextProperty(contextPropertyDefinition);

		/* Use the factory to correctly create the property value as it sets the type of the property */
		contextProperty.setValue(new GenericContextPropertyFactory(repository.getVocabulary()).createProperty(definition.getName(), localPropertyName, value).getValue());

		// The aspect is created on first use of its name, and later properties for the same
		// definition go into that same aspect.
		MutableAspect aspect = contextMap.get(definition.getName());
		if (aspect == null)
		{
			LOG.debug("Creating new aspect for {}", definition.getName());
	        aspect = new HierarchicalAspect(definition);
	        contextMap.put(definition.getName(), aspect);
		}
		LOG.debug("Creating property {}.{} = {} ", aspect.getDefinition().getName(), localPropertyName, contextProperty.getValue());
		aspect.put(localPropertyName, contextProperty);
		return this;
	}

	/**
	 * Return the built [Persistable]ContextMap 
	 * @return the built [Persistable]ContextMap
	 */
	public PersistableContextMap build()
	{ return contextMap; }
}
