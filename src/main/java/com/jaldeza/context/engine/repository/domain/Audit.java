/*
 * Records one repository action as a row in CONTEXT_REPOSITORY_AUDIT. Each row is stamped with the
 * creation time and copies build, month, update, checksum, URI, flag and release values from a
 * ContextKnowledgeLoadConfiguration. The main constructor rejects a missing or over-long build id
 * before the object is used. Equality and hashing rest on action, argument, build id and the exact
 * timestamp, and ignore the generated id and the other copied values.
 */
package com.jaldeza.context.engine.repository.domain;

import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

@Entity
@Table(name = "CONTEXT_REPOSITORY_AUDIT")
public class Audit {

	private static final Logger LOG = LoggerFactory.getLogger(Audit.class);

	private final static int COLUMN_CHECK_SUM_LENGTH = 40;

	/**
	 * Generated by the persistence provider and zero until saved; it plays no part in equals or
	 * hashCode.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(nullable = false)
	private Date date;

	@Column(length = 50, nullable = false)
	private String action;

	@Column(length = 512, nullable = false)
	private String argument;

	@Column(length = 512)
	private String baseUri;

	@Column(length = 512)
	private String relativeUri;

	@Column(length = 8, nullable = false)
	private String buildId;

	@Column
	private long month;

	@Column
	private long updateFrom;

	@Column(length = COLUMN_CHECK_SUM_LENGTH)
	private String checkSum;

	@Column
	private boolean containsImports;	// Does data contained in exported package contain imports.

	@Column
	private boolean entryPoint;	// Does data contained in exported package contain entry point.

	@Column(length = 8)
	private String repositoryReleaseId;

	public Audit() {
	}

	public Audit(final String action, final String argument, final ContextKnowledgeLoadConfiguration configuration) {
		this.date = new Date();
		this.action = action;
		// Passed through StringUtils.abbreviate with 512 to match the 512-character argument
		// column. The error messages below, equals and hashCode all use this stored value.
		this.argument = StringUtils.abbreviate(argument, 512);
		
		// When the configuration has no update URI, both URI columns stay null.
		if (configuration.getContextKnowledgeUpdateUri() != null)
		{
			this.baseUri = configuration.getContextKnowledgeUpdateUri().getBaseUri();
			this.relativeUri = configuration.getContextKnowledgeUpdateUri().getRelativeUri();
		}
		this.buildId = configuration.getBuildId();
		this.month = configuration.getMonth();
		this.updateFrom = configuration.getUpdateFrom();
		this.checkSum = configuration.getChecksum();
		this.containsImports = configuration.isContainsImports();
		this.entryPoint = configuration.isEntryPoint();
		this.repositoryReleaseId = configuration.getRepositoryReleaseId();
		
		// Checked only after every field is copied. A null id, or one longer than the 8-character
		// column (for example a 9-character id), fails construction with IllegalStateException.
		if (buildId == null) {
			throw new IllegalStateException("Build ID not set for audit " + action + " " + this.argument);
		}
		
		if (buildId.length() > 8) {
			throw new IllegalStateException("Build ID too long " + buildId + " for audit " + action + " " + this.argument);
		}
		
		LOG.debug("Created " + this);
	}

	public String getAction() {
		return action;
	}

	public String getArgument() {
		return argument;
	}

	public String getBuildId() {
		return buildId;
	}

	public Date getDate() {
		return date;
	}

	public long getId() {
		return id;
	}

	public long getMonth() {
		return month;
	}
	
	public long getUpdateFrom() {
		return updateFrom;
	}
	
	public String getCheckSum() {
		return checkSum;
	}
	
	public boolean isContainsImports() {
		return containsImports;
	}
	
	public boolean isEntryPoint() {
		return entryPoint;
	}
	
	public String getRepositoryReleaseId() {
		return repositoryReleaseId;
	}

	public String getBaseUri() {
		return baseUri;
	}
	
	public String getRelativeUri() {
		return relativeUri;
	}

	/**
	 * Compares action, argument, buildId and the date's millisecond value. Id, URIs, month,
	 * updateFrom, checksum, flags and release id are ignored. Fields are dereferenced directly, so
	 * both sides need those four values set, as the constructor and the non-null columns ensure.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Audit audit = (Audit) o;

		if (!action.equals(audit.action)) {
			return false;
		}
		if (!argument.equals(audit.argument)) {
			return false;
		}
		if (!buildId.equals(audit.buildId)) {
			return false;
		}

		// getTime compares the instant only, so two Date objects of different classes with the
		// same millisecond count count as equal. A mismatch is logged at debug level.
		if (date.getTime() != audit.date.getTime()) {
			LOG.debug("Date {} != {}", date, audit.date);
			return false;
		}

		return true;
	}

	/**
	 * Hashes the same four fields equals compares, so audits that are equal share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = date.hashCode();
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((argument == null) ? 0 : argument.hashCode());
		result = prime * result + ((buildId == null) ? 0 : buildId.hashCode());
		return result;
	}

	/**
	 * Shows only the hash code and the fields that take part in equality.
	 */
	@Override
	public String toString() {
		return new ToStringCreator(this).append("hashCode", hashCode()).append("date", date).append("action", action)
				.append("argument", argument).append("buildId", buildId).toString();
	}
}
