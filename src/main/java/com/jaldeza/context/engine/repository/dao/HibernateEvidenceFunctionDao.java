/*
 * Generic Hibernate DAO for EvidenceFunction entities with Integer keys, adding no methods of its
 * own.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;

public class HibernateEvidenceFunctionDao extends GenericHibernateContextRepositoryDao<EvidenceFunction, Integer>
		implements EvidenceFunctionDao {

}
