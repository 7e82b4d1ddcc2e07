/*
 * Context metadata keyed by Integer, generic operations only.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.GenericContextMetaData;

public interface ContextMetaDataDao extends ContextRepositoryDao<GenericContextMetaData, Integer> {}
