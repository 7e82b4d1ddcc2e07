/*
 * Rule buckets keyed by a String id, with name lookup and root access.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;

public interface ContextMapRuleBucketDao extends ContextRepositoryDao<ContextMapRuleBucket, String> {
    ContextMapRuleBucket findBucketByName(String name);
    ContextMapRuleBucket getRootBucket();
}
