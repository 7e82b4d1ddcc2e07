/*
 * A persisted aspect whose named context properties can be inherited from a parent, either through
 * a linked parent aspect or through a flat map of copied parent properties. Lookups such as get,
 * getProperty and keySet try local properties first, then the linked parent, and only when no
 * parent is linked, the parentProperties map. mergeInto copies this aspect's values into another
 * aspect. Into another HierarchicalAspect it copies identifiers, the parent link and properties,
 * while guarding identifier properties. Into any other MutableAspect it compares trust levels and
 * marks the target final. Composite IDs come from a ContextKnowledgeIdGenerator; merging a changed
 * parent property marks the parent composite ID dirty and drops the parent link, and
 * resetParentCompositeIdIfDirty recomputes it.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.engine.GenericContextMetaData;
import com.jaldeza.context.engine.GenericContextProperty;
import com.jaldeza.context.engine.repository.ContextKnowledgeIdGenerator;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableAspect;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

/**
 * Mapped to CONTEXT_ASPECT and kept in Hibernate's second-level cache with read-write concurrency;
 * equality and hashing use only id, importId and compositeId, never the property contents.
 */
@Entity
@Table(name = "CONTEXT_ASPECT")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HierarchicalAspect implements MutableAspect {
    private static final Logger LOG = LoggerFactory.getLogger(HierarchicalAspect.class);
    private static final long serialVersionUID = -178451108646154562L;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;
    @Column(length = 50)
    private String name;
    /**
     * Unique 32-character keys; setImportId and setCompositeId assert the length, and only
     * resetCompositeId writes compositeId.
     */
    @Column(length = 32, unique = true)
    private String importId;
    @Column(length = 32, unique = true)
    private String compositeId;
    @Column(length = 32)
    private String parentImportId;
    @Column(length = 32)
    private String parentCompositeId;
    /**
     * Local properties keyed by property name, loaded lazily and joined through ASPECT_ID; cascade
     * ALL means saving or deleting the aspect also saves or deletes these property rows.
     */
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "ASPECT_ID", referencedColumnName = "ID")
    private Map<String, PersistableContextProperty> properties;
    /**
     * Copies of parent values, used by getProperty and keySet only when no parent entity is
     * linked, and preferred over the parent link by getParentProperty.
     */
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "ASPECT_PARENT_PROPERTIES_ID", referencedColumnName = "ID")
    private Map<String, PersistableContextProperty> parentProperties;
    @OneToOne(optional = false, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private GenericContextMetaData metaData;
    /**
     * Optional parent link; getProperty and keySet recurse through it, so a chain of parents is
     * searched until a value is found.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private HierarchicalAspect parent;
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private PersistableAspectDefinition definition;
    /** variable used for inheritance. Doesn't persist. */
    @Transient
    private String inheritAs;
    /** variable used for inheritance. Doesn't persist. */
    @Transient
    private Set<String> trustedInheritAsProperties;

    /**
     * No-arg constructor for the persistence provider; it leaves the maps and metaData null, so
     * methods such as size or getProperty throw NullPointerException until those fields are
     * populated.
     */
    public HierarchicalAspect() {

    }

    /**
     * The name is copied from the definition once here, so getName can differ from getAspectName
     * if the definition is renamed later; the assert only runs with assertions enabled.
     */
    public HierarchicalAspect(PersistableAspectDefinition definition) {
        assert definition != null : "Aspect definition must not be null";
        this.definition = definition;
        name = definition.getName();
        properties = new HashMap<>();
        parentProperties = new HashMap<>();
        metaData = new GenericContextMetaData();
    }

    public HierarchicalAspect getParent() {
        return parent;
    }

    public void setParent(HierarchicalAspect parent) {
        this.parent = parent;
    }

    /**
     * Resolves through getProperty, so the value may come from this aspect, any ancestor or
     * parentProperties; null means either no property or a property holding null.
     */
    @Override
    public Object get(String propertyName) {
        MetaEnrichedContextProperty property = getProperty(propertyName);
        return property == null ? null : property.getValue();
    }

    /**
     * Reads only the local map and ignores every form of inheritance.
     */
    public Object shallowGet(String propertyName) {
        MetaEnrichedContextProperty property = shallowGetProperty(propertyName);
        return property == null ? null : property.getValue();
    }

    public MetaEnrichedContextProperty shallowGetProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public boolean isDefinedLocally(String propertyName) {
        return properties.containsKey(propertyName);
    }

    /**
     * Falls back to getParentPropertyValue, which checks parentProperties before the parent link,
     * the reverse of the order getProperty uses.
     */
    public Object shallowWithParentPropertyGet(String propertyName) {
        Object value = shallowGet(propertyName);
        if (value == null) {
            value = getParentPropertyValue(propertyName);
        }
        return value;
    }

    /**
     * Counts only local properties, while keySet also includes inherited names, so size() can be
     * smaller than keySet().size().
     */
    @Override
    public int size() {
        return properties.size();
    }

    @Override
    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @Override
    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    /**
     * The cast throws ClassCastException for any property that is not a
     * PersistableContextProperty, because the map is persisted as that type.
     */
    @Override
    public void put(String key, MetaEnrichedContextProperty value) {
        PersistableContextProperty persistableContextProperty = (PersistableContextProperty) value;
        properties.put(key, persistableContextProperty);
    }

    public void putParentProperty(String key, MetaEnrichedContextProperty value) {
        PersistableContextProperty persistableContextProperty = (PersistableContextProperty) value;
        parentProperties.put(key, persistableContextProperty);
    }

    /**
     * Removes only the local entry, so an inherited value of the same name becomes visible through
     * get afterwards.
     */
    public void remove(String key) {
        PersistableContextProperty property = properties.get(key);
        if (property != null) {
            properties.remove(key);
        }
    }

    /**
     * Union of local and inherited names, with parentProperties consulted only when no parent is
     * linked; for example, local {a}, parent {b} and parentProperties {c} give {a, b}.
     */
    @Override
    public Set<String> keySet() {
        Set<String> keySet = new HashSet<>();
        keySet.addAll(properties.keySet());
        if (parent != null) {
            keySet.addAll(parent.keySet());
        } else if (!parentProperties.isEmpty()) {
            keySet.addAll(parentProperties.keySet());
        }
        return keySet;
    }

    /**
     * Returns local values only, including nulls, in no order matching keySet.
     */
    public Collection<Object> values() {
        Collection<Object> valuesList = new ArrayList<>();
        for (MetaEnrichedContextProperty contextProperty : properties.values()) {
            valuesList.add(contextProperty.getValue());
        }
        return valuesList;
    }

    /**
     * A local entry wins; otherwise the parent chain answers, or, with no parent,
     * parentProperties; with neither, the result is null.
     */
    @Override
    public MetaEnrichedContextProperty getProperty(String propertyName) {
        MetaEnrichedContextProperty property = properties.get(propertyName);
        if (property == null) {
            if (parent != null) {
                return parent.getProperty(propertyName);
            } else if (!parentProperties.isEmpty()) {
                return (parentProperties.get(propertyName));
            }
        }
        return property;
    }

    /**
     * Checks parentProperties first and uses the parent link only when importId is set; with
     * importId null and a missing map entry, the result is null even if the parent holds the
     * property.
     */
    public MetaEnrichedContextProperty getParentProperty(String propertyName) {
        MetaEnrichedContextProperty parentProperty = parentProperties.get(propertyName);
        if (parentProperty == null && importId != null && parent != null) {
            parentProperty = parent.getProperty(propertyName);
        }
        return parentProperty;
    }

    public Object getParentPropertyValue(String propertyName) {
        MetaEnrichedContextProperty property = getParentProperty(propertyName);
        return property == null ? null : property.getValue();
    }

    public String getName() {
        return name;
    }

    @Override
    public MutableContextMetaData getMetaData() {
        return metaData;
    }

    public String getImportId() {
        return importId;
    }

    public void setImportId(String importId) {
        assert importId == null || importId.length() == 32 : "Import ID not 32 characters " + importId;
        this.importId = importId;
    }

    public String getCompositeId() {
        return compositeId;
    }

    private void setCompositeId(String compositeId) {
        assert compositeId == null || compositeId.length() == 32 : "Composite ID not 32 characters " + compositeId;
        this.compositeId = compositeId;
    }

    public String getParentImportId() {
        return parentImportId;
    }

    public void setParentImportId(String parentImportId) {
        this.parentImportId = parentImportId;
    }

    /**
     * Uses the trust of the incoming metadata as the trust applied to every merged property.
     */
    @Override
    public void mergeInto(MutableAspect aspect, ContextMetaData incomingMetaData) {
        mergeInto(aspect, incomingMetaData, incomingMetaData.getTrust());
    }

    /**
     * Merge into another HierarchicalAspect; trust levels play no part here, only the identifier
     * flag and value comparisons.
     */
    private void mergeInto(HierarchicalAspect hierarchicalAspect, boolean mergeIdentifiers) {
        // When identifiers are merged, importId and parentImportId are overwritten even when this
        // aspect's values are null.
        if (mergeIdentifiers) {
            hierarchicalAspect.setImportId(importId);
            hierarchicalAspect.setParentImportId(parentImportId);
            // The target's parent is replaced only when this aspect has a parent and the two
            // differ; a target keeps its own parent when this one has none.
            if (parent != null && (hierarchicalAspect.getParent() == null || !hierarchicalAspect.getParent().equals(parent))) {
                if (hierarchicalAspect.getParent() != null && !hierarchicalAspect.getParent().equals(parent)) {
                    LOG.info("Replacing existing parent with merged one {}", parentImportId);
                }
                hierarchicalAspect.setParent(parent);
            }
        }

        for (String propertyName : properties.keySet()) {
            MetaEnrichedContextProperty value = properties.get(propertyName);
            // The same property instance is put into the target, so both aspects then share it;
            // identifier properties are copied only when mergeIdentifiers is true.
            if (mergeIdentifiers || !definition.isIdentifier(propertyName)) {
                LOG.trace("Merging key {} {} into {} with value ", propertyName, hierarchicalAspect, value);
                hierarchicalAspect.put(propertyName, value);
            } else {
                // With identifiers protected, a non-null incoming identifier value is only logged
                // and the target's value stays; null incoming values are skipped silently.
                if (value.getValue() != null) {
                    Object existingValue = hierarchicalAspect.shallowGet(propertyName);
                    if (existingValue == null) {
                        LOG.info("Ignoring new identify property {} in {} for merge which would set value to {} for {}", propertyName, getAspectName(), value.getValue(), getParentPropertiesAsString());
                        continue;
                    }
                    if (!existingValue.equals(value.getValue())) {
                        LOG.info("Ignoring identifier property {} in {} for merge which would replace {} with {} for {}", propertyName, getAspectName(), existingValue, value.getValue(), getParentPropertiesAsString());
                    }
                }
            }
        }
        
        for (String parentPropertyName : parentProperties.keySet()) {
            MetaEnrichedContextProperty value = parentProperties.get(parentPropertyName);
            Object existingValue = hierarchicalAspect.getParentPropertyValue(parentPropertyName);
            // A parent property is replaced when the target has no value and the incoming one is
            // non-null, or when the target's value differs; for example, existing "x" and incoming
            // null replaces it, while null and null is skipped.
            if (existingValue == null && value.getValue() != null || (existingValue != null) && !existingValue.equals(value.getValue())) {
                LOG.debug("Merging parent property key {} into {} with value {} replacing {}", parentPropertyName, hierarchicalAspect, value, existingValue);
                hierarchicalAspect.putParentProperty(parentPropertyName, value);
                // Only a non-null incoming value marks the target dirty, which also clears the
                // target's parent link so later lookups use parentProperties.
                if ((value).getValue() != null) {
                   hierarchicalAspect.makeParentCompositeIdDirty();
                }
            }

        }
    }

    /**
     * General merge; a HierarchicalAspect target gets the structural merge, and any other aspect
     * gets the trust-based property copy followed by the final mark.
     */
    public void mergeInto(MutableAspect aspect, ContextMetaData incomingMetaData, int incomingTrust) {
        assert aspect != null;
        assert aspect.getMetaData() != null;
        if (LOG.isTraceEnabled())
            LOG.trace("Merging aspect " + getName() + " " + this + " (with " + keySet().size() + " properties) into " + aspect + " with trust " + incomingTrust);
        // Identifiers are merged unless the incoming metadata sets ignoreIdentifiersOnMerge to
        // true.
        final boolean mergeIdentifiers = !incomingMetaData.getAsBoolean("ignoreIdentifiersOnMerge");
        if (aspect instanceof HierarchicalAspect) {
            mergeInto((HierarchicalAspect) aspect, mergeIdentifiers);
        } else {
            // Iterates inherited names as well, so values from the parent chain or
            // parentProperties are copied too.
            for (String propertyName : keySet()) {
                // Take the values from this aspect (i.e. the most recent values) and
                // only update the field if the incoming trust is higher than that
                // of the existing values
                MetaEnrichedContextProperty incomingPropertyValue = getProperty(propertyName);
                // A variant whose value starts with "importId|" is never copied; the cast assumes
                // variant values are strings.
                if ("variant".equals(propertyName) && incomingPropertyValue.getValue() != null && ((String) incomingPropertyValue.getValue()).startsWith("importId|")) {
                    continue;
                }
                MetaEnrichedContextProperty currentPropertyValue = aspect.getProperty(propertyName);

                // A property missing from the target starts at NOT_SET_TRUST_LEVEL, so any trust
                // above it lets the value in.
                int currentTrust = Constants.Context.NOT_SET_TRUST_LEVEL;
                if (currentPropertyValue != null) {
                    currentTrust = currentPropertyValue.getMetaData().getTrust();
                }
                int trust = incomingPropertyValue.getMetaData().getTrust();
                LOG.trace("Property trust = {} and incoming trust = {}", trust, incomingTrust);
                // a property trust of 1 is never overwritten
                if (trust != 1) {
                    // Example: property trust 3, incoming trust 5 and current trust 4 raise trust
                    // to 5, and the value is copied because 4 < 5; with incoming trust 2, trust
                    // stays 3 and the value is not copied.
                    if (incomingTrust > trust) {
                        trust = incomingTrust;
                    }
                    if (currentTrust < trust) {
                        // A new GenericContextProperty is built, so the target does not share this
                        // aspect's property object, and its metadata records the raised trust and
                        // the resolver name.
                        GenericContextProperty property = new GenericContextProperty(incomingPropertyValue.getDefinition(), incomingPropertyValue.getValue());
                        property.getMutableMetaData().setTrust(trust);
                        property.getMutableMetaData().setResolverName("ContextRepository");
                        if (LOG.isTraceEnabled())
                            LOG.trace("Merging aspect property {}.{} with value {} and trust {}", aspect.getDefinition().getName(), propertyName, property.getValue(), trust);
                        aspect.put(propertyName, property);
                    }
                }
            }
            // Mark the aspect as final
            ((MutableContextMetaData) aspect.getMetaData()).put("repository:final", "true");
        }
    }

    @Override
    public String toString() {
        // Reports IDs and collection sizes rather than contents; touching parent and the lazy maps
        // may trigger loading from the session.
        return new ToStringCreator(this).append("id", id).append("compositeId", compositeId).append("importId", importId).append("parentCompositeId", parentCompositeId).append("parent.compositeId", parent == null ? "null" : parent.getCompositeId()).append("parentImportId", parentImportId).append("parent.importId", parent == null ? "null" : parent.getImportId()).append("propertiesSize", properties.keySet().size()).append("definition", definition).append("parentPropertiesSize", parentProperties.keySet().size()).toString();
    }

    /**
     * Built from the same three fields as equals; the hash changes whenever the id is assigned,
     * setImportId is called or resetCompositeId runs.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + (importId == null ? 0 : importId.hashCode());
        result = prime * result + (compositeId == null ? 0 : compositeId.hashCode());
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
        HierarchicalAspect other = (HierarchicalAspect) obj;
        if (id != other.id)
            return false;
        if (importId == null) {
            if (other.importId != null) {
                return false;
            }
        } else if (!importId.equals(other.importId)) {
            return false;
        }
        if (compositeId == null) {
            if (other.compositeId != null) {
                return false;
            }
        } else if (!compositeId.equals(other.compositeId)) {
            return false;
        }

        return true;
    }

    public int getId() {
        return id;
    }



    /**
     * Space-separated parent values of the identifier properties in sorted name order, with '-'
     * for null; identifiers {a, b} with parent a=1 and b unset give "1 -".
     */
    public String getParentPropertiesAsString() {
        StringBuilder sb = new StringBuilder();
        for (String propertyName : definition.getSortedIdentifierNames()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            Object propertyValue = getParentPropertyValue(propertyName);
            if (propertyValue == null) {
                sb.append('-');
            } else {
                sb.append(propertyValue);
            }
        }
        return sb.toString();
    }

    /**
     * Same format as getParentPropertiesAsString, but each value is resolved through get, so local
     * values take precedence over inherited ones.
     */
    public String getIdentifierPropertiesAsString() {
        StringBuilder sb = new StringBuilder();
        for (String propertyName : definition.getSortedIdentifierNames()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            Object propertyValue = get(propertyName);
            if (propertyValue == null) {
                sb.append('-');
            } else {
                sb.append(propertyValue);
            }
        }
        return sb.toString();
    }

    /**
     * The generator's boolean selects the parent composite ID when true; setParentCompositeId also
     * clears the dirty flag set by merges.
     */
    public void resetCompositeId(ContextKnowledgeIdGenerator compositeIdGenerator) {
        setCompositeId(compositeIdGenerator.generateCompositeId(this, false));
        setParentCompositeId(compositeIdGenerator.generateCompositeId(this, true));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Aspect {} {} Composite ID reset to {}", getAspectName(), getId(), getCompositeId());
            LOG.debug("Aspect {} {} Parent Composite ID reset to {}", getAspectName(), getId(), getParentCompositeId());
        }
    }

    /**
     * Does nothing unless a merge stored a non-null parent property since the last parent
     * composite ID was set.
     */
    public void resetParentCompositeIdIfDirty(ContextKnowledgeIdGenerator compositeIdGenerator) {
        if (parentCompositeIdDirty) {
            setParentCompositeId(compositeIdGenerator.generateCompositeId(this, true));
            LOG.debug("Aspect {} {} Parent Composite ID reset to {} (dirty condition)", getAspectName(), getId(), getParentCompositeId());
        }
    }
    public void setParentCompositeId(String parentCompositeId) {
        this.parentCompositeId = parentCompositeId;
        parentCompositeIdDirty=false;
    }
    /**
     * Dropping the parent makes getProperty and keySet fall back to parentProperties, which the
     * merge has just updated.
     */
    private void makeParentCompositeIdDirty() {
        LOG.debug("Making aspect parent composite ID dirty");
        parentCompositeIdDirty = true;
        // we also drop the relationship to the parent; this code is only triggered through merge
        this.parent = null;
    }
    /**
     * Transient, so a reloaded entity always starts with the flag false.
     */
    @Transient
    private boolean parentCompositeIdDirty=false;
    public String getParentCompositeId() {
        return parentCompositeId;
    }

    @Override
    public AspectDefinition getDefinition() {
        return definition;
    }

    /**
     * Null-safe; reads the current definition name rather than the name copied at construction.
     */
    public String getAspectName() {
        return definition == null ? null : definition.getName();
    }

    public String getRawCompositeId(ContextKnowledgeIdGenerator compositeIdGenerator) {
        return compositeIdGenerator.generateRawCompositeId(this, false);
    }

    /**
     * Copies id, importId, compositeId and a clone of the metadata; the parent link, parent IDs,
     * parentCompositeId and parentProperties are not carried over.
     */
    private HierarchicalAspect cloneSkeleton() {
        final HierarchicalAspect cloneSkeleton = new HierarchicalAspect(definition);
        cloneSkeleton.id = id;
        cloneSkeleton.importId = importId;
        cloneSkeleton.compositeId = compositeId;
        cloneSkeleton.metaData = metaData.clone();
        return cloneSkeleton;
    }

    /**
     * Every visible property, local or inherited, is cloned into the clone's local map, with local
     * values winning because getProperty prefers them; the result has no parent, and it equals the
     * original because the three equality fields are copied.
     */
    public HierarchicalAspect flatten() {
        HierarchicalAspect clone = cloneSkeleton();

        for (String localPropertyName : keySet()) {
            clone.put(localPropertyName, ((PersistableContextProperty) getProperty(localPropertyName)).clone());
        }
        return clone;
    }

    /**
     * inheritAs and the trusted property set are transient and are lost when the entity is
     * reloaded.
     */
    public void setInheritAs(String inheritAs) {
        this.inheritAs = inheritAs;
    }

    public String getInheritAs() {
        return inheritAs;
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; null gives an empty set.
     */
    public void setTrustedInheritAsPropertiesAsString(String trustedInheritAsPropertiesAsString) {
        if (trustedInheritAsPropertiesAsString == null) {
            trustedInheritAsProperties = new HashSet<>();
        } else {
            trustedInheritAsProperties = new HashSet<>(Arrays.asList(trustedInheritAsPropertiesAsString.split(",")));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Trusted inheritAs properties set to : {}", trustedInheritAsProperties);
            }
        }
    }

    /**
     * Returns false until the trusted property set has been assigned.
     */
    public boolean isTrustedInheritAsProperty(String propertyName) {
        return trustedInheritAsProperties != null && trustedInheritAsProperties.contains(propertyName);
    }

}
