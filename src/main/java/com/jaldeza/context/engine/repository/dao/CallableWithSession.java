package com.jaldeza.context.engine.repository.dao;

import java.util.concurrent.Callable;

import org.hibernate.Session;

/**
 * Callable extension that enables the caller to give the callable a session to use.
 *
 * @param <T> the return type of the call method on the callable
 */
public interface CallableWithSession<T> extends Callable<T>
{

    /**
     * Sets the session to use during call
     * @param session the session to use
     */
    void setSession( Session session );

}
