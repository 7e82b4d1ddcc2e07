/*
 * Collects the options for cloning a repository: which parts to copy (aspects, meta-data, matcher
 * values and labels, rules, composite and import IDs), whether to release the bucket afterwards,
 * and the repository and Hibernate session to use. A new instance starts with every copy option on
 * and bucket release off. Callers change options through plain setters or the chained with/withOut
 * methods, which return this. After seal() runs, every setter throws IllegalStateException, so a
 * shared instance such as DEFAULT cannot be altered.
 */
package com.jaldeza.context.engine.repository;

import org.hibernate.Session;

public class RepositoryCloneConfiguration {
	
	/**
	 * Shared sealed instance holding the defaults, with no repository and no session. Any attempt
	 * to change it throws, so callers who need other options must build their own instance.
	 */
	public static final RepositoryCloneConfiguration DEFAULT = new RepositoryCloneConfiguration().seal();

	/** Should clone aspects, default <code>true</code>. */
	private boolean cloneAspects = true;

	/** Should clone aspect meta-data, default <code>true</code>. */
	private boolean cloneMetaData = true;

	/** Should clone rule evidence matcher values, default <code>true</code>. */
	private boolean cloneMatcherValue = true;

	/** Should clone rule matcher labels, default <code>true</code>. */
	private boolean cloneMatcherLabel = true;
	
	/** Should clone rules. */
	private boolean cloneRules = true;

	/** Should composite ID values transfer to the cloned repository. */
	private boolean cloneCompositeId = true;
	
	/** Should import ID be transferred to the cloned repository. */
	private boolean cloneImportId = true;
	
	/** Should release bucket after clone. */
	private boolean releaseBucketAfterClone = false;

	/** The context repository. */
	private ContextRepository repository;

	/** Database session, may be null. */
	private Session session;

	/** Whether this configuration is sealed, defaults to <code>false</code>. */
	private boolean sealed = false;
	
	public boolean isCloneAspects() {
		return cloneAspects;
	}
	
	public boolean isCloneMetaData() {
		return cloneMetaData;
	}

	public boolean isCloneMatcherValue() {
		return cloneMatcherValue;
	}

	public boolean isCloneMatcherLabel() {
		return cloneMatcherLabel;
	}

	public boolean isReleaseBucketAfterClone() {
		return releaseBucketAfterClone;
	}
	
	public ContextRepository getRepository() {
		return repository;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Every setter has this same guard and throws before assigning anything, so a sealed
	 * configuration keeps exactly the values it had when seal() ran.
	 */
	public void setCloneAspects(boolean cloneAspects) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone aspects on sealed repository clone configuration");
		}
		this.cloneAspects = cloneAspects;
	}
	
	/**
	 * Chained form of setCloneAspects(false). For example, new
	 * RepositoryCloneConfiguration().withOutCloneAspects().withOutCloneRules() turns off aspects
	 * and rules and leaves the other copy options on.
	 */
	public RepositoryCloneConfiguration withOutCloneAspects() {
		setCloneAspects(false);
		return this;
	}

	public void setCloneMetaData(boolean cloneMetaData) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone meta data on sealed repository clone configuration");
		}
		this.cloneMetaData = cloneMetaData;
	}
	
	public RepositoryCloneConfiguration withOutCloneMetaData() {
		setCloneMetaData(false);
		return this;
	}

	public void setCloneMatcherValue(boolean cloneMatcherValue) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone matcher value on sealed repository clone configuration");
		}
		this.cloneMatcherValue = cloneMatcherValue;
	}

	public RepositoryCloneConfiguration withOutCloneMatcherValue() {
		setCloneMatcherValue(false);
		return this;
	}

	public void setCloneMatcherLabel(boolean cloneMatcherLabel) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone matcher label on sealed repository clone configuration");
		}
		this.cloneMatcherLabel = cloneMatcherLabel;
	}

	public RepositoryCloneConfiguration withOutCloneMatcherLabel() {
		setCloneMatcherLabel(false);
		return this;
	}
	
	/**
	 * Sealing cannot be undone in this class, and sealing an already sealed instance changes
	 * nothing. Getters keep working after sealing.
	 */
	public RepositoryCloneConfiguration seal() {
		sealed = true;
		return this;
	}

	public boolean isCloneRules() {
		return cloneRules;
	}

	public void setCloneRules(boolean cloneRules) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone rules on sealed repository clone configuration");
		}
		this.cloneRules = cloneRules;
	}
	
	public RepositoryCloneConfiguration withOutCloneRules() {
		setCloneRules(false);
		return this;
	}

	public boolean isCloneImportId() {
		return cloneImportId;
	}

	public void setCloneImportId(boolean cloneImportId) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone import ID on sealed repository clone configuration");
		}
		this.cloneImportId = cloneImportId;
	}
	/**
	 * Like the other withOut methods, this goes through its setter's sealed check, so calling it
	 * on DEFAULT throws instead of returning.
	 */
	public RepositoryCloneConfiguration withOutCloneImportId() {
		setCloneImportId(false);
		return this;
	}

	public boolean isCloneCompositeId() {
		return cloneCompositeId;
	}

	public void setCloneCompositeId(boolean cloneCompositeId) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set clone composite ID on sealed repository clone configuration");
		}
		this.cloneCompositeId = cloneCompositeId;
	}

	public RepositoryCloneConfiguration withOutCloneCompositeId() {
		setCloneCompositeId(false);
		return this;
	}

	public void setReleaseBucketAfterClone(boolean releaseBucketAfterClone) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set release bucket after use on sealed repository clone configuration");
		}
		this.releaseBucketAfterClone = releaseBucketAfterClone;
	}
	
	/**
	 * The only chained method that turns an option on, because bucket release starts off.
	 */
	public RepositoryCloneConfiguration withReleaseBucketAfterClone() {
		setReleaseBucketAfterClone(true);
		return this;
	}

	/**
	 * Stored as given with no null check. It starts null, including in DEFAULT.
	 */
	public void setRepository(ContextRepository repository) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set repository after use on sealed repository clone configuration");
		}
		this.repository = repository;
	}

	public RepositoryCloneConfiguration withRepository(ContextRepository repositoryToSet) {
		setRepository( repositoryToSet);
		return this;
	}
	
	/**
	 * Accepts null, which is also the initial value. The session is only stored and handed back by
	 * getSession; this class neither opens nor closes it.
	 */
	public void setSession(Session session) {
		if ( sealed) {
			throw new IllegalStateException( "Cannot set session after use on sealed repository clone configuration");
		}
		this.session = session;
	}

	/**
	 * Returns this after setting the session, so it can continue a chain that started with
	 * withRepository.
	 */
	public RepositoryCloneConfiguration withSession(Session sessionToSet) {
		setSession( sessionToSet);
		return this;
	}

}
