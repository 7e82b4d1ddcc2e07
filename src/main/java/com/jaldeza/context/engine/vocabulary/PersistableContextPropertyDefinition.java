/*
 * Hibernate/JPA entity that stores one property definition per name and aspect pair. The columns
 * hold plain strings and the default value as text. The ContextPropertyName and the typed default
 * are transient: initialisePostLoad rebuilds them after loading, reached through both the PostLoad
 * annotation and the Lifecycle onLoad callback. Equality and hashing rest only on the
 * aspect-qualified name.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.engine.knowledge.exceptions.OutOfExpressionTrustRangeError;
import com.jaldeza.context.engine.vocabulary.translators.values.DefaultValueFactory;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.hibernate.classic.Lifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

@Entity
@Table(
		name = "CONTEXT_PROPERTY_DEFINITION", 
		uniqueConstraints = @UniqueConstraint(columnNames = { "name", "aspectName" })
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
// Specifying Lifecycle permits us to implement onLoad. This way we can construct the GenericContextPropertyName.
public class PersistableContextPropertyDefinition implements ContextPropertyDefinition, Cloneable, Lifecycle {
	private static final Logger LOG = LoggerFactory.getLogger(PersistableContextPropertyDefinition.class);
	// A single shared factory supplies the type-specific value that setDefaultValue uses when it
	// is given null.
	private static final DefaultValueFactory DEFAULT_VALUE_FACTORY = new DefaultValueFactory();
	private static final long serialVersionUID = -5356440709961827622L;
	
	// Assigned by the persistence provider; it stays 0 until the entity is saved.
	@Id
	@GeneratedValue
	private long id;
	
	@Column(length = 50)
	private String name;
	
	@Column(length = 50)
	private String aspectName;
	
	@Column(length = 50)
	private String expression;
	
	@Enumerated(EnumType.STRING)
	private ContextPropertyType type;
	
	// A wrapper type so that a null column can be stored; isIdentifier reads null as false.
	@Column
	private Boolean identifier;
	
	@Column
	private int expressionTrust;
	
	// The text form of the default value; initDefaultValue converts it back using type after
	// loading.
	@Column
	private String defaultValueAsString;
	
	// Loaded eagerly with the entity, so the list can be read after the session is gone.
	@Column
	@ElementCollection
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<String> requires = new ArrayList<String>();
	
	@Column
	@ElementCollection
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<String> implies = new ArrayList<String>();
	
	// don't persist these, rebuild these when they're fetched from the database
	@Transient
	private ContextPropertyName contextPropertyName;
	
	@Transient
	private Object defaultValue;

    // For the persistence layer. It leaves contextPropertyName null, and setName and setAspect do
    // not create it; until initialisePostLoad runs, getName returns null and
    // getAspectQualifiedName and hashCode cannot work.
    public PersistableContextPropertyDefinition() {
    	
    }

	public PersistableContextPropertyDefinition(String aspect, String name, ContextPropertyType type) {
		super();
		this.aspectName = aspect;
		this.name = name;
		this.type = type;
		initContextPropertyName();
	}
	
	public PersistableContextPropertyDefinition(String aspect, String name, ContextPropertyType type, String expression) {
		this(aspect, name, type);
		this.expression = expression;
	}
	
	public PersistableContextPropertyDefinition(String aspect, String name, ContextPropertyType type, String expression, int expressionTrust) {
		this(aspect, name, type, expression);
		// Use >= and <= to make sure the ranges are correct
		if (expressionTrust >= Constants.Default.MIN_EXPRESSION_TRUST && expressionTrust <= Constants.Default.MAX_EXPRESSION_TRUST) {
			this.expressionTrust = expressionTrust;
		} else {
			// The delegated constructors have already set aspect, name, type and expression, but
			// the exception discards the half-built object.
			throw new OutOfExpressionTrustRangeError("Wrong range for expressionTrust");
		}
	}
	
	public PersistableContextPropertyDefinition(String aspect, String name, ContextPropertyType type, String expression, int expressionTrust, Object defaultValue) {
		this(aspect, name, type, expression, expressionTrust);
		// Runs last because the conversion needs type, which the chained constructors have set.
		setDefaultValue(defaultValue);
	}
	
	@PostLoad
	private void initialisePostLoad() {
		// Rebuilds the name first, then the typed default, which depends on type and
		// defaultValueAsString having been loaded.
		initContextPropertyName();
		initDefaultValue();
	}
	
	private void initContextPropertyName() {
		LOG.debug("Initialising context property name {}.{}", aspectName, name);
		contextPropertyName = new GenericContextPropertyName(aspectName, name);
	}
	
	private void initDefaultValue() {
		LOG.debug("Initialising default value {} for {}.{}", defaultValueAsString, aspectName, name);
		defaultValue = new ValueConverter().convert(defaultValueAsString, getType());
	}
	
	public long getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
		// Only an existing name is rebuilt, which keeps it in step with name and aspect after
		// construction.
		if (contextPropertyName != null) {
			initContextPropertyName();
		}
	}

	public String getPropertyName() {
		return name;
	}

	public ContextPropertyName getName() {
		return contextPropertyName;
	}

	public String getExpression() {
		return expression;
	}

	public void setAspect(String aspect) {
		this.aspectName = aspect;
		if (contextPropertyName != null) {
			initContextPropertyName();
		}
	}

	public String getAspectName() {
		return aspectName;
	}

	public ContextPropertyType getType() {
		return type;
	}

	public String getAspectQualifiedName() {
		return contextPropertyName.getAspectQualifiedName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the aspect-qualified name, the same value equals compares, so equal
		// definitions hash alike.
		String aspectQualifiedName = getAspectQualifiedName();
		result = prime * result + ((aspectQualifiedName == null) ? 0 : aspectQualifiedName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PersistableContextPropertyDefinition other = (PersistableContextPropertyDefinition) obj;
		// When this side has both name and aspect, equality compares the qualified names. When it
		// lacks either one, the result is equal only if the other side also lacks one. For
		// example, this side has name null and the other has both, so the result is false.
		if (name != null && aspectName != null) { 
			if (!getAspectQualifiedName().equals(other.getAspectQualifiedName())) {
				return false;
			}
		} else if (other.name != null && other.aspectName != null) {
			return false;
		}
		
		return true;
		
	}

	@Override
	public String toString() {
		return new ToStringCreator(this)
			.append("aspect", aspectName)
			.append("name", name) 
			.append("type", type)
			.append("expression", expression) 
			.append("expressionTrust", expressionTrust)
			.append("requires", requires) 
			.append("implies", implies)
			.append("default", defaultValue).toString();
	}

	public boolean isIdentifier() {
		// A null column, for example one from a row written without the flag, reads as false.
		return identifier == null ? false : identifier;
	}

	public void setIdentifier(boolean identifier) {
		this.identifier = identifier;
	}

	public int getExpressionTrust() {
		return expressionTrust;
	}
	
	public boolean hasExpression() {
		return expression != null;
	}

	public void setExpressionTrust(int expressionTrust) {
		this.expressionTrust = expressionTrust;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		// NULL should default to type specific 'null' value
		Object defaultValueNonNull = defaultValue == null ? DEFAULT_VALUE_FACTORY.createForType(type) : new ValueConverter().convert(defaultValue, type);
		this.defaultValue = new ValueConverter().convert(defaultValueNonNull, type);
		// Stores the string form for the defaultValueAsString column, which initDefaultValue reads
		// back on load.
		defaultValueAsString = (String) new ValueConverter().convert(defaultValueNonNull, ContextPropertyType.STRING);
	}
	
	@Override
	public PersistableContextPropertyDefinition clone() {
		// Fields are copied one by one into a new instance. The id is not copied, so the clone
		// starts at 0 like an unsaved entity. The name and default-value objects are shared with
		// the original.
		PersistableContextPropertyDefinition clone = new PersistableContextPropertyDefinition();
		clone.aspectName = aspectName;
		clone.defaultValueAsString = defaultValueAsString;
		clone.defaultValue = defaultValue;
		clone.contextPropertyName = contextPropertyName;
		clone.expression = expression;
		clone.expressionTrust = expressionTrust;
		clone.identifier = identifier;
		clone.name = name;
		clone.type = type;
		
		// The lists are copied, their string entries are shared.
		clone.requires = new ArrayList<String>(requires);
		clone.implies = new ArrayList<String>(implies);
		
		return clone;
	}

	public List<String> getRequires() {
		return requires;
	}
	
	public void setRequires(List<String> requires) {
		// The list is kept only for BOOLEAN properties, stored by reference. For other types it is
		// dropped, with a warning only when non-empty. For a non-boolean type the argument must be
		// non-null, because isEmpty is called on it.
		if (type == ContextPropertyType.BOOLEAN) {
			this.requires = requires;
		} else {
			if (!requires.isEmpty()) {
				LOG.warn("Requires attribute is only supported for boolean properties, it will be ignored on {}.{}", aspectName, name);
			}
		}		
	}

	public List<String> getImplies() {
		return implies;
	}

	public void setImplies(List<String> implies) {
		// Same rule as setRequires: kept only for BOOLEAN properties, otherwise dropped with a
		// warning when non-empty.
		if (type == ContextPropertyType.BOOLEAN) {
			this.implies = implies;
		} else {
			if (!implies.isEmpty()) {
				LOG.warn("Implies attribute is only supported for boolean properties, it will be ignored on {}.{}", aspectName, name);
			}
		}
	}
	
	public boolean hasImplies() {
		// The list starts empty, so this is false until a boolean property receives entries.
		return !implies.isEmpty();
	}

	public boolean hasRequires() {
		return !requires.isEmpty();
	}
	

	/**
	 * Hibernate Lifecycle callbacks below; only onLoad does any work.
	 */
	public boolean onSave(Session session) {
		// Returning false lets Hibernate proceed with the save; true would veto it. The same holds
		// for update and delete below.
		return false;
	}

	public boolean onUpdate(Session session) {
		return false;
	}

	public boolean onDelete(Session session) {
		return false;
	}

	public void onLoad(Session session, Serializable serializable) {
		// Runs the same rebuild as the PostLoad method; running it twice recomputes the same name
		// and default.
		initialisePostLoad();
	}
	
	
}
