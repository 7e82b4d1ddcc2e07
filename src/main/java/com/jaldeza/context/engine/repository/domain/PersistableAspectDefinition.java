/*
 * A persisted aspect definition: a name, property definitions keyed by property name, and a
 * naturally sorted set of the names marked as identifiers. addToDefinitions fills both collections
 * together. HierarchicalAspect relies on isIdentifier when merging and on getSortedIdentifierNames
 * when building identifier strings.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

/**
 * Mapped to CONTEXT_ASPECTDEFINITION with a unique name column and read-write second-level
 * caching.
 */
@Entity
@Table(name = "CONTEXT_ASPECTDEFINITION")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PersistableAspectDefinition implements AspectDefinition {
    private static final Logger LOG = LoggerFactory.getLogger(PersistableAspectDefinition.class);
    private static final long serialVersionUID = 5857603123777338098L;

    @Id
    @GeneratedValue
    private long id;

    @Column(length = 50, unique = true)
    private String name;

    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "ASPECT_ID", referencedColumnName = "ID")
    private Map<String, PersistableContextPropertyDefinition> definitions;

    /**
     * Identifier names live in their own collection table and are kept in natural sort order, so
     * getSortedIdentifierNames always yields alphabetical order.
     */
    @ElementCollection
    @CollectionTable(name = "CONTEXT_ASPECT_DEFINITION_IDENTIFIER_NAMES", joinColumns=@JoinColumn(name="definition_id"))
    @Sort(type=SortType.NATURAL)
    private SortedSet<String> identifierNames;

    /**
     * No-arg constructor for the persistence provider; the collections stay null until it fills
     * them.
     */
    public PersistableAspectDefinition() {
    }

    public PersistableAspectDefinition(String aspectName) {
        this.name = aspectName;
        definitions = new HashMap<>();
        identifierNames = new TreeSet<>();
    }

    public void setName(String aspectName) {
        this.name = aspectName;
    }

    @Override
    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    @Override
    public Set<String> keySet() {
        return definitions.keySet();
    }

    @Override
    public String toString() {
        return new ToStringCreator(this).append("aspect", name).toString();
    }

    /**
     * A later definition with the same property name replaces the map entry, but an identifier
     * name added earlier stays even when the replacement is not an identifier.
     */
    public void addToDefinitions(PersistableContextPropertyDefinition definition) {
        LOG.debug("Adding property definition {} to {}", definition.getPropertyName(), getName());
        definitions.put(definition.getPropertyName(), definition);
        if (definition.isIdentifier()) {
            if (LOG.isDebugEnabled())
                LOG.debug("Adding property definition " + definition.getPropertyName() + " as an identifier to " + getName());
            identifierNames.add(definition.getPropertyName());
        }
    }

    @Override
    public ContextPropertyDefinition get(String localPropertyName) {
        return definitions.get(localPropertyName);
    }

    /**
     * Both getters wrap the same sorted set as read-only views, so iteration is in natural order
     * either way.
     */
    public Set<String> getIdentifierNames() {
        return Collections.unmodifiableSet(identifierNames);
    }

    public Set<String> getSortedIdentifierNames() {
        return Collections.unmodifiableSortedSet(identifierNames);
    }

    @Override
    public boolean isIdentifier(String propertyName) {
        return identifierNames.contains(propertyName);
    }

    /**
     * Empties only identifierNames; property definitions remain, so keySet is unchanged while
     * isIdentifier returns false for every name.
     */
    public void clear() {
        identifierNames.clear();        
    }

}
