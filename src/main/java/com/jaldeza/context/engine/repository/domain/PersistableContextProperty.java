/*
 * Stores one typed property value as a JPA entity and decodes it on each read. The definition's
 * type picks the storage column: integers and booleans have their own columns, and every other
 * type is kept in stringValue. Versions and sets go through the translators, and paths use a
 * comma-joined form. Equality and hashing use the definition and the decoded value, not the raw
 * columns, and clone copies the columns together with clones of the definition and meta data. A
 * definition must be set before getValue, setValue, hashCode or equals are used.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.api.types.GenericContextSegmentPath;
import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.GenericContextMetaData;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.engine.vocabulary.translators.values.ReversedValueTranslator;
import com.jaldeza.context.engine.vocabulary.translators.values.StringToPathTranslator;
import com.jaldeza.context.engine.vocabulary.translators.values.StringToSetTranslator;
import com.jaldeza.context.engine.vocabulary.translators.values.StringToVersionTranslator;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

/**
 * Context fact (stored in context map).
 *
 */
@Entity
@Table(name = "CONTEXT_PROPERTY")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PersistableContextProperty
		implements MetaEnrichedContextProperty {

	private static final Logger LOG = LoggerFactory.getLogger(PersistableContextProperty.class);

	/** Unique serialization ID. */
	private static final long serialVersionUID = -1973008876496173079L;

	/** Generated ID. */
	@Id
	@GeneratedValue
	private long id;

	/** Stored as string value (converted to various types). */
	@Column(length = 125)
	private String stringValue;

	/**
	 * Read back only when the definition type is INTEGER. setValue writes just the column for the
	 * current type, so the other columns keep whatever they held before.
	 */
	@Column
	private Integer integerValue;

	/**
	 * Read back only for BOOLEAN properties, in the same way as integerValue.
	 */
	@Column
	private Boolean booleanValue;

	/** Stored definition entity. */
	@ManyToOne(fetch = FetchType.LAZY)
	private PersistableContextPropertyDefinition definition;

	/** Context fact meta data. */
	@OneToOne(optional = false, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private GenericContextMetaData metaData;

	/** 
	 * Necessary for JPA.
	 */
	public PersistableContextProperty() {
		// nothing to do
	}

	/**
	 * Constructor.
	 * 
	 * @param persistableVocabularyProperty persistable vocabulary definition
	 */
	public PersistableContextProperty(PersistableContextPropertyDefinition persistableVocabularyProperty) {
		definition = persistableVocabularyProperty;
		LOG.trace("Creating new context meta data for property");
		// Each property gets its own fresh meta data object, while the definition is shared by
		// reference.
		metaData = new GenericContextMetaData();
	}

	@Override
	public PersistableContextPropertyDefinition getDefinition() {
		return definition;
	}

	@Override
	public Object getValue() {
		// VERSION, SET and PATH values are rebuilt from stringValue on every call, so each read
		// returns a new object.
		switch (definition.getType()) {
		case STRING:
			return stringValue;
		case INTEGER:
			return integerValue;
		case BOOLEAN:
			return booleanValue;
		case VERSION:
			return new StringToVersionTranslator().translate(stringValue);
		case SET:
			return new StringToSetTranslator().translate(stringValue);
		case PATH:
			return stringToPath(stringValue);
		default:
			return stringValue;
		}
	}

	public ContextPropertyName getName() {
		return definition.getName();
	}

	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		// The value is cast to the type the definition names, so a value of another class throws
		// ClassCastException. Types without their own case fall to default and are stored through
		// toString.
		switch (definition.getType()) {
		case STRING:
			stringValue = (String) value;
			break;
		case INTEGER:
			integerValue = (Integer) value;
			break;
		case BOOLEAN:
			booleanValue = (Boolean) value;
			break;
		case VERSION:
			stringValue = translateVersionToString((GenericVersion) value);
			break;
		case SET:
			stringValue = translateSetToString((Set<String>) value);
			break;
		case PATH:
			stringValue = pathToString((ContextSegmentPath) value);
			break;
		default:
			stringValue = (value == null) ? null : value.toString();
			break;
		}
	}

	@Override
	public String getValueAsString()
			throws VocabularyException {
		// The decoded value, not the raw stringValue, is handed to the converter, so integers and
		// booleans convert as well.
		return (String) new ValueConverter().convert(getValue(), ContextPropertyType.STRING);
	}

	/**
	 * Get the ID of this fact (internal use only).
	 * 
	 *  @return ID
	 */
	public long getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Hashing the decoded value keeps hashCode in step with equals, which also compares
		// getValue() results.
		result = prime * result + ((definition == null) ? 0 : definition.hashCode());
		result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// The classes must match exactly, so an instance of a subclass never equals an instance of
		// this class.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		final PersistableContextProperty other = (PersistableContextProperty) obj;

		if (definition == null) {
			if (other.definition != null) {
				return false;
			}
		} else if (!definition.equals(other.definition)) {
			return false;
		}

		if (getValue() == null) {
			if (other.getValue() != null) {
				return false;
			}
		} else if (!getValue().equals(other.getValue())) {
			return false;
		}

		return true;
	}

	@Override
	public ContextMetaData getMetaData() {
		return metaData;
	}

	@Override
	public String toString() {
		return new ToStringCreator(this).append("value", getValue()).toString();
	}

	@Override
	public PersistableContextProperty clone() {
		PersistableContextProperty clone = new PersistableContextProperty();
		clone.stringValue = stringValue;
		clone.integerValue = integerValue;
		clone.booleanValue = booleanValue;
		// The id field is not copied, so the clone keeps the default id of 0.
		clone.definition = definition.clone();
		clone.metaData = metaData.clone();
		return clone;
	}

	private String translateSetToString(Set<String> set) {
		return new ReversedValueTranslator<>(new StringToSetTranslator()).translate(set);
	}

	private String translatePathToString(ContextSegmentPath path) {
		return new ReversedValueTranslator<>(new StringToPathTranslator()).translate(path);
	}

	private String translateVersionToString(Version version) {
		return new ReversedValueTranslator<>(new StringToVersionTranslator()).translate(version);
	}

	/**
	 * Segments are joined with commas and the key is added last. For segments [a, b] and key k the
	 * result is "a,b,k", and with no segments it is just "k". A null path is stored as null.
	 */
	private String pathToString(ContextSegmentPath path) {
		if (path == null) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (String segmentName : path.getSegments()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(",");
			}
			stringBuilder.append(segmentName);
		}
		if (stringBuilder.length() > 0) {
			stringBuilder.append(",");
		}
		stringBuilder.append(path.getKey());
		return stringBuilder.toString();
	}

	private ContextSegmentPath stringToPath(String pathString) {
		if (pathString == null) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		// The string is split on commas, so this only round-trips with pathToString when no
		// segment or key contains a comma.
		String[] rawItems = pathString.split(",");
		for (String item : rawItems) {
			items.add(item);
		}
		// The last item is the key and the remaining items become the segments. For example,
		// "a,b,k" gives key k and segments [a, b].
		String key = items.get(items.size() - 1);
		items.remove(items.size() - 1);
		return new GenericContextSegmentPath(key, items);
	}
}
