package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.engine.AspectWrapper;
import com.jaldeza.context.engine.ContextPropertyNames;
import com.jaldeza.context.engine.GenericContextMetaData;
import com.jaldeza.context.engine.repository.ContextKnowledgeIdGenerator;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.reports.EntityPlainTextReport;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableAspect;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javassist.util.proxy.ProxyFactory;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

/**
 * Persistable context properties container (a context map).
 */
@Entity
@Table(name = "CONTEXT_MAP")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PersistableContextMap
		implements MutableContextMap, Cloneable {

	private static final Logger LOG = LoggerFactory.getLogger(PersistableContextMap.class);

	/** Unique serialization ID. */
	private static final long serialVersionUID = 1672516560820623531L;

	/** Map generated ID. */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE)
	private int id;

	/** Order in which updates of this map are processed. */
	@Column(nullable = false, unique = true)
	private Long updateOrder;

	/** Properties organized by aspect name. */
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	@ManyToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@Sort(type = SortType.NATURAL)
	private SortedMap<String, HierarchicalAspect> aspects;

	/** Rules that have been linked into the context. */
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@JoinColumn(name = "CONTEXT_ID", referencedColumnName = "ID")
	private List<ContextMapRule> rules;

	/** Context fact meta data. */
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	@OneToOne(optional = false, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private GenericContextMetaData metaData;

	/** Unique ID for imported data to know whether this data has already been imported. */
	@Column(length = 32, unique = true)
	private String importId;

	/** Unique composite ID identifying the current state of the context map. */
	@Column(length = 32, unique = true)
	private String compositeId;

	/** 
	 * Default constructor - Properties defaulted with an empty map.
	 */
	public PersistableContextMap() {
		// The no-argument constructor always creates empty aspects, rules and meta data. The
		// configuration constructor below leaves any part it does not select as null.
		this.aspects = new TreeMap<String, HierarchicalAspect>();
		this.rules = new ArrayList<ContextMapRule>();
		this.metaData = new GenericContextMetaData();
	}

	/** 
	 * Constructor which will default instances depending on settings in the configuration.
	 */
	public PersistableContextMap(RepositoryCloneConfiguration repositoryCloneConfiguration) {
		// Parts not selected by the configuration stay null. Only keySet, size and toString allow for
		// a null aspects map. Every other method expects the parts it uses to exist.
		if (repositoryCloneConfiguration.isCloneAspects()) {
			this.aspects = new TreeMap<String, HierarchicalAspect>();
		}
		if (repositoryCloneConfiguration.isCloneRules()) {
			this.rules = new ArrayList<ContextMapRule>();
		}
		if (repositoryCloneConfiguration.isCloneMetaData()) {
			this.metaData = new GenericContextMetaData();
		}
	}

	public boolean containsKey(String key) {
		return aspects.containsKey(key);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Only compositeId and importId feed the hash, matching equals. Two maps with both IDs
		// null have the same hash and are equal.
		result = prime * result + ((getCompositeId() == null) ? 0 : getCompositeId().hashCode());
		result = prime * result + ((getImportId() == null) ? 0 : getImportId().hashCode());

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

		// A class mismatch is accepted only when one side is a javassist proxy class and one class
		// is assignable from the other. Hibernate's lazy proxies are generated subclasses of the
		// entity, and this lets them equal loaded instances.
		if (this.getClass() != obj.getClass()) {
			if (!ProxyFactory.isProxyClass(this.getClass())
					&& !ProxyFactory.isProxyClass(obj.getClass())) {
				return false;
			}
			if (!this.getClass().isAssignableFrom(obj.getClass())
					&& !obj.getClass().isAssignableFrom(this.getClass())) {
				return false;
			}
		}

		final PersistableContextMap other = (PersistableContextMap) obj;

		// The getters are used instead of fields so that a proxy hands the call to its loaded
		// target rather than exposing its own unset fields.
		if (getCompositeId() == null) {
			if (other.getCompositeId() != null) {
				return false;
			}
		} else if (!getCompositeId().equals(other.getCompositeId())) {
			return false;
		}

		if (getImportId() == null) {
			if (other.getImportId() != null) {
				return false;
			}
		} else if (!getImportId().equals(other.getImportId())) {
			return false;
		}

		return true;
	}

	/**
	 * Get the aspect by name.
	 * 
	 * @param aspectName the name of the aspect to get
	 * 
	 * @return the aspect (or null if none exists for the given name)
	 */
	public HierarchicalAspect get(String aspectName) {
		return aspects.get(aspectName);
	}

	/**
	 * Get the value o a property by context property name.
	 * 
	 * @param propertyName the name of the property to get the value for
	 * 
	 * @return the value or null (if the property does not exist)
	 */
	public Object get(ContextPropertyName propertyName) {
		return ContextPropertyNames.getPropertyValue(this, propertyName);
	}

	/**
	 * Find an aspect by name or create it if it does not exist.
	 * 
	 * @param definition the definition to create if it does not exist
	 * 
	 * @return the aspect
	 */
	public MutableAspect findOrCreate(PersistableAspectDefinition definition) {
		// The aspect is stored under the definition's name, so a later lookup by that name finds
		// it.
		MutableAspect aspect = get(definition.getName());
		if (aspect == null) {
			aspect = new HierarchicalAspect(definition);
			put(definition.getName(), aspect);
		}
		return aspect;
	}

	@Override
	public MutableAspect findOrCreate(String aspectName) {
		// This overload always throws, because creating a HierarchicalAspect here takes a
		// PersistableAspectDefinition, not a name.
		throw new UnsupportedOperationException("You must pass in a PersistableAspectDefinition not a string into findOrCreate on a PersistableContextMap");
	}

	/**
	 * Test for the existence of a property.
	 * 
	 * @param aspectName the name of the aspect to search property for
	 * @param localPropertyName the name of the property without the prefix
	 * 
	 * @return true if it exists, false otherwise
	 */
	public boolean hasProperty(String aspectName, String localPropertyName) {
		final MetaEnrichedAspect aspect = get(aspectName);
		return aspect != null && aspect.containsKey(localPropertyName);
	}

	/**
	 * Add a rule (internal use by rule object).
	 * 
	 * @param contextMapRule rule to add
	 */
	public void addToRules(ContextMapRule contextMapRule) {
		// This keeps both sides of the association in step. The rule's context is pointed at this
		// map as it joins the list.
		rules.add(contextMapRule);
		contextMapRule.setContext(this);
	}

	/**
	 * Remove a rule (internal use by rule object).
	 * 
	 * @param contextMapRule rule to remove
	 */
	public void removeFromRules(ContextMapRule contextMapRule) {
		// Removal depends on ContextMapRule.equals. A rule not found is logged with each rule's
		// equals result, and then IllegalStateException is thrown.
		boolean removed = rules.remove(contextMapRule);
		if (!removed) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Context rules for {}", this);
				for (ContextMapRule rule : rules) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(" ... " + rule + " equals = " + rule.equals(contextMapRule));
					}
				}
			}
			throw new IllegalStateException("Tried to remove rule that does not exist in context " + contextMapRule);
		}
		// The back reference is cleared only after a successful removal.
		contextMapRule.setContext(null);
		LOG.debug("Removed rule {} from context.  Context rule count now {}", contextMapRule, rules.size());
	}

	/**
	 * Get the unique ID of this map.
	 *  
	 * @return an ID (assigned by Hibernate)
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the unique ID of the map.  Typically done by Hibernate on saving the entity.
	 * 
	 * @param id Hibernate ID to assign to fact
	 */
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public ContextMetaData getMetaData() {
		return metaData;
	}

	public MetaEnrichedContextProperty getProperty(String aspectName,
			String name) {
		return aspects.get(aspectName).getProperty(name);
	}

	@Override
	public boolean isEmpty() {
		return aspects.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		// A map built from a configuration without aspects has a null aspects map. This returns an
		// empty set for it.
		return aspects == null ? new HashSet<String>() : aspects.keySet();
	}

	@Override
	public void put(String key, MutableAspect aspect) {
		// Only HierarchicalAspect instances can be stored. Any other MutableAspect fails the cast
		// with ClassCastException.
		aspects.put(key, (HierarchicalAspect) aspect);
	}

	@Override
	public void put(MetaEnrichedContextProperty property) {
		findOrCreate(property.getDefinition().getAspectName()).put(property.getDefinition().getPropertyName(), property);
	}

	@Override
	public ContextVocabulary getVocabulary() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return (aspects == null) ? 0 : aspects.size();
	}

	/**
	 * Get the rules that this context map has.
	 * 
	 * @return the rules or empty list if there are none
	 */
	public List<ContextMapRule> getRules() {
		return rules;
	}

	/**
	 * Merge this maps contents into the given map.  
	 *
	 * @param contextMap context map to merge contents into - values are overwritten by the new value
	 * @param bucket the bucket containing the rules for which aspects to merge and minimum trust values 
	 */
	public void mergeInto(MutableContextMap contextMap, ContextMapRuleBucket bucket) {
		// An aspect is merged only if the bucket trusts it, this map has it, and the bucket agrees
		// to enhance the target. The messages for skipped aspects are built only when debug
		// logging is on.
		final Map<String, Integer> aspectsNameTrustMap = new HashMap<String, Integer>();
		for (String aspectName : bucket.getTrustedAspectNames()) {
			if (containsKey(aspectName)) {
				if (bucket.shouldBucketEnhanceAspect(contextMap, aspectName)) {
					aspectsNameTrustMap.put(aspectName, bucket.getTrust(aspectName));
				} else {
					if (LOG.isDebugEnabled()) {
						contextMap.processMessage("Bucket aspect trust not high enough " + bucket.getTrust(aspectName) + " < " + (contextMap.get(aspectName) == null ? "(n/a)" : contextMap.get(aspectName).getMetaData().getTrust()));
					}
				}
			} else {
				if (LOG.isDebugEnabled()) {
					contextMap.processMessage("Context map does not have aspect " + aspectName + " to merge");
				}
			}
		}
		if (!aspectsNameTrustMap.isEmpty()) {
			mergeInto(contextMap, aspectsNameTrustMap);

			// trust values for aspects being merged into are allowed to degrade
			for (Map.Entry<String, Integer> aspectsNameTrustMapEntry : aspectsNameTrustMap.entrySet()) {
				final String aspectName  = aspectsNameTrustMapEntry.getKey();
				// This is never null, because the private merge has just run findOrCreate for
				// every key in the trust map.
				final MutableAspect aspect  = contextMap.get(aspectName);
				((MutableContextMetaData) aspect.getMetaData()).setTrust(new AspectWrapper(aspect).getLowestTrust(aspectsNameTrustMapEntry.getValue().intValue()));
			}
		} else {
			contextMap.processMessage("No aspects with high enough trust to merge");
		}
	}

	/**
	 * Merge this map into another.  The other map's values are overwritten and
	 * rules / meta data are carried across.
	 * 
	 * @param contextMap the context map to merge this context maps contents into
	 */
	@Override
	public void mergeInto(MutableContextMap contextMap) {
		// A null trust value selects the aspect merge without a trust threshold.
		final Map<String, Integer> aspectsNameTrustMap = new HashMap<String, Integer>();
		for (String aspectName : aspects.keySet()) {
			aspectsNameTrustMap.put(aspectName, null);
		}
		mergeInto(contextMap, aspectsNameTrustMap);
	} 

	private void mergeInto(MutableContextMap contextMap, Map<String, Integer> aspectsNameTrustMap) {
		// This check runs only with assertions enabled.
		assert (contextMap != null);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Merging context map {} : aspects {}", this.id, StringUtils.join(aspectsNameTrustMap.keySet()));
			if (LOG.isTraceEnabled()) {
				LOG.trace("\n\n merging context map\n" + new EntityPlainTextReport(this).toReportAsString() + "\ninto " + new EntityPlainTextReport(contextMap).toReportAsString() + "\n");
			}
		}

		// StringUtils.join separates names with spaces, which become commas here. For example, "a
		// b" is shown as "a, b".
		contextMap.processMessage("  Merging aspects: " + StringUtils.join(aspectsNameTrustMap.keySet()).replace(" ", ", "));

		for (Map.Entry<String, Integer> entry : aspectsNameTrustMap.entrySet()) {
			// Both callers pass only keys taken from this map, so this lookup finds an aspect.
			final HierarchicalAspect aspectToMerge = aspects.get(entry.getKey());
			final MutableAspect aspect;
			// A persistable target needs the full definition to create a missing aspect. Other
			// targets create it by name.
			if (contextMap instanceof PersistableContextMap) {
				aspect = ((PersistableContextMap) contextMap).findOrCreate((PersistableAspectDefinition) aspectToMerge.getDefinition());
			} else {
				aspect = contextMap.findOrCreate(entry.getKey());
			}
			if (entry.getValue() == null) {
				aspectToMerge.mergeInto(aspect, this.getMetaData());
			} else {
				aspectToMerge.mergeInto(aspect, this.getMetaData(), entry.getValue().intValue());
			}
		}

		if (contextMap instanceof PersistableContextMap) {
			final PersistableContextMap persistableContextMap = (PersistableContextMap) contextMap;
			// The target's importId is overwritten even when this map's importId is null.
			persistableContextMap.setImportId(this.importId);
			// Migrate the rules across into contextMap
			for (ContextMapRule rule : rules) {
				if (!persistableContextMap.getRules().contains(rule)) {
					// addToRules points the rule's context at the target. The rule still stays in
					// this map's own list.
					persistableContextMap.addToRules(rule);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Adding rule " + rule + " to context map rules " + persistableContextMap.getRules().getClass().getName() + " , count is now " + persistableContextMap.getRules().size());
					}
				} else {
					LOG.debug("Rule {} already in context map rules", rule);
				}
			}
		} else {
			((MutableContextMetaData) contextMap.getMetaData()).put("repository:final", "true");
		}
		// Meta data is merged last, after the aspects and rules.
		if (contextMap.getMetaData() instanceof MutableContextMetaData) {
			LOG.trace("Merging meta data"); 
			this.metaData.mergeInto((MutableContextMetaData) contextMap.getMetaData());
		} else {
			LOG.trace("NOT merging meta data into {}", contextMap.getMetaData().getClass().getName()); 
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("\n\n merged to \n" + new EntityPlainTextReport(contextMap).toReportAsString() + "\n");
		}
	}

	/**
	 * Process a message with the context map.  This operation is used by the engine to pass messages
	 * to the map.
	 * 
	 * @param message the message
	 */
	public void processMessage(String message) {
		metaData.processMessage(message);
	}

	/**
	 * Get the import ID.
	 * 
	 * @return importId ID used to ensure this quesion has not been imported before
	 */
	public String getImportId() {
		return importId;
	}

	/**
	 * Set the import ID.
	 * 
	 * @param importId string unique ID for the data being imported into the database
	 */
	public void setImportId(String importId) {
		this.importId = importId;
	}

	/**
	 * Get the number of properties defined.
	 * 
	 * @return integer count of properties defined in this map
	 */
	private int propertiesSize() {
		int total = 0;
		for (MetaEnrichedAspect aspect : aspects.values()) {
			total += aspect.size();
		}
		return total;
	}

	@Override
	public String toString() {
		return new ToStringCreator(this)
		.append("id", id)
		.append("updateOrder", updateOrder)
		.append("compositeId", compositeId)
		.append("importId", importId)
		.append("aspects", size())
		.append("properties", aspects == null ? 0 : propertiesSize())
		.append("metaDataSize", metaData == null ? 0 : metaData.keySet().size())
		.toString();
	}

	@Override
	public PersistableContextMap clone() {
		return clone(RepositoryCloneConfiguration.DEFAULT);
	}

	/**
	 * Get a copy of this entity's skeleton (IDs and meta data as configured, no aspects or rules).
	 * 
	 * @param repositoryCloneConfiguration the clone configuration to follow when cloning the repository
	 * 
	 * @return copy detached from Hibernate session
	 */
	public PersistableContextMap clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
		// Only the skeleton is copied. The configuration decides whether empty aspect and rule
		// containers exist, but their contents are never copied.
		return cloneSkeleton(repositoryCloneConfiguration);
	}

	/**
	 * Copy the meta data of this object but not aspects and rules.
	 * 
	 * @param repositoryCloneConfiguration the clone configuration to follow when cloning the repository
	 */
	private PersistableContextMap cloneSkeleton(RepositoryCloneConfiguration repositoryCloneConfiguration) {
		PersistableContextMap cloneSkeleton = new PersistableContextMap(repositoryCloneConfiguration);
		// The id is always copied, whatever the configuration says.
		cloneSkeleton.id = id;
		if (repositoryCloneConfiguration.isCloneImportId()) {
			cloneSkeleton.importId = importId;
		}
		if (repositoryCloneConfiguration.isCloneCompositeId()) {
			cloneSkeleton.compositeId = compositeId;
		}
		if (repositoryCloneConfiguration.isCloneMetaData()) {
			// This replaces the empty meta data the constructor created with a copy of this map's
			// meta data.
			cloneSkeleton.metaData = metaData.clone();
		}
		return cloneSkeleton;
	}

	/**
	 * Flatten this context map.  This will flatten all the aspects including their properties.
	 * Rules of the map are excluded from the cloned copy.
	 * 
	 * @return flattened clone (the copy of this entity) detached from the session
	 */
	public PersistableContextMap flatten() {
		// put writes into the clone's aspects map, so this relies on DEFAULT creating that map.
		// Each aspect is replaced by its flattened copy, and no rules are carried over.
		PersistableContextMap clone = cloneSkeleton(RepositoryCloneConfiguration.DEFAULT);
		for (String aspectName : this.keySet()) {
			clone.put(aspectName, get(aspectName).flatten());
		}
		return clone;
	}

	/**
	 * Get the update order indicating the order in which this object should be processed in relation to other changed objects.
	 *
	 * @return the update order
	 */
	public Long getUpdateOrder() {
		return updateOrder;
	}

	/**
	 * Set the update order to indicate the order in which to update content.
	 * 
	 * @param updateOrder the update order
	 */
	public void setUpdateOrder(Long updateOrder) {
		this.updateOrder = updateOrder;
	}

	/**
	 * Get the composite ID that is used to uniquely identify the current state of the context map.  
	 * 
	 * @return composite ID used to determine change events
	 */
	public String getCompositeId() {
		return compositeId;
	}

	/**
	 * Set the composite ID that is used to uniquely identify the current state of the context map.
	 * 
	 * @param compositeId to use for subsequent change detection events
	 */
	private void setCompositeId(String compositeId) {
		this.compositeId = compositeId;
	}

	/**
	 * Reset the composite ID.  This is needed if a context map gets changed by the set or put calls and the
	 * ID needs to stay up to date.
	 * 
	 * @param compositeIdGenerator the generator used to create the composite ID on the map
	 */
	public void resetCompositeId(ContextKnowledgeIdGenerator compositeIdGenerator) {
		// compositeId takes part in equals and hashCode. A map held in a hash-based collection
		// keeps its old bucket after this call.
		setCompositeId(compositeIdGenerator.generateCompositeId(this));
	}

	/**
	 * Put a value into the context map.
	 * 
	 * @param aspectName name of aspect to put into
	 * @param propertyName name of property to put into
	 * @param value Object value or null
	 **/
	public void put(String aspectName, String propertyName, Object value) {
		// This always throws. Values are set through the aspects instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * Clear the aspects but keep the aspect holder appropriate for the given type.
	 */
	public void clearAspects() {
		// The same map instance is kept, which Hibernate tracks as the persistent collection.
		aspects.clear();
	}

	/**
	 * Get the identifier properties as a string for use in logging.
	 * 
	 * @return identifier properties as a string for use in logging
	 */
	public String getIdentifierPropertiesAsString() {
		StringBuilder sb = new StringBuilder();
		// The aspects are listed in natural name order, for example "a (…) b (…)".
		for (String aspectName : keySet()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(aspectName).append(" (");
			sb.append(aspects.get(aspectName).getIdentifierPropertiesAsString());
			sb.append(')');
		}
		return sb.toString();
	}

}
