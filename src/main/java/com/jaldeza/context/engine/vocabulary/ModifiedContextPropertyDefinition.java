/*
 * Wraps an existing property definition and overlays a set of modifications on it. The expression,
 * requires and implies values come from the modifications when those are non-null, and every other
 * property is read straight from the wrapped definition. The three has-flags are computed once in
 * the constructor by the same rule, while the getters consult both objects on every call.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.core.style.ToStringCreator;

public class ModifiedContextPropertyDefinition implements ContextPropertyDefinition {
	private ContextPropertyDefinition underlyingContextPropertyDefinition;
	private ContextPropertyDefinitionModifications modifications;
	private boolean hasImplies;
	private boolean hasRequires;
	private boolean hasExpression;
	
	public ModifiedContextPropertyDefinition(ContextPropertyDefinition contextPropertyDefinition, ContextPropertyDefinitionModifications modifications) {
		underlyingContextPropertyDefinition = contextPropertyDefinition;
		this.modifications = modifications;
		// A null modifications list means "not modified", so the wrapped flag stands; a non-null
		// list replaces it even when empty, so an empty override yields false even if the wrapped
		// definition has entries.
		hasImplies = modifications.getImplies() == null ? underlyingContextPropertyDefinition.hasImplies() : !modifications.getImplies().isEmpty();
		hasRequires = modifications.getRequires() == null ? underlyingContextPropertyDefinition.hasRequires() : !modifications.getRequires().isEmpty();
		// An override can only add an expression: a non-null modified expression forces true,
		// while a null one leaves the wrapped flag in force.
		hasExpression = modifications.getExpression() != null || underlyingContextPropertyDefinition.hasExpression();
	}
	
	@Override
	public String getAspectName() {
		return underlyingContextPropertyDefinition.getAspectName();
	}

	@Override
	public String getPropertyName() {
		return underlyingContextPropertyDefinition.getPropertyName();
	}

	@Override
	public ContextPropertyName getName() {
		return underlyingContextPropertyDefinition.getName();
	}

	@Override
	public String getExpression() {
		// Same fallback rule as the constructor: null in the modifications means use the wrapped
		// value.
		return modifications.getExpression() == null ? underlyingContextPropertyDefinition.getExpression() : modifications.getExpression();
	}

	@Override
	public ContextPropertyType getType() {
		return underlyingContextPropertyDefinition.getType();
	}

	@Override
	public int getExpressionTrust() {
		return underlyingContextPropertyDefinition.getExpressionTrust();
	}

	@Override
	public boolean hasExpression() {
		return hasExpression;
	}

	@Override
	public Object getDefaultValue() {
		return underlyingContextPropertyDefinition.getDefaultValue();
	}

	@Override
	public boolean isIdentifier() {
		return underlyingContextPropertyDefinition.isIdentifier();
	}

	@Override
	public List<String> getRequires() {
		// An empty, non-null override list is returned as is rather than falling back, matching
		// how hasRequires was computed.
		return modifications.getRequires() == null ? underlyingContextPropertyDefinition.getRequires() : modifications.getRequires();
	}

	@Override
	public List<String> getImplies() {
		return modifications.getImplies() == null ? underlyingContextPropertyDefinition.getImplies() : modifications.getImplies();
	}

	@Override
	public boolean hasRequires() {
		return hasRequires;
	}

	@Override
	public boolean hasImplies() {
		return hasImplies;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ModifiedContextPropertyDefinition other = (ModifiedContextPropertyDefinition) obj;
		// Equality needs the same wrapped definition and modifications, by their own equals, and
		// the same cached flags.
		return new EqualsBuilder()
			.append(underlyingContextPropertyDefinition, other.underlyingContextPropertyDefinition)
			.append(modifications, other.modifications)
			.append(hasImplies, other.hasImplies)
			.append(hasRequires, other.hasRequires)
			.append(hasExpression, other.hasExpression)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		// HashCodeBuilder requires an odd initial value and an odd multiplier. It hashes exactly
		// the fields that equals compares, so equal objects hash alike.
		final int initial = 13;
		final int multiplier = 37;
		return new HashCodeBuilder(initial, multiplier)
			.append(underlyingContextPropertyDefinition)
			.append(modifications).append(hasImplies)
			.append(hasRequires)
			.append(hasExpression)
			.hashCode();
	}

	@Override
	public String toString() {
		// Built through the getters rather than the fields, so it shows the effective, overlaid
		// values.
		return new ToStringCreator(this)
			.append("aspect", getAspectName())
			.append("name", getPropertyName()) 
			.append("type", getType())
			.append("expression", getExpression()) 
			.append("expressionTrust", getExpressionTrust())
			.append("requires", getRequires()) 
			.append("implies", getImplies())
			.append("default", getDefaultValue()).toString();
	}

}
