package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.resolution.ContextResolver;

import java.util.concurrent.Callable;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An implementation of a context resolver which resolves context information based on
 * an internal repository.
 *
 */
public class ContextRepositoryResolver implements ContextResolver, ApplicationContextAware, InitializingBean
{
	/**
	 * The log
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ContextRepositoryResolver.class);
	
	/**
	 * The evidence rule bucket resolver used to resolve contexts 
	 */
	private EvidenceRuleBucketResolver evidenceRuleBucketResolver;
	
	/**
	 * The context repository the resolution is done against
	 */
	private ContextRepository repository;
		
	/**
	 * The Spring application context
	 */
	private ApplicationContext applicationContext;

	/**
	 * Construct the ContextRepositoryResolver with the context repository it will work against
	 * @param repository The context repository to work against
	 * @throws ContextRepositoryException If there is a problem accessing the context repository
	 */
	public ContextRepositoryResolver(final ContextRepository repository) throws ContextRepositoryException
	{
		super();
		this.repository = repository ;
	}

	/**
	 * Initialise the resolver
	 * @throws ContextRepositoryException If there is a problem initialising the context repository
	 */
	@PostConstruct
	public void afterPropertiesSet() throws ContextRepositoryException
	{
		// Spring injects the application context before init callbacks run; flush() needs it to
		// look up the resolver bean.
		flush();
	}

	/**
	 * Flush and clear any cached repository information and reload rules from
	 * the repository
	 * @throws ContextRepositoryException If there is a problem accessing the context repository
	 */
	public void flush() throws ContextRepositoryException
	{
		LOG.debug("Initialising context repository resolver");
		final long start = System.currentTimeMillis();
		final ContextRepository rulesRepository = repository.getRulesRepository();
		// Each flush builds a new resolver over the rules repository's root bucket and replaces
		// the previous one, discarding its trie and child resolvers. Maps are still read from the
		// outer repository passed as the first argument.
		evidenceRuleBucketResolver = (EvidenceRuleBucketResolver)applicationContext.getBean("evidenceRuleBucketResolver", new Object[] { repository, rulesRepository.getRootBucket() });
		LOG.info("Repository resolver : {} context map rules initialised in {}ms", rulesRepository.getStatistics().getContextMapRuleCount(), (System.currentTimeMillis() - start));
	}

	/**
	 * Enhance the context with the supplied context information
	 */
	public void enhance(final MutableContextMap contextMap, final Evidence evidence) throws ResolverException
	{
		contextMap.processMessage("Enhancing context with repository");
		// The check is on the log level, but the message goes to the context map; this avoids
		// building the evidence string when debug is off.
		if (LOG.isDebugEnabled())
		{
			contextMap.processMessage("Enhancing context with repository using evidence " + evidence.toString());
		}

		try
		{
			// The whole bucket traversal, including repository map lookups, runs inside one
			// repository session.
			repository.withSession(new Callable<Void>() { public Void call() throws ResolverException {
				evidenceRuleBucketResolver.enhance(contextMap, evidence);
				return null;}}
			);
		}
		catch (final ContextRepositoryException e)
		{
			// Repository failures reach callers only as ResolverException, the type the
			// ContextResolver contract declares.
			throw new ResolverException("Cannot enhance context map", e);
		}
	}

	/**
	 * set the application context
	 */
	public void setApplicationContext(final ApplicationContext applicationContext)
	{ this.applicationContext = applicationContext; }
}
