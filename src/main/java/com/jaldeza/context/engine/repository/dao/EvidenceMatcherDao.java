/*
 * Evidence matchers keyed by Long, generic operations only.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;

public interface EvidenceMatcherDao extends ContextRepositoryDao<EvidenceMatcher, Long> {

}
