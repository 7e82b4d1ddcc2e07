/*
 * Computes each count on demand. It fetches the matching DAO from the wrapped persistent
 * repository and returns that DAO's count, so nothing is stored in this class except the
 * repository reference.
 */
package com.jaldeza.context.engine.repository;

public class PersistentContextRepositoryStatistics implements ContextRepositoryStatistics {

	private PersistentContextRepository repository;
	
	/**
	 * The repository is kept as given. If it is null, every count method throws
	 * NullPointerException when it tries to fetch its DAO.
	 */
	public PersistentContextRepositoryStatistics( PersistentContextRepository repository) {
		this.repository = repository;
	}
	
	public int getPropertyDefinitionCount() {
		return repository.getContextPropertyDefinitionDao().count();
	}

	public int getPropertyCount() {
		return repository.getContextPropertyDao().count();
	}

	public int getBucketCount() {
		return repository.getContextMapRuleBucketDao().count();
	}

	public int getContextCount() {
		return repository.getContextMapDao().count();
	}

	public int getAspectDefinitionCount() {
		return repository.getAspectDefinitionDao().count();
	}
	
	public int getAspectCount() {
		return repository.getAspectDao().count();
	}
	
	public int getContextMapRuleCount() {
		return repository.getContextMapRuleDao().count();
	}

	public int getEvidenceFunctionCount() {
		return repository.getEvidenceFunctionDao().count();
	}
	
	public int getEvidenceMatcherCount() {
		return repository.getEvidenceMatcherDao().count();
	}

	public int getBucketRuleCount() {
		return repository.getContextMapRuleBucketRuleDao().count();
	}

	/**
	 * Returns the same persistent instance the counts are read from, typed as the general
	 * ContextRepository interface.
	 */
	public ContextRepository getRepository() {
		return repository;
	}
}
