/*
 * Persistent named counter, keyed by a name of at most 50 characters, that starts at 1 and counts
 * upward.
 */
package com.jaldeza.context.engine.repository.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CONTEXT_COUNTER")
public class Counter
{
    @Id
    @Column(length = 50)
    private String name;

    @Column(nullable = false)
    private Long counter;

    public Counter()
    {
    }

    public Counter(String name) {
        this.name = name;
        // A new counter begins at 1, so after two increments it reads 3.
        this.counter = 1L;
    }

    public Long getCounter()
    {
        return counter;
    }

    public void increment()
    {
        counter = counter + 1L;
    }

    public String getName()
    {
        return name;
    }

}
