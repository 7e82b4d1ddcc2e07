/*
 * Exposes a context repository's contents as counts, one per kind of stored item, plus the
 * repository those counts describe.
 */
package com.jaldeza.context.engine.repository;

public interface ContextRepositoryStatistics {

	public ContextRepository getRepository();
	
	public int getPropertyDefinitionCount();
	
	public int getPropertyCount();
	
	public int getBucketCount();
	
	public int getBucketRuleCount();
	
	public int getContextMapRuleCount();
	
	public int getContextCount();
	
	public int getAspectDefinitionCount();
	
	public int getAspectCount();
	
	public int getEvidenceFunctionCount(); 
	
	public int getEvidenceMatcherCount(); 
	
}
