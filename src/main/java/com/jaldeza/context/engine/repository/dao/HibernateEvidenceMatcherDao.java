/*
 * Generic Hibernate DAO for EvidenceMatcher entities with Long keys, adding no methods of its own.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;

public class HibernateEvidenceMatcherDao extends GenericHibernateContextRepositoryDao<EvidenceMatcher, Long>
		implements EvidenceMatcherDao {

}
