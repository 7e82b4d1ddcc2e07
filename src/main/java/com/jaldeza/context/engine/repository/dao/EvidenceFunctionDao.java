/*
 * Evidence functions keyed by Integer, generic operations only.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;

public interface EvidenceFunctionDao extends ContextRepositoryDao<EvidenceFunction, Integer> {

}
