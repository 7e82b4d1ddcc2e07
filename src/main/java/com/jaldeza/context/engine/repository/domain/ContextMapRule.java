/*
 * Persists one rule that ties an EvidenceMatcher to a PersistableContextMap, with a priority and
 * an optional bucket, and tests Evidence by delegating to the matcher. Clones carry a cloned
 * context and matcher and the same priority, but no id or bucket. Two saved rules with the same
 * positive id are equal; otherwise matcher and context are compared, with a branch that lets
 * Javassist proxy classes compare against this class. hashCode uses only matcher and context.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;

import java.io.Serializable;

import javassist.util.proxy.ProxyFactory;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.springframework.core.style.ToStringCreator;

@Entity 
@Table(name = "CONTEXT_MAP_RULE")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class ContextMapRule implements Cloneable, Serializable {

	/**
	 * Generated key; zero means not yet saved, and equals uses that to skip its id shortcut.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private int id;

	/**
	 * Optional bucket. Persist, merge, refresh and detach cascade from the rule to it, but removal
	 * does not.
	 */
	@ManyToOne(optional = true, fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH })
	private ContextMapRuleBucket bucket;

	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private PersistableContextMap context;

	/**
	 * The rule owns its matcher, and every operation cascades to it, including removal.
	 */
	@OneToOne(optional = false, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private EvidenceMatcher evidenceMatcher;

	@Column(nullable = false)
	private Integer priority;

	public ContextMapRule() {
	}

	/**
	 * Priority starts at the matcher's default and can be changed later with setPriority. The
	 * context stays null until setContext is called.
	 */
	public ContextMapRule(final EvidenceMatcher evidenceMatcher) {
		this.evidenceMatcher = evidenceMatcher;
		this.priority = evidenceMatcher.getDefaultPriority();
	}

	@Override
	public ContextMapRule clone() {
		return clone(RepositoryCloneConfiguration.DEFAULT);
	}

	/**
	 * The context is dereferenced here, so it must be set before cloning. Context and matcher are
	 * both cloned with the same configuration.
	 */
	public ContextMapRule clone(final RepositoryCloneConfiguration repositoryCloneConfiguration) {
		ContextMapRule clone = new ContextMapRule();
		clone.context = context.clone(repositoryCloneConfiguration);
		clone.evidenceMatcher = evidenceMatcher.clone(repositoryCloneConfiguration);
		clone.priority = this.priority;
		// bucket is not copied
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An object that is not a ContextMapRule is still compared field by field when either
		// class is a Javassist proxy and the two classes are assignable one way or the other. In
		// every other such case the result is false.
		if (!(obj instanceof ContextMapRule)) {
			if (ProxyFactory.isProxyClass(getClass()) || ProxyFactory.isProxyClass(obj.getClass())) {
				// this is a Javassist proxy. See if the class in the proxy is "assignable" to this object
				// this is because equals is symmetric and any implementation of this object
				// should be true as well
				if (!(getClass().isAssignableFrom(obj.getClass()) || obj.getClass().isAssignableFrom(getClass()))) {
					return false;
				}
			} else {
				return false;
			}
		}

		ContextMapRule other = (ContextMapRule) obj;
		// The same positive id means the same stored row. For example, two rules with id 7 are
		// equal even if their fields differ, while unsaved rules (id 0) fall through to the
		// matcher and context checks.
		if (id > 0 && other.getId() == id) {
			return true;
		}
		if (evidenceMatcher == null) {
			if (other.getEvidenceMatcher() != null) {
				return false;
			}
		} else if (!evidenceMatcher.equals(other.getEvidenceMatcher())) {
			return false;
		}
		if (context == null) {
			if (other.getContext() != null) {
				return false;
			}
		} else if (!context.equals(other.getContext())) {
			return false;
		}
		return true;
	}

	public ContextMapRuleBucket getBucket() {
		return this.bucket;
	}

	long getId() {
		return this.id;
	}

	public PersistableContextMap getContext() {
		return this.context;
	}

	/**
	 * Read from the matcher, so a rule with no matcher throws NullPointerException here.
	 */
	public String getLabel() {
		return getEvidenceMatcher().getLabel();
	}

	public EvidenceMatcher getEvidenceMatcher() {
		return evidenceMatcher;
	}

	public void setEvidenceMatcher(EvidenceMatcher evidenceMatcher) {
		this.evidenceMatcher = evidenceMatcher;
	}

	/**
	 * Built from matcher and context only; id and priority are left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((evidenceMatcher == null) ? 0 : evidenceMatcher.hashCode());
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		return result;
	}

	public boolean matches(final Evidence evidence) {
		return evidenceMatcher.matches(evidence);
	}

	/**
	 * Package-private, so only classes in this package can attach the rule to a bucket.
	 */
	void setBucket(final ContextMapRuleBucket bucket) {
		this.bucket = bucket;
	}

	/**
	 * Null is refused with IllegalStateException, which keeps the non-optional context association
	 * filled.
	 */
	public void setContext(final PersistableContextMap context) {
		if (context == null) {
			throw new IllegalStateException("Cannot set context for context map rule to null");
		}
		this.context = context;
	}

	@Override
	public String toString() {
		// Every context value is guarded against a null context. Only the bucket's name is shown,
		// not the whole bucket.
		return new ToStringCreator(this).append("hashCode", hashCode()).append("bucket", bucket == null ? null : bucket.getName()).append("contextMapClass", context == null ? null : context.getClass().getName()).append("contextMapId", context == null ? null : context.getId())
				.append("contextMapImportId", context == null ? null : context.getImportId()).append("contextMapUpdateOrder", context == null ? null : context.getUpdateOrder()).append("contextMapCompositeId", context == null ? null : context.getCompositeId())
				.append("contextHashCode", context == null ? null : context.hashCode()).append("contextAspects", context == null ? null : StringUtils.join(context.keySet())).append("priority", priority).append("matcher", evidenceMatcher).toString();
	}

	/**
	 * Unboxes the Integer, so a rule made with the no-argument constructor and never given a
	 * priority throws NullPointerException here.
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
