/*
 * Generic Hibernate DAO for GenericContextMetaData keyed by Integer, adding no queries of its own.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.GenericContextMetaData;

public class HibernateContextMetaDataDao extends
		GenericHibernateContextRepositoryDao<GenericContextMetaData, Integer>
		implements ContextMetaDataDao {

}
