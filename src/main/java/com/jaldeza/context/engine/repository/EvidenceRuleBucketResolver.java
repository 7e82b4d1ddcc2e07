package com.jaldeza.context.engine.repository;

import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.matchers.TrieMatcher;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;
import com.jaldeza.context.internal.api.resolution.ContextResolver;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.ardverk.collection.PatriciaTrie;
import org.ardverk.collection.StringKeyAnalyzer;
import org.ardverk.collection.Trie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * The evidence rule bucket resolver used to resolve contexts based on the
 * configuration of context map rule buckets.
 *
 */
public class EvidenceRuleBucketResolver implements ContextResolver, InitializingBean
{
	/**
	 * The log
	 */
	private static final Logger LOG = LoggerFactory.getLogger(EvidenceRuleBucketResolver.class);

	/**
	 * The bucket this resolver is based on
	 */
	private ContextMapRuleBucket bucket;

	/**
	 * The evidence rule bucket resolvers used to process the child buckets
	 * of the bucket this resolver is based on
	 */
	private List<EvidenceRuleBucketResolver> childBucketResolvers = new ArrayList<EvidenceRuleBucketResolver>();

	/**
	 * The Trie used to match contexts
	 */
	private TrieMatcher trieMatcher;

	/**
	 * The repository containing the data
	 */
	private ContextRepository repository;

	/**
	 * Construct the evidence rule bucket resolver with the specified
	 * repository and bucket
	 * @param repository The repository
	 * @param bucket The bucket
	 */
	public EvidenceRuleBucketResolver(final ContextRepository repository, final ContextMapRuleBucket bucket)
	{
		this.repository = repository;
		this.bucket = bucket;
	}

	/**
	 * Initialise the context map rule bucket with the repositories and
	 * preset bucket
	 */
	@PostConstruct
	public void afterPropertiesSet()
	{
		// Children are created directly rather than through Spring, so their init is called here.
		// The whole subtree is built depth-first, and the list keeps getBuckets() order, which is
		// the order enhance() visits children in.
		for (final ContextMapRuleBucket childBucket : bucket.getBuckets())
		{
			final EvidenceRuleBucketResolver childEvidenceRuleBucketResolver = new EvidenceRuleBucketResolver(repository, childBucket);
			childEvidenceRuleBucketResolver.afterPropertiesSet();
			childBucketResolvers.add(childEvidenceRuleBucketResolver);
		}

		// When there are no rules or trie matching is off, trieMatcher stays null and enhance()
		// goes straight to the rules scan.
		if (bucket.getRulesSize() > 0 && bucket.isTrieMatch())
		{
			final Trie<String, Integer> trie = new PatriciaTrie<String, Integer>(StringKeyAnalyzer.CHAR);
			for (final ContextMapRule contextMapRule : bucket.getUnmodifiableRules())
			{
				// Only user-agent rules feed the trie; the others are still tried by the full scan
				// in enhance().
				if (contextMapRule.getEvidenceMatcher().getName() != null && "user-agent".equals(contextMapRule.getEvidenceMatcher().getName()))
				{
					final Integer contextMapId = contextMapRule.getContext().getId();
					final String filteredValue = contextMapRule.getEvidenceMatcher().getFilteredValue();
					// The trie is a map, so two rules with the same filtered value keep only the
					// later rule's map ID.
					if (filteredValue != null)
						trie.put(filteredValue, contextMapId);
				}
			}
			
			trieMatcher = new TrieMatcher(trie);
			// Zero or negative settings leave the TrieMatcher defaults in place.
			if (bucket.getAcceptableMatchDistance() > 0)
				trieMatcher.setLevensteinDistanceAcceptableDistance(bucket.getAcceptableMatchDistance());
			if (bucket.getMaxMatchNotFoundBetterCount() > 0)
				trieMatcher.setLevensteinDistanceMaxNotFoundBetterCount(bucket.getMaxMatchNotFoundBetterCount());
			trieMatcher.setDoLevensteinDistanceScan(bucket.isLevensteinDistanceScan());
		}
	}

	/**
	 * Determine if the evidence matches this resolver
	 * @param evidence The evidence that the resolver is matching
	 * @return _true_ if the evidence matches; _false_ otherwise
	 */
	private boolean matches(final Evidence evidence)
	{ 
		return bucket.matches(evidence); 
	}

	/**
	 * Determine if the context map needs more enhancing 
	 * @param contextMap The context map to decide more enhancing is necessary for
	 * @return _true_ is the context map needs more enhancing; _false_ otherwise
	 */
	private boolean shouldBucketEnhanceContextMap(final MutableContextMap contextMap)
	{
		/* The root bucket always enhances the context map, whatever its trust levels */
		if ("root".equals(bucket.getName()))
			return true;
		
		/* Log the output of trust level comparisons */
		if (LOG.isDebugEnabled())
		{
			// For example, aspect "device" with bucket trust 5 and map trust 3 appends
			// "|device:5~3"; if the map lacks the aspect, it appends "|device:5~".
			final StringBuilder sb = new StringBuilder();
			for (final String aspectName : bucket.getTrustedAspectNames())
			{
				sb.append('|').append(aspectName).append(':').append(bucket.getTrust(aspectName)).append("~");
				if (contextMap.containsKey(aspectName))
					sb.append(contextMap.get(aspectName).getMetaData().getTrust());
			}
			LOG.debug("Trust level comparisons for bucket {} : {} ", bucket.getName(), sb.toString());
		}
		
		/* return true if any trust settings matter for this context map */
		for (final String aspectName : bucket.getTrustedAspectNames())
		{
			// A non-root bucket with no trusted aspect names never enhances.
			if (bucket.shouldBucketEnhanceAspect(contextMap, aspectName))
				return true;
		}

		/* Default */
		LOG.debug("NOT Enhancing context map from bucket {} since bucket trust levels for each aspect are not high enough", bucket.getName());
		// Enhancement happens only when some trusted aspect still needs it, and this is checked
		// again after each step of enhance().
		return false;
	}

	/**
	 * Enhance the context from the evidence.  The resolver
	 * will attempt to enhance the context map with the child bucket resolvers
	 * followed by ending the match by looking for a match against rules in
	 * the bucket.
	 * @param contextMap The specified context map
	 * @param evidence The evidence to use for the enhancement
	 */
	public void enhance(final MutableContextMap contextMap, final Evidence evidence) throws ResolverException
	{
		writeStartBucketMessage(contextMap, getContextMapRuleBucket().getName());
		if (!shouldBucketEnhanceContextMap(contextMap))
		{
			writeEndBucketMessage(contextMap, getContextMapRuleBucket().getName(), "bucket trusts too low to enhance map");
			return;
		}
		LOG.debug("Enhancing context map from bucket {} with evidence {}", bucket.getName(), evidence);

		// Children both match and enhance against the filtered evidence, and the filter may depend
		// on what the map already holds.
		final Evidence filteredEvidence = bucket.filter(evidence, contextMap);
		// Every matching child runs in turn, not just the first, and each can raise trust levels
		// that later children and this bucket then see.
		for (final EvidenceRuleBucketResolver childBucketResolver : childBucketResolvers)
		{
			if (childBucketResolver.matches(filteredEvidence))
				childBucketResolver.enhance(contextMap, filteredEvidence);
		}

		/* Stop if the child buckets made further enhancement from this bucket unnecessary */
		if (!shouldBucketEnhanceContextMap(contextMap))
		{
			LOG.debug("No more context map resolution from bucket {} since context map repository resolution is final", bucket.getName());
			writeEndBucketMessage(contextMap, getContextMapRuleBucket().getName(), "bucket trusts too low to enhance map - after child buckets processed");
			return;
		}
		
		/* If we have a Trie way of matching this route */
		if (trieMatcher != null)
		{
			// With no user-agent value, the trie is skipped and the rules scan still runs.
			final String userAgent = filteredEvidence.get("user-agent") == null ? null : filteredEvidence.get("user-agent").getValueAsString();
			if (userAgent != null)
			{
				/* Get the best (closest) matched Trie */
				contextMap.processMessage("Looking for User-agent match in bucket " + getContextMapRuleBucket().getName() + " (" + bucket.getRulesSize() + " entries)");

				/* Attempt to find the nearest match */
				final Integer contextMapId = trieMatcher.findNearest(userAgent, contextMap);
				if (contextMapId != null)
				{
					/* Find the rule in this bucket that has the matched context map ID */
					for (final ContextMapRule rule : bucket.getUnmodifiableRules())
					{
						if (rule.getContext().getId() == contextMapId)
						{
							findContextMapByIdAndMerge(contextMapId, contextMap);
							writeEndBucketMessage(contextMap, getContextMapRuleBucket().getName(), "User-agent matched to map = " + contextMapId);
							// A trie match ends this bucket and skips the rules scan.
							return;
						}
					}
					
					/* This shouldn't really happen as the best match is from the list of rules in this class so should always be found */
					contextMap.processMessage("WARN : Not found context map " + contextMapId + " in bucket " + getContextMapRuleBucket().getName());
				}
				else
				{
					// A failed trie lookup falls through to the trust check and then the rules
					// scan.
					contextMap.processMessage("WARN : No trie match found in bucket " + getContextMapRuleBucket().getName());
				}
			}
		}

		/* Stop if the trie match made further enhancement from this bucket unnecessary */
		if (!shouldBucketEnhanceContextMap(contextMap))
		{
			LOG.debug("No more context map resolution from bucket {} since context map repository resolution is final", bucket.getName());
			writeEndBucketMessage(contextMap, getContextMapRuleBucket().getName(), "bucket trusts too low to enhance map - after user-agent trie matcher");
			return;
		}
		
		/* Determine whether to use the rules in this bucket */
		if (!bucket.getUnmodifiableRules().isEmpty())
		{
			contextMap.processMessage("Attempting to match evidence with rules scan in bucket " + getContextMapRuleBucket().getName());
	
			/* Since none did a Trie match, then attempt a full scan of the rules in this bucket */
			boolean matched = false;
			// Rules are tried in list order, and only the first matching rule is merged.
			for (final ContextMapRule rule : bucket.getUnmodifiableRules())
			{
	            LOG.debug("Matching rule {}", rule.getLabel());
				
				if (rule.matches(filteredEvidence))
				{
					contextMap.processMessage("  Evidence matched against map " + rule.getContext().getId() + " using rule '" + rule.getLabel() + "' in bucket " + bucket.getLabel());
					findContextMapByIdAndMerge(rule.getContext().getId(), contextMap);
					matched = true;
					break;
				}
			}
			if (!matched)
				contextMap.processMessage("  Evidence not matched against any entries in bucket " + getContextMapRuleBucket().getName() + " (with " + bucket.getRulesSize() + " entries)");
		}

		writeEndBucketMessage(contextMap, getContextMapRuleBucket().getName(), "finished processing bucket");
	}

	/**
	 * Write the start bucket message as a process message
	 * @param contextMap The context map to add the message to
	 * @param bucketName The bucket name to set in the message
	 */
	private void writeStartBucketMessage(final MutableContextMap contextMap, final String bucketName)
	{ contextMap.processMessage(String.format("> Start bucket \"%s\"", bucketName) + " (which has " + bucket.getRulesSize() + " entries)"); }

	/**
	 * Write the end bucket message as a process message
	 * @param contextMap The context map to add the message to
	 * @param bucketName The bucket name to set in the message
	 */
	private void writeEndBucketMessage(final MutableContextMap contextMap, final String bucketName, final String message)
	{ contextMap.processMessage(String.format("< End bucket \"%s\"", bucketName) + " (" + message + ")"); }

	/**
	 * Find the map containing the specified map ID within the repository and merge it into the specified context map
	 * @param contextMapId The ID of the context map in the repository
	 * @param contextMap The context map into which the repository map with the specified ID is merged
	 */
	private void findContextMapByIdAndMerge(final int contextMapId, final MutableContextMap contextMap)
	{
		// For example, ID 42 gives "context map {42}".
		final String contextMapIdMessage = String.format("context map {%s}", contextMapId);
		contextMap.processMessage("Matched " + contextMapIdMessage + ", preparing to merge");

		contextMap.processMessage("  " + String.format("Before - getting flattened context map for ID \"%s\"", contextMapId));
		final PersistableContextMap matchedMap = repository.findFlattenedContextMapById(contextMapId);
		final String importId = matchedMap.getImportId();
		contextMap.processMessage("  " + String.format("After - getting flattened context map for ID \"%s\"", contextMapId) + " (trust " + matchedMap.getMetaData().getTrust() + (importId == null ? "" : " (" + importId + ")") + " in bucket " + getContextMapRuleBucket().getName() +")");
		contextMap.processMessage("Merging " + contextMapIdMessage); 
		matchedMap.mergeInto(contextMap, bucket); 
		final MutableContextMetaData mutableContextMetaData = (MutableContextMetaData) contextMap.getMetaData();
		// Import IDs build up across merges as a comma list, for example "a" then "b" gives "a,b",
		// with no de-duplication. A map without an import ID leaves the entry unchanged.
		String importIds = mutableContextMetaData.get("repository:importIds");
		if (importId != null)
		{
			if (importIds == null)
				importIds = importId;
			else
				importIds = importIds + "," + importId;
			mutableContextMetaData.put("repository:importIds", importIds);
		}
	}

	/**
	 * @return The bucket that this resolver is based on
	 */
	private ContextMapRuleBucket getContextMapRuleBucket()
	{ return bucket; }
}
