/*
 * Holds an optional replacement expression and optional requires and implies lists for a property
 * definition, with equality and hashing over all three fields so instances carrying the same
 * overrides match.
 */
package com.jaldeza.context.engine.vocabulary;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Overrides of a property definition's expression, requires and implies; null means "no override".
 */
public class ContextPropertyDefinitionModifications {
	private final String expression;
	private final List<String> requires;
	private final List<String> implies;

	/**
	 * The lists are stored as passed, so later changes by the caller show through the getters.
	 */
	public ContextPropertyDefinitionModifications(String expression, List<String> requires, List<String> implies) {
		this.expression = expression;
		this.requires = requires;
		this.implies = implies;
	}

	public String getExpression() {
		return expression;
	}

	public List<String> getRequires() {
		return requires;
	}

	public List<String> getImplies() {
		return implies;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContextPropertyDefinitionModifications)) {
			return false;
		}
		ContextPropertyDefinitionModifications other = (ContextPropertyDefinitionModifications) obj;
		// Two null fields compare equal, and lists match only with the same elements in the same
		// order.
		return new EqualsBuilder().append(expression, other.expression).append(requires, other.requires)
				.append(implies, other.implies).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(expression).append(requires).append(implies).toHashCode();
	}
}
