/*
 * Named counters keyed by String; one call returns a counter value and increments it.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.Counter;

public interface CounterDao extends ContextRepositoryDao<Counter, String> {
    long getCounterAndIncrement(String counterName);
}
