/*
 * Renders a repository statistics object as a plain-text report when called as a Callable, with
 * one right-aligned "name = count" line per statistic. The statistics object is given at
 * construction and is read afresh on every call.
 */
package com.jaldeza.context.engine.repository.reports;

import com.jaldeza.context.engine.repository.ContextRepositoryStatistics;

import java.util.concurrent.Callable;

class Session implements Callable<String> {

    private ContextRepositoryStatistics statistics;

    public Session(final ContextRepositoryStatistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public String call() {
        StringBuilder sb = new StringBuilder();
        // Right-aligns each label in 30 characters and each count in 10, so all the "=" signs line
        // up across rows.
        String format = "%30s = %10d\n";

        statistics.getRepository();

        sb.append(String.format(format, "Aspect Count", statistics.getAspectCount()));
        sb.append(String.format(format, "Aspect Definition Count", statistics.getAspectDefinitionCount()));
        sb.append(String.format(format, "Bucket Count", statistics.getBucketCount()));
        // The bucket rule, evidence function and evidence matcher rows appear only when their
        // count is above -1, so a count of -1 leaves that row out of the report.
        if (statistics.getBucketRuleCount() > -1) {
            sb.append(String.format(format, "Bucket Rule Count", statistics.getBucketRuleCount()));
        }
        sb.append(String.format(format, "Context Count", statistics.getContextCount()));
        sb.append(String.format(format, "Context Map Rule Count", statistics.getContextMapRuleCount()));
        if (statistics.getEvidenceFunctionCount() > -1) {
            sb.append(String.format(format, "Evidence Function Count", statistics.getEvidenceFunctionCount()));
        }
        if (statistics.getEvidenceMatcherCount() > -1) {
            sb.append(String.format(format, "Evidence Matcher Count", statistics.getEvidenceMatcherCount()));
        }
        sb.append(String.format(format, "Property Count", statistics.getPropertyCount()));
        sb.append(String.format(format, "Property Definition Count", statistics.getPropertyDefinitionCount()));

        return sb.toString();
    }
}
