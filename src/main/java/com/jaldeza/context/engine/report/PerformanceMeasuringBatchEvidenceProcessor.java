/*
 * Profiles a resolution engine over a batch of evidence and writes a three-part tabular
 * performance report through a CSV outputter. resolve warms the engine up, clears the
 * per-user-agent map, runs the inherited resolve over the source, then builds the report in
 * postProcess. Each new user-agent is resolved several times, the fastest or slowest sample is
 * kept, and the timestamp span of its messages is stored in metadata; later evidence with the same
 * user-agent reuses that resolution, and handleResolution groups everything by user-agent string.
 * postProcess converts the spans to milliseconds, ranks user-agents by total time, feeds each to
 * the event analyser and prints capped tables with an "other" row. The outputter must be set
 * through withOutputter before resolve or close, because every row goes through it.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.api.resolution.EvidenceItem;
import com.jaldeza.context.engine.messages.ContextMapMessage;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class PerformanceMeasuringBatchEvidenceProcessor extends AbstractBatchEvidenceProcessor<PerformanceMeasuringBatchEvidenceProcessor> {

    /**
     * Selector values for withResolutionSelection; any value other than USE_FASTEST_RESOLUTION
     * makes getResolutionToUseInTheReport keep the slowest sample.
     */
    public static final int USE_FASTEST_RESOLUTION = 0;
    public static final int USE_SLOWEST_RESOLUTION = 1;

    /**
     * Number of passes over the warm-up user-agents; with ten agents this gives 1000 engine calls
     * before measuring starts.
     */
    private static final int WARM_UP_CYCLES = 100;

    /**
     * Divisor that turns the stored elapsed value, read as nanoseconds, into milliseconds.
     */
    private static final BigDecimal ONE_MILLION = new BigDecimal(1000000);
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    /**
     * How many times a new user-agent is resolved so that a fastest or slowest sample can be
     * chosen.
     */
    private static final int RESOLUTION_CALL_SAMPLES = 10;

    /**
     * Scale used for the ratio in calculateTimeAsAPercentage, which leaves two decimal places once
     * the ratio is multiplied by 100.
     */
    private static final int FOUR = 4;
    /**
     * Threshold passed to the analyser's bucket summary; zero asks for every bucket with a
     * non-negative time.
     */
    private static final BigDecimal MINIMUM_BUCKET_TIME_TO_DETAIL = BigDecimal.ZERO;
    /**
     * Collects per-event and per-bucket timings across all user-agents; it is fed in postProcess
     * and read again in outputEventBreakdowns, so its state spans both.
     */
    private PerformanceMeasuringEventAnalyser eventAnalyser;

    private static final int DECIMAL_PLACES = 3;

    private CsvBatchPerformanceResultsOutputter outputter;

    /**
     * Row caps for the three report tables; entries past a cap are folded into one "other" row
     * rather than dropped.
     */
    private static final long DEFAULT_MAX_NUMBER_OF_USER_AGENTS_TO_OUTPUT = 100;
    private long maxNumberOfUserAgentsToOutput = DEFAULT_MAX_NUMBER_OF_USER_AGENTS_TO_OUTPUT;
    private static final long DEFAULT_MAX_NUMBER_OF_BUCKETS_TO_OUTPUT = 100;
    private long maxNumberOfBucketsToOutput = DEFAULT_MAX_NUMBER_OF_BUCKETS_TO_OUTPUT;
    private static final long DEFAULT_MAX_NUMBER_OF_EVENTS_TO_OUTPUT = 150;
    private long maxNumberOfEventsToOutput = DEFAULT_MAX_NUMBER_OF_EVENTS_TO_OUTPUT;

    private static final String DESCRIPTION_HEADING = "Description";
    private static final String EVENT_HEADING = "Event";

    private static final String MESSAGE_HEADING = "Message";
    private static final String BUCKET_HEADING = "Bucket";
    private static final String OCCURRENCES_HEADING = "Occurrences";
    private static final String TIME_HEADING = "Time";
    private static final String TOTAL_TIME_HEADING = "Total time";
    private static final String PERCENT_HEADING = "Percent";
    private static final String BREAKDOWN_HEADING = "Breakdown";
    /**
     * Defaults to the fastest of the sampled resolutions.
     */
    private int resolutionToUse = USE_FASTEST_RESOLUTION;

    /**
     * Groups resolutions by user-agent string; it is replaced with a fresh map in preProcess, so
     * each resolve call reports only its own batch.
     */
    private Map<String, Resolutions> resolutionsMap = new HashMap();
    /**
     * Metadata keys: the first holds the elapsed value as a plain long string, the second the
     * per-user-agent total as a locale-formatted millisecond string.
     */
    private static final String META_CSV_RESOLUTION_TIME_ELAPSED = "resolution:timeElapsed";
    private static final String META_CSV_RESOLUTION_TOTAL_TIME = "resolution:totalTime";


    public PerformanceMeasuringBatchEvidenceProcessor(ContextMapFileNameHelper contextMapFileNameHelper) {
        eventAnalyser = new PerformanceMeasuringEventAnalyser(contextMapFileNameHelper);
    }

    @Override
    protected PerformanceMeasuringBatchEvidenceProcessor getThis() {
        return this;
    }

    public PerformanceMeasuringBatchEvidenceProcessor withOutputter(CsvBatchPerformanceResultsOutputter csvOutputter) {
        this.outputter = csvOutputter;
        return this;
    }

    public PerformanceMeasuringBatchEvidenceProcessor withMaxUserAgentsResolutions(long maxNumberOfUserAgentEntriesToOutput) {
        this.maxNumberOfUserAgentsToOutput = maxNumberOfUserAgentEntriesToOutput;
        return this;
    }

    public PerformanceMeasuringBatchEvidenceProcessor withMaxBucketResolutions(long maxNumberOfBucketEntriesToOutput) {
        this.maxNumberOfBucketsToOutput = maxNumberOfBucketEntriesToOutput;
        return this;
    }

    public PerformanceMeasuringBatchEvidenceProcessor withMaxEventResolutions(long maxNumberOfEventEntriesToOutput) {
        this.maxNumberOfEventsToOutput = maxNumberOfEventEntriesToOutput;
        return this;
    }


    public PerformanceMeasuringBatchEvidenceProcessor withResolutionSelection(int resolutionToUseInStatistics) {
        this.resolutionToUse = resolutionToUseInStatistics;
        return this;
    }


    @Override
    public boolean handleResolution(Resolution resolution) {
        // Keys on the user-agent value, so every resolution of the same string lands in one group
        // whose size becomes the occurrence count.
        registerResolution(resolutionsMap, resolution, resolution.getEvidence().get("user-agent").getValueAsString());
        return true;
    }

    /**
     * Creates the group on the first resolution for a key and appends to it afterwards, so a group
     * is never empty once present.
     */
    private void registerResolution(Map<String, Resolutions> localResolutionsMap, Resolution resolution, String key) {
        Resolutions resolutions = localResolutionsMap.get(key);
        if (resolutions == null) {
            resolutions = new Resolutions();
            localResolutionsMap.put(key, resolutions);
        }
        resolutions.add(resolution);
    }

    /**
     * The order matters: warm-up and the map reset come before any measured call, and the report
     * can be built only after every resolution has been registered.
     */
    public void resolve(EvidenceSource source) throws ResolverException {
        preProcess();
        super.resolve(source);
        postProcess();

    }

    /**
     * Left with an empty body, so resolutions are not forwarded anywhere; the report built in
     * postProcess is this processor's only output.
     */
    @Override
    public void forwardToPostProcessor(Resolution resolution) throws ResolverException {
    }


    @Override
    protected Resolution createResolution(Evidence evidence) throws ResolverException {
        // A previously seen user-agent reuses the first resolution of its group, which already
        // carries its elapsed metadata, so repeats cost no extra engine calls and share one
        // timing.
        Resolutions matchingResolutions = getPreviousResolutions(evidence);
        Resolution resolution;
        if (matchingResolutions != null) {
            //Use previously measured resolution
            resolution = matchingResolutions.iterator().next();
        } else {
            //Get a new unique resolution and time it
            resolution = getResolutionToUseInTheReport(evidence, resolutionToUse);
            // The stored value is the span between the first and last message timestamps of the
            // chosen sample, not the wall-clock duration used to pick that sample.
            resolution.getMutableMetaData().put(META_CSV_RESOLUTION_TIME_ELAPSED,
                    Long.toString(getTimeForResolution(resolution)));
        }
        return resolution;
    }

    public void close() throws IOException {
        // Closes the outputter set by withOutputter; calling this without one set fails on the
        // null field.
        this.outputter.close();
    }


    /**
     * Returns null when the evidence has no user-agent item or its value is null, so such evidence
     * is always resolved and timed anew.
     */
    private Resolutions getPreviousResolutions(Evidence evidence) {
        String userAgent = null;
        EvidenceItem userAgentEvidenceItem = evidence.get("user-agent");
        if (userAgentEvidenceItem != null) {
            userAgent = userAgentEvidenceItem.getValueAsString();
        }
        if (userAgent != null) {
            return resolutionsMap.get(userAgent);
        }
        return null;
    }

    private void preProcess() throws ResolverException {
        warmUp();
        // Warm-up resolutions are discarded and never registered, so resetting the map here leaves
        // it empty for the measured batch.
        this.resolutionsMap = new HashMap<String, Resolutions>();
    }

    private void postProcess() throws ResolverException {

        //PHASE 1 - collect the results and sort them.
        List<Resolutions> resolutionsList = new ArrayList<Resolutions>();
        // Only the first resolution of each group is used below; the group size supplies the
        // occurrence count.
        resolutionsList.addAll(resolutionsMap.values());

        Collections.sort(resolutionsList, new ResolutionsComparator());

        //PHASE 2 - now output the per user-agent data


        long reportTotalCalls = 0;
        BigDecimal totalReportTime = BigDecimal.ZERO;


        outputLine("User-agent resolutions - broken down by user-agent");
        outputLine("==============================================");

        outputter.outputResolutionHeaders(MESSAGE_HEADING, OCCURRENCES_HEADING, "Time", TOTAL_TIME_HEADING, PERCENT_HEADING, "Breakdown");

        //Add the totals for the user agents to be outputted.
        for (Resolutions resolutions : resolutionsList) {
            Resolution userAgentResolution = resolutions.iterator().next();
            // Each group counts its single measured time once per occurrence, e.g. 2,500,000 ns
            // becomes 2.500 ms, and four occurrences give 10.000 ms.
            BigDecimal totalTimeSpentResolvingThisUserAgent = getMillisecondsPerResolution(userAgentResolution)
                    .multiply(new BigDecimal(resolutions.size()));
            MutableContextMetaData resolutionMetaData = userAgentResolution.getMutableMetaData();
            // The total is written as a formatted string, which may carry grouping separators.
            // getBigDecimal parses it back with the same default-locale format for the comparator.
            resolutionMetaData.put(META_CSV_RESOLUTION_TOTAL_TIME, getStringForMillis(totalTimeSpentResolvingThisUserAgent, DECIMAL_PLACES));

            // These running totals cover every user-agent, including those later folded into the
            // "other" row, so percentages are taken against the full batch.
            reportTotalCalls += resolutions.size();
            totalReportTime = totalReportTime.add(totalTimeSpentResolvingThisUserAgent);
        }

        // Re-sorts by the total-time metadata just written, largest first, so the capped table
        // shows the costliest user-agents.
        Collections.sort(resolutionsList, new ResolutionTotalTimeComparator());

        int i = 0;
        long otherOccurences = 0;
        BigDecimal otherTotalTime = BigDecimal.ZERO;
        BigDecimal otherPercent = BigDecimal.ZERO;

        for (Resolutions resolutions : resolutionsList) {

            Resolution resolutionToReport = resolutions.iterator().next();

            long resolutionOccurrences = resolutions.size();

            // Every user-agent is analysed, even past the row cap, so the bucket and event
            // breakdowns reflect the whole batch; occurrences weight its messages.
            eventAnalyser.analyse(((MetaEnrichedContextMap) resolutionToReport
                        .getContextMap())
                        .getMetaData()
                        .getMessages(), resolutionOccurrences);

            // Recomputed from metadata rather than reusing the formatted string, so the table
            // keeps full precision before formatting.
            BigDecimal millisecondsPerResolution = getMillisecondsPerResolution(resolutionToReport);
            BigDecimal totalTimeSpentResolvingThisUserAgent = millisecondsPerResolution.multiply(new BigDecimal(resolutionOccurrences));
            BigDecimal percentOfReportTotalTime = calculateTimeAsAPercentage(totalTimeSpentResolvingThisUserAgent, totalReportTime);

            // The row label is built from the device vendor and model in the resolved context map.
            String summaryMessage = "User-agent for " +
                    resolutionToReport
                            .getContextMap()
                            .get("device")
                            .get("vendor")
                            .toString() + " " + resolutionToReport
                    .getContextMap()
                    .get("device")
                    .get("model")
                    .toString();

            // Rows at index maxNumberOfUserAgentsToOutput and beyond are folded in; a cap of 0
            // sends every user-agent to the "other" row.
            if (i >= this.maxNumberOfUserAgentsToOutput) {
                otherOccurences += resolutionOccurrences;
                otherTotalTime = otherTotalTime.add(totalTimeSpentResolvingThisUserAgent);
                otherPercent = otherPercent.add(percentOfReportTotalTime);
            } else {
                // The bucket summary is taken right after this user-agent's analyse call, so it
                // describes that user-agent's messages.
                this.outputter.outputResolution(resolutionToReport, summaryMessage, Long.toString(resolutionOccurrences),
                        getStringForMillis(millisecondsPerResolution, DECIMAL_PLACES),
                        getStringForMillis(totalTimeSpentResolvingThisUserAgent, DECIMAL_PLACES),
                        getStringForMillis(percentOfReportTotalTime, DECIMAL_PLACES) + "%", eventAnalyser.getBucketSummary(true,
                        MINIMUM_BUCKET_TIME_TO_DETAIL));
            }
            i++;
        }

        // The "other" average is rounded half-up to two places, e.g. 10 ms over 3 occurrences
        // gives 3.33, and formatting adds no further digits.
        if (otherOccurences > 0) {
            outputLine("other user-agents (increase topResolutionsCount param to see more)",
                    Long.toString(otherOccurences),
                    getStringForMillis(otherTotalTime.divide(new BigDecimal(otherOccurences), 2, BigDecimal.ROUND_HALF_UP), DECIMAL_PLACES),
                    getStringForMillis(otherTotalTime, DECIMAL_PLACES),
                    getStringForMillis(otherPercent, DECIMAL_PLACES) + "%");
        }

        //Output totals.
        outputLine("Totals", Long.toString(reportTotalCalls), "", getStringForMillis(totalReportTime, DECIMAL_PLACES));

        outputLine("");
        // Guarded for an empty batch; otherwise the total is divided by call count and rounded
        // half-up to three places, e.g. 10 ms over 4 calls gives 2.500, shown as 2.5.
        outputLine("Average resolution time = " +
                        getStringForMillis(reportTotalCalls == 0 ? BigDecimal.ZERO :
                                totalReportTime.divide(new BigDecimal(reportTotalCalls), DECIMAL_PLACES, BigDecimal.ROUND_HALF_UP), DECIMAL_PLACES) +
                        " milliseconds"
        );


        outputEventBreakdowns(totalReportTime);
    }

    /**
     * Dividing by one million always terminates, so the exact divide cannot throw; the result is
     * then rounded up to three places, e.g. 1,234,567 ns becomes 1.234567 and then 1.235 ms.
     */
    private BigDecimal getMillisecondsPerResolution(Resolution userAgentResolution) {
        long nanoSecondsPerResolution = Long.parseLong(userAgentResolution.getMutableMetaData()
                            .get(META_CSV_RESOLUTION_TIME_ELAPSED));
        return new BigDecimal(nanoSecondsPerResolution).divide(ONE_MILLION).
                setScale(DECIMAL_PLACES, BigDecimal.ROUND_CEILING);
    }

    /**
     * Both tables follow the user-agent pattern: rows come in the analyser's order, are capped,
     * and percentages are against the same batch total.
     */
    private void outputEventBreakdowns(BigDecimal totalReportTime) throws ResolverException {
        outputLine("");
        outputLine("User-agent resolutions - broken down by bucket");
        outputLine("===========================================");
        outputLine(BUCKET_HEADING, OCCURRENCES_HEADING, "Time", TOTAL_TIME_HEADING, PERCENT_HEADING);

        int i = 0;
        long otherBucketOccurences = 0;
        BigDecimal otherBucketTotalTime = BigDecimal.ZERO;
        BigDecimal otherBucketPercent = BigDecimal.ZERO;
        List<PerformanceAnalysisSummaryEvent> bucketEventsList = eventAnalyser.getAccumulatedBucketEventsSummary();

        for (PerformanceAnalysisSummaryEvent summaryEvent : bucketEventsList) {

            BigDecimal percentOfReportTotalTime = calculateTimeAsAPercentage(summaryEvent.getTotalElapsedTime(), totalReportTime);

            if (i >= this.maxNumberOfBucketsToOutput) {
                otherBucketOccurences += summaryEvent.getNumberOfOccurrences();
                otherBucketTotalTime = otherBucketTotalTime.add(summaryEvent.getTotalElapsedTime());
                otherBucketPercent = otherBucketPercent.add(percentOfReportTotalTime);
            } else {
                // Occurrence counts go through the millisecond formatter too, so large counts get
                // locale grouping separators; the per-event time is total divided by occurrences,
                // rounded half-up to two places.
                outputLine(summaryEvent.getEventName(),
                        getStringForMillis(new BigDecimal(summaryEvent.getNumberOfOccurrences()), DECIMAL_PLACES),
                        getStringForMillis(summaryEvent.getTotalElapsedTime()
                                .divide(new BigDecimal(summaryEvent.getNumberOfOccurrences()), 2, BigDecimal.ROUND_HALF_UP), DECIMAL_PLACES),
                        getStringForMillis(summaryEvent.getTotalElapsedTime(), DECIMAL_PLACES),
                        getStringForMillis(percentOfReportTotalTime, DECIMAL_PLACES) + "%");
            }
            i++;
        }

        if (otherBucketOccurences > 0) {
            // Collects every bucket past maxNumberOfBucketsToOutput, with their average computed
            // the same way as the per-row time.
            outputLine("other buckets (increase maxBucketResolutionCount param to see more)",
                    getStringForMillis(new BigDecimal(otherBucketOccurences), DECIMAL_PLACES),
                    getStringForMillis(otherBucketTotalTime.divide(new BigDecimal(otherBucketOccurences), 2, BigDecimal.ROUND_HALF_UP), DECIMAL_PLACES),
                    getStringForMillis(otherBucketTotalTime, DECIMAL_PLACES),
                    getStringForMillis(otherBucketPercent, DECIMAL_PLACES) + "%"
            );
        }

        outputLine("");
        outputLine("User-agent resolutions - broken down by event");
        outputLine("==========================================");
        outputLine(EVENT_HEADING, OCCURRENCES_HEADING, "Time", TOTAL_TIME_HEADING, PERCENT_HEADING, DESCRIPTION_HEADING);

        int eventIndex = 0;
        long otherEventOccurences = 0;
        BigDecimal otherEventTotalTime = BigDecimal.ZERO;
        BigDecimal otherEventPercent = BigDecimal.ZERO;
        List<PerformanceAnalysisSummaryEvent> allEventsList = eventAnalyser.getAccumulatedEventsSummary();

        for (PerformanceAnalysisSummaryEvent summaryEvent : allEventsList) {

            BigDecimal percentOfReportTotalTime = calculateTimeAsAPercentage(summaryEvent.getTotalElapsedTime(), totalReportTime);


            // Event rows past maxNumberOfEventsToOutput are folded into one row described as
            // "miscellaneous".
            if (eventIndex >= this.maxNumberOfEventsToOutput) {
                otherEventOccurences += summaryEvent.getNumberOfOccurrences();
                otherEventTotalTime = otherEventTotalTime.add(summaryEvent.getTotalElapsedTime());
                otherEventPercent = otherEventPercent.add(percentOfReportTotalTime);
            } else {
                outputLine(summaryEvent.getEventName(),
                        getStringForMillis(new BigDecimal(summaryEvent.getNumberOfOccurrences()), DECIMAL_PLACES),
                        getStringForMillis(summaryEvent.getTotalElapsedTime()
                                .divide(new BigDecimal(summaryEvent.getNumberOfOccurrences()), 2, BigDecimal.ROUND_HALF_UP), DECIMAL_PLACES),
                        getStringForMillis(summaryEvent.getTotalElapsedTime(), DECIMAL_PLACES),
                        getStringForMillis(percentOfReportTotalTime, DECIMAL_PLACES) + "%", summaryEvent.getDescription());
            }

            eventIndex++;
        }

        if (otherEventOccurences > 0) {
            outputLine("other events (increase maxEventResolutionCount param to see more)",
                    getStringForMillis(new BigDecimal(otherEventOccurences), DECIMAL_PLACES),
                    getStringForMillis(otherEventTotalTime.divide(new BigDecimal(otherEventOccurences), 2, BigDecimal.ROUND_HALF_UP), DECIMAL_PLACES),
                    getStringForMillis(otherEventTotalTime, DECIMAL_PLACES),
                    getStringForMillis(otherEventPercent, DECIMAL_PLACES) + "%", "miscellaneous");
        }
    }

    /**
     * Every report line, including headings and blank separators, is one outputter row, with each
     * argument as a column.
     */
    private void outputLine(String... text) throws ResolverException {
        this.outputter.outputRow(text);

    }

    /**
     * Returns zero when the total is not positive; otherwise the ratio is rounded half-up to four
     * places and scaled, e.g. 3 of 8 ms gives 0.3750 and then 37.5000 percent.
     */
    private BigDecimal calculateTimeAsAPercentage(BigDecimal userAgentTime, BigDecimal totalReportTime) {
        BigDecimal percentOfReportTotalTime = BigDecimal.ZERO;

        if (totalReportTime.doubleValue() > 0.0) {
            percentOfReportTotalTime = userAgentTime.divide(totalReportTime, FOUR, BigDecimal.ROUND_HALF_UP).multiply(ONE_HUNDRED);
        }
        return percentOfReportTotalTime;
    }

    /**
     * Compares y against x, which sorts groups by total time in descending order.
     */
    private class ResolutionTotalTimeComparator implements Comparator<Resolutions> {

        @Override
        public int compare(Resolutions x, Resolutions y) {
            return getTotalTime(y).compareTo(getTotalTime(x));
        }
    }

    private BigDecimal getTotalTime(Resolutions resolutions) {
        return getMetaDataNumber(resolutions, META_CSV_RESOLUTION_TOTAL_TIME);
    }

    /**
     * Reads the first entry of the group; a null or empty group, missing metadata or a missing key
     * all count as zero, which places that group after any positive total.
     */
    private BigDecimal getMetaDataNumber(Resolutions resolutions, String key) {
        BigDecimal numberValue = BigDecimal.ZERO;
        if(resolutions != null && !resolutions.isEmpty()) {
            MutableContextMetaData metaDataX = resolutions.get(0).getMutableMetaData();
            if (metaDataX != null) {
                if (metaDataX.get(key) != null) {
                    numberValue = getBigDecimal(metaDataX.get(key));
                }
            }
        }
        return numberValue;
    }

    private BigDecimal getBigDecimal(String valueAsString) {
        BigDecimal numberValue;
        try {
            // Parsed with the default-locale format used by getStringForMillis, so grouping and
            // decimal separators are read correctly, e.g. "1,234.5" -> 1234.5. Unparseable text counts as zero.
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
            format.setParseBigDecimal(true);
            Number parsed = format.parse(valueAsString, new ParsePosition(0));
            numberValue = parsed == null ? BigDecimal.ZERO : new BigDecimal(parsed.toString());

        } catch (NumberFormatException e) {
            numberValue = BigDecimal.ZERO;
        }
        return numberValue;
    }

    /**
     * Relies on message order: the first message gives the start and the last the end. With no
     * messages both stay -1 and the result is 0; a single message also gives 0.
     */
    private long getTimeForResolution(Resolution resolution) {

        long firstEntryTime = -1, lastEntryTime = -1;
        MetaEnrichedContextMap enrichedContextMap = (MetaEnrichedContextMap) resolution.getContextMap();
        if (
                enrichedContextMap.getMetaData() != null &&
                        enrichedContextMap.getMetaData().getMessages() != null
                ) {
            for (ContextMapMessage mapEvent : enrichedContextMap.getMetaData().getMessages()) {
                if (firstEntryTime == -1) {
                    firstEntryTime = mapEvent.getTimestamp();
                }
                lastEntryTime = mapEvent.getTimestamp();
            }
        }

        return lastEntryTime - firstEntryTime;
    }

    /**
     * Uses the default locale, so separators depend on the platform; FLOOR truncates past three
     * places, e.g. 1234.5678 formats as 1,234.567 where comma grouping applies, and trailing zeros
     * are dropped.
     */
    private String getStringForMillis(BigDecimal milliseconds, int decimalPlaces) {
        NumberFormat format = DecimalFormat.getInstance();
        format.setRoundingMode(java.math.RoundingMode.FLOOR);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(decimalPlaces);

        return format.format(milliseconds);
    }

    private void warmUp() throws ResolverException {

        // A fixed mix of user-agent strings, including one that no device should match, so
        // resolution runs along varied paths before measuring.
        String[] warmUpAgents = {
                "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_5 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B400",
                "BlackBerry9300/5.0.0.846 Profile/MIDP-2.1 Configuration/CLDC-1.1 VendorID/609",
                "Nokia300/5.0 (07.57) Profile/MIDP-2.1 Configuration/CLDC-1.1 Mozilla/5.0 AppleWebKit/420+ (KHTML, like Gecko) Safari/420+",
                "Mozilla/4.0 (PSP (PlayStation Portable); 2.00)",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0_1 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) GSA/3.1.0.23513 Mobile/10A523 Safari/8536.25",
                "Mozilla/5.0 (SAMSUNG; SAMSUNG-GT-S5380D/S5380DXXLC1; U; Bada/2.0; en-us) AppleWebKit/534.20 (KHTML, like Gecko) Dolfin/3.0 Mobile HVGA SMM-MMS/1.2.0 OPN-B",
                "Mozilla/4.0 (Windows 98; US) Opera 10.00 [en]",
                "Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; HTC_One_X-orange-LS Build/JRO03C) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",
                "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)",
                "an new unknown device"
        };

        List<Evidence> evidenceList = new ArrayList<Evidence>();
        for (String userAgent : warmUpAgents) {
            evidenceList.add(getEvidence(userAgent));
        }

        // Results are discarded and nothing is registered, so warm-up calls never appear in the
        // report.
        for (int i = 0; i < WARM_UP_CYCLES; i++) {
            for (Evidence evidence : evidenceList) {
                new Resolution(evidence, getEngine().resolve(evidence));
            }
        }

    }

    private Resolution getResolutionToUseInTheReport(Evidence evidence, int resolutionToReturn) throws ResolverException {

        // Keyed by elapsed nanoseconds; two samples with equal durations share a key, and the
        // later one replaces the earlier.
        NavigableMap<Long, Resolution> map = new TreeMap<Long, Resolution>();

        for (int i = 0; i < RESOLUTION_CALL_SAMPLES; i++) {
            long startTime = System.nanoTime();
            Resolution resolution = new Resolution(evidence, getEngine().resolve(evidence));
            long endTime = System.nanoTime();
            map.put(endTime - startTime, resolution);
        }
        // firstEntry holds the shortest duration and lastEntry the longest; the map always has
        // entries because the loop runs ten times.
        if (resolutionToReturn == USE_FASTEST_RESOLUTION) {
            return map.firstEntry().getValue();
        } else {
            return map.lastEntry().getValue();
        }
    }

    private Evidence getEvidence(String userAgent) {
        // Builds evidence that carries only a user-agent item, matching the key that
        // handleResolution and getPreviousResolutions read.
        return new EvidenceBuilder().with("user-agent", userAgent, "http").build();
    }
}
