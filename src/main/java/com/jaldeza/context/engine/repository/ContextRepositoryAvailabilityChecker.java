package com.jaldeza.context.engine.repository;

/**
 * The <code>ContextRepositoryAvailabilityChecker</code> tests if the context repository is available.
 */
public interface ContextRepositoryAvailabilityChecker
{

    /**
     * Indicates if the context repository is available.
     *
     * @return true if available, false if not.
     */
    boolean isAvailable();

}
