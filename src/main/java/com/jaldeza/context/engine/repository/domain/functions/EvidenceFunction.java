package com.jaldeza.context.engine.repository.domain.functions;

import com.jaldeza.context.common.lang.Function;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;

import java.io.Serializable;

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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to initialise evidence and preprocess the values
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("abstract")
@Table(name = "CONTEXT_EVIDENCE_FUNCTION")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public abstract class EvidenceFunction implements Function<String, String>, Cloneable, Serializable {

    /**
     * Single-table mapping: every subclass shares CONTEXT_EVIDENCE_FUNCTION and is told apart by
     * the type column, which holds each subclass's DiscriminatorValue. Changing those values stops
     * existing rows loading as the same type.
     */
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceFunction.class);
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;
    /**
     * Type parameter within the map rule xml;
     * <p/>
     * Used pre-processor functions like substring and regex if supplied.
     * <p/>
     * Used for example by the substring function to pass it the "from" substring.
     */
    @Column(length = 255, nullable = true)
    private String parameter;
    /**
     * Read through getIntParameter, which turns null into 0, so subclasses cannot tell an unset
     * value from an explicit zero.
     */
    @Column(nullable = true)
    private Integer intParameter;
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private ContextMapRuleBucket bucket;
    /**
     * The filters list index
     */
    @Column(name = "filters_index")
    private int filtersIndex;
    /**
     * Required by the column; per the constructor doc it must match the name of an evidence
     * filter.
     */
    @Column(length = 255, nullable = false)
    private String name;
    /**
     * Not persisted; rebuilt from createLabel on the first getLabel after loading or construction.
     */
    @Transient
    private String label;

    /**
     * Needed for Hibernate
     */
    protected EvidenceFunction() {
    }

    /**
     * Construct the evidence function
     *
     * @param name the evidence function name that must map to the name of an evidence filter
     */
    protected EvidenceFunction(String name) {
        this.name = name;
    }

    /**
     * Sets the filters' index
     *
     * @param filtersIndex the filters index, also known as stage
     */
    public void setFiltersIndex(int filtersIndex) {
        this.filtersIndex = filtersIndex;
    }

    /**
     * Returns the name of the evidence value
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the parameter for the evidence function
     *
     * @param parameter the parameter
     */
    protected void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Gets the parameter to search for
     * <p/>
     * Used for example by the substring function to pass the <code>from</code> attribute
     *
     * @return the parameter
     */
    protected String getParameter() {
        return parameter;
    }

    /**
     * Sets the int parameter for the evidence function
     *
     * @param intParameter the parameter
     */
    protected void setIntParameter(int intParameter) {
        this.intParameter = intParameter;
    }

    /**
     * Gets the int parameter
     *
     * @return the parameter, or <code>0</code> if null
     */
    protected int getIntParameter() {
        // Null means never set; returning 0 spares callers a null check.
        return intParameter == null ? 0 : intParameter;
    }

    /**
     * Get the bucket
     *
     * @return the bucket
     */
    public ContextMapRuleBucket getBucket() {
        return bucket;
    }

    /**
     * Set the bucket
     *
     * @param bucket the bucket
     */
    public void setBucket(ContextMapRuleBucket bucket) {
        this.bucket = bucket;
    }

    /**
     * Clone the object
     *
     * @return the evidence function
     */
    @Override
    public EvidenceFunction clone() {
        // Delegates to the configuration-aware clone so subclasses implement cloning in one place.
        return clone(RepositoryCloneConfiguration.DEFAULT);
    }

    /**
     * Clones the object applying the given cloning strategies
     *
     * @param repositoryCloneConfiguration the repository cloning configuration
     * @return the evidence function
     */
    public abstract EvidenceFunction clone(RepositoryCloneConfiguration repositoryCloneConfiguration);

    /**
     * Returns the label for the specific evidence function type
     *
     * @return the creates the label value
     */
    public String getLabel() {
        // Lazy and cached: createLabel runs once per instance. If it throws, label stays null and
        // the next call retries.
        if (label == null) {
            initialiseLabel();
        }
        return label;
    }

    /**
     * Creates the label
     * <p/>
     * This is used by {@link #initialiseLabel()} to create the label
     *
     * @return the creates the label value
     */
    public abstract String createLabel();

    /**
     * Updates the label using {@link #createLabel()}
     */
    private void initialiseLabel() {
        label = createLabel();
        LOG.debug("Label created for {} : {}", this, label);
        // The label is assigned before this check, so a null from createLabel is logged, then
        // rejected, and label stays null.
        if (label == null) {
            throw new IllegalStateException("Created label for " + getClass().getName() + " must not be null");
        }
    }
}
