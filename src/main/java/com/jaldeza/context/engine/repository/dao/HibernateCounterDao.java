/*
 * Hands out values from named Counter rows keyed by name, creating and saving a counter the first
 * time a name is asked for.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.Counter;

public class HibernateCounterDao extends GenericHibernateContextRepositoryDao<Counter, String> 
implements CounterDao {

	@Override
	public long getCounterAndIncrement(String counterName) {
		Counter counter = get(counterName);
		if (counter == null) {
			counter = new Counter(counterName);
			save(counter);
		}
		// The value read before increment is what the caller gets, and the incremented counter is
		// saved back.
		long counterAsLong = counter.getCounter();
		counter.increment();
		save(counter);
		return counterAsLong;
	}

}
