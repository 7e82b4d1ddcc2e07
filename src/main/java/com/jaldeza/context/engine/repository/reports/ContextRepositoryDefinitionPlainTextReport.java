/*
 * Renders a context repository's definition as plain text. Call withContextMapRules() first if the
 * map rules should be shown. toReportAsString() then works inside repository.withSession, reads
 * the root bucket and passes it to EntityPlainTextReport, which appends its text to one shared
 * StringBuilder.
 */
package com.jaldeza.context.engine.repository.reports;

import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.util.concurrent.Callable;

/**
 * Generates a textual report on the {@link com.jaldeza.context.engine.repository.ContextRepository context repository definition}
 */
public class ContextRepositoryDefinitionPlainTextReport {

    private ContextRepository repository;

    /**
     * The flag starts false, so map rules are left out unless withContextMapRules() is called
     * before toReportAsString().
     */
    private boolean showContextMapRules = false;

    public ContextRepositoryDefinitionPlainTextReport(ContextRepository repository) {
        this.repository = repository;
    }

    public ContextRepositoryDefinitionPlainTextReport withContextMapRules() {
        return withContextMapRules(true);
    }

    /**
     * Returns the same instance, so the setting can be chained before building the report.
     */
    private ContextRepositoryDefinitionPlainTextReport withContextMapRules(boolean showContextMapRulesToSet) {
        showContextMapRules = showContextMapRulesToSet;
        return this;
    }

    public String toReportAsString() throws ContextRepositoryException {
        return repository.withSession(new Callable<String>() {
            @Override
            public String call() {
                StringBuilder sb = new StringBuilder();
                // The root bucket is read inside the session callback, not before it.
                ContextMapRuleBucket bucket = repository.getRootBucket();
                // With no root bucket, nothing is appended and the report is an empty string.
                if (bucket != null) {
                    new EntityPlainTextReport(bucket)
                            .withContextMapRules(showContextMapRules)
                            .append(sb, 0);
                }
                return sb.toString();
            }
        });
    }

}
