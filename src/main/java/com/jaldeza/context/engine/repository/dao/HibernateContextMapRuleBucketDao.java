/*
 * Reads ContextMapRuleBucket entities keyed by String. A cacheable HQL query limited to one row
 * finds a bucket by its name column. The root bucket is loaded through the inherited get.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;

import java.util.List;

import org.hibernate.Query;

public class HibernateContextMapRuleBucketDao extends GenericHibernateContextRepositoryDao<ContextMapRuleBucket,
		String> implements ContextMapRuleBucketDao {


	@Override
	@Deprecated
	public ContextMapRuleBucket findBucketByName(final String bucketName) {
		String hql = "from ContextMapRuleBucket where name = :name";
		Query query = getCurrentSession().createQuery(hql);
		query.setParameter("name", bucketName);
		query.setMaxResults(1);
		query.setCacheable(true);
		List<ContextMapRuleBucket> list = query.list();
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public ContextMapRuleBucket getRootBucket() {
		// Looks up the primary key "root" directly, not the name column that findBucketByName
		// queries.
		return get("root");
	}
}
