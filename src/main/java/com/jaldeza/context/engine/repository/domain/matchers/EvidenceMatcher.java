package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javassist.util.proxy.ProxyFactory;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

/**
 * Each matcher is configured to be individually matched against Evidence or Context Map Rule Signatures.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("abstract")
@Table(name = "CONTEXT_EVIDENCE_MATCHER")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public abstract class EvidenceMatcher implements Cloneable, Serializable {

    /**
     * Single-table mapping: all matchers share CONTEXT_EVIDENCE_MATCHER and are told apart by the
     * type column, so the DiscriminatorValue strings must stay stable for stored rows.
     */
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceMatcher.class);
    protected static final int DEFAULT_PRIORITY = 50;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;
    @Column(length = 255, nullable = true)
    @Index(name = "filteredValue")
    private String filteredValue;
    @Column(length = 255, nullable = true)
    private String name;
    @Column(length = 255, nullable = true)
    private String value;
    /**
     * Non-null column, so a matcher needs a label from initialiseLabel before it is persisted.
     */
    @Column(length = 512, nullable = false)
    @Index(name = "label")
    private String label;
    // Children
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "CHILD_ID", referencedColumnName = "ID")
    private List<EvidenceMatcher> children;
    /**
     * Not persisted, so loaded instances take the default true. Clones may switch it off through
     * the clone configuration.
     */
    @Transient
    private boolean initialiseLabel = true;

    /**
     * For Hibernate reflection
     */
    protected EvidenceMatcher() {
    }

    /**
     * Subclasses all delegate all work to super to make sure it has the correct name
     *
     * @param name            the name to match
     * @param initialiseLabel if <code>true</code> the label will be initialised
     */
    protected EvidenceMatcher(String name, boolean initialiseLabel) {
        this.name = name;
        this.initialiseLabel = initialiseLabel;
    }

    /**
     * Initialise the children
     */
    protected void initialiseChildren() {
        // Must run before addToChildren or clearChildren; until then children is null.
        children = new ArrayList<EvidenceMatcher>();
    }

    /**
     * Adds an Evidence Matcher to the children
     *
     * @param evidenceMatcher the evidence matcher
     */
    public void addToChildren(EvidenceMatcher evidenceMatcher) {
        // Rebuilds the label after every add, so composite labels follow the current children.
        children.add(evidenceMatcher);
        if (initialiseLabel) {
            initialiseLabel();
        }
    }

    /**
     * Clear all children
     */
    public void clearChildren() {
        children.clear();
        if (initialiseLabel) {
            initialiseLabel();
        }
    }

    /**
     * Clone the object
     *
     * @return the evidence matcher
     */
    @Override
    public EvidenceMatcher clone() {
        return clone(RepositoryCloneConfiguration.DEFAULT);
    }

    /**
     * Clones the object applying the given cloning strategies
     *
     * @param repositoryCloneConfiguration the repository cloning configuration
     * @return the evidence matcher
     */
    public abstract EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration);

    @SuppressWarnings({"RedundantIfStatement", "EqualsWhichDoesntCheckParameterClass"})
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // A class outside the EvidenceMatcher hierarchy is rejected unless either side is a
        // javassist proxy class and the two classes are related by assignment.
        if (!EvidenceMatcher.class.isInstance(obj)) {
            if (!ProxyFactory.isProxyClass(getClass()) && !ProxyFactory.isProxyClass(obj.getClass())) {
                return false;
            }
            if (!getClass().isAssignableFrom(obj.getClass()) && !obj.getClass().isAssignableFrom(getClass())) {
                return false;
            }
        }

        EvidenceMatcher other = (EvidenceMatcher) obj;
        // getClassName is forwarded by a javassist proxy to the loaded matcher, so matchers of
        // different kinds with the same name and value stay unequal.
        if (!getClassName().equals(other.getClassName())) {
            return false;
        }

        // Children are compared by their combined hash, not element by element. Together with name
        // and value this mirrors hashCode; id, label and filtered value play no part.
        if (hashCodeChildren() != other.hashCodeChildren()) {
            return false;
        }
        if (getName() == null) {
            if (other.getName() != null) {
                return false;
            }
        } else if (!getName().equals(other.getName())) {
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

    /**
     * Get all the children (getChildren)
     *
     * @return the children
     */
    public List<EvidenceMatcher> getChildren() {
        return children;
    }

    /**
     * Gets the filtered value
     *
     * @return the filtered value
     */
    public String getFilteredValue() {
        return filteredValue;
    }

    /**
     * Gets the unique Id of the evidence matcher
     *
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * Creates the label
     * <p/>
     * Implemented by each subclass
     *
     * @return the creates the label value
     */
    public abstract String createLabel();


    /**
     * Updates the label using {@link #createLabel()}
     */
    public void initialiseLabel() {
        // With the flag off this does nothing, leaving any earlier label, or null, in place.
        if (initialiseLabel) {
            label = createLabel();
            LOG.debug("Label created for {} : {}", this, label);
            if (label == null) {
                throw new IllegalStateException("Created label for " + getClass().getName() + " must not be null");
            }
        }
    }

    /**
     * Returns the label for the specific evidence matcher type
     *
     * @return the creates the label value
     */
    public String getLabel() {
        return label;
    }

    /**
     * The name of the evidence
     *
     * @return name the name to match
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the original value
     *
     * @return the original value
     */
    public String getValue() {
        return value;
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends on the children, so the hash changes whenever children are added or cleared.
        // Avoid mutating a matcher held in a hash-based collection.
        result = prime * result + hashCodeChildren();
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (value == null ? 0 : value.hashCode());
        return result;
    }

    /**
     * Return the hashcode for the child Evidence Matchers
     *
     * @return the hashcode
     */
    private int hashCodeChildren() {
        final int prime = 31;
        int result = 1;
        // A null list and an empty list both give 1. The hash is order-sensitive: the same
        // children in another order give a different value.
        if (children != null) {
            for (EvidenceMatcher matcher : children) {
                result = prime * result + (matcher == null ? 0 : matcher.hashCode());
            }
        }
        return result;
    }

    /**
     * Tests whether this evidence matcher matches the passed in Context Map Rule Signature
     *
     * @param contextMapRuleSignature the context map rule signature to be tested
     * @return true if this matches, otherwise false
     */
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        // A matcher without a name accepts any signature name. With a name set, the signature's
        // name must be non-null.
        if ((getName() != null && !contextMapRuleSignature.getName().equals(getName()))) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Rule matcher name " + contextMapRuleSignature.getName() + " does not match matcher name " + getName());
            }
            return false;
        }
        final String contextMapRuleMatcherRuleFilteredValue = contextMapRuleSignature.getFilteredValue();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Testing whether " + contextMapRuleMatcherRuleFilteredValue + " matches " + this);
        }
        // Only the signature's filtered value reaches matchesInternal, not its original value.
        return matchesInternal(contextMapRuleMatcherRuleFilteredValue);
    }


    /**
     * Tests whether this evidence matcher matches the passed in evidence
     *
     * @param evidence the evidence to be tested
     * @return true if this matches, otherwise false
     */
    public boolean matches(Evidence evidence) {
        // match against the value of the evidence item with this matcher's name, or null if there is none
        return evidence.get(name) != null ? matchesInternal(evidence.get(name).getValueAsString()) : matchesInternal(null);
    }

    /**
     * Internal implementation match
     *
     * @param filteredValue the filtered value
     * @return true if this matches, otherwise false
     */
    protected abstract boolean matchesInternal(String filteredValue);

    /**
     * Sets the filtered value and initialises the label
     *
     * @param filteredValue the filtered value
     */
    public void setFilteredValue(String filteredValue) {
        this.filteredValue = filteredValue;
        // Rebuilds the label, subject to the initialiseLabel flag, after each change of filtered
        // value.
        initialiseLabel();
    }

    /**
     * Resets the filtered value to the original value
     */
    public void resetFilteredValue() {
        // Unlike setFilteredValue, this does not rebuild the label.
        filteredValue = value;
    }

    /**
     * You must call {@link #initialiseLabel()} after calling the setName method
     *
     * @param name the name
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * You must call {@link #initialiseLabel()} after calling the setValue method
     *
     * @param value the value
     */
    protected void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // hashCode and hashCodeChildren walk the whole child tree, so logging a large matcher
        // costs a full traversal.
        return new ToStringCreator(this)
                .append("name", getName())
                .append("id", getId())
                .append("hashCode", hashCode())
                .append("hashCodeChildren", hashCodeChildren())
                .append("value", getValue())
                .append("filteredValue", getFilteredValue())
                .append("label", getLabel())
                .append("childrenClass", children == null ? "n/a" : children.getClass())
                .append("childrenSize", children == null ? 0 : children.size())
                .toString();
    }

    public int getDefaultPriority() {
        return DEFAULT_PRIORITY;
    }

    public abstract String getClassName();

    protected void setInitialiseLabel(boolean initialiseLabel) {
        this.initialiseLabel = initialiseLabel;
    }

    protected boolean isInitialiseLabel() {
        return initialiseLabel;
    }

    /**
     * EvidenceMatcherNot skips children returning false here when matching Evidence; signature
     * matching ignores this flag.
     */
    protected boolean isAppliedToEvidenceMatching() {
        return true;
    }
}
