/*
 * Turns the timestamped messages of one resolution at a time into timed events, and keeps running
 * totals over every resolution analysed. analyse walks the messages in order and matches start and
 * end patterns for nested buckets and for three kinds of sub-event. Open events sit on a stack, so
 * each end message is paired with the entry on top, and a closed event's time is added to its
 * parent's child-bucket or sub-event total. The per-resolution totals in userAgentEventsMap are
 * then scaled by the occurrence count and merged into accumulatedEventsMap. getBucketSummary
 * reports only the last analyse call, while the two accumulated summaries cover every call since
 * construction.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.Constants;
import com.jaldeza.context.engine.messages.ContextMapMessage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerformanceMeasuringEventAnalyser {
    /**
     * Totals for each event name across all analyse calls, keyed and ordered by name. Its entries
     * are new objects built in updateAccumulatedEventMap, never the per-resolution entries
     * themselves.
     */
    private Map<String, EventEntry> accumulatedEventsMap = new TreeMap<String, EventEntry>();
    // Contains a list of events for a single useragent resolution
    private Map<String, EventEntry> userAgentEventsMap = new TreeMap<String, EventEntry>();
    /**
     * Timestamp differences are divided by this and kept to six decimal places, so a difference of
     * 2,500,000 becomes 2.500000.
     */
    private static final BigDecimal ONE_MILLION = new BigDecimal(1000000);
    private static final int SIX_DECIMAL_PLACES = 6;
    /**
     * Fraction digits in the bucket summary string; extra digits are floored away, not rounded.
     */
    private static final int DECIMAL_PLACES_BUCKET_STRING_BREAKDOWN = 4;
    /**
     * Name of the root bucket that spans the first to the last message of a resolution; a
     * top-level bucket's end message reads it as the parent name.
     */
    private static final String BEFORE_ROOT_BUCKET = "Pre/Post root";
    /**
     * Level of bucket events; only these feed a parent's child-bucket total and appear in bucket
     * summaries.
     */
    private static final int BUCKET_EVENT = 1;
    /**
     * Level of the pattern-matched sub-events inside buckets; these feed the parent's sub-event
     * total instead.
     */
    private static final int OTHER_EVENT = 2;
    /**
     * Used only to shorten the captured value in context map load descriptions.
     */
    private ContextMapFileNameHelper contextMapFileNameHelper;
    
    public PerformanceMeasuringEventAnalyser(ContextMapFileNameHelper contextMapFileNameHelper) {
        this.contextMapFileNameHelper = contextMapFileNameHelper;
    }

    /**
     * Handles one resolution's messages in order. The first message opens the root bucket, every
     * message is tested for bucket start or end and then for sub-event start or end, and the last
     * message closes the root. The totals are then multiplied by userAgentOccurrences and added to
     * the accumulated map. At least one message is needed: with none, the closing pop finds an
     * empty stack and throws NoSuchElementException. Any event left open makes the root close pop
     * that entry and throw AnalysisRuntimeException.
     */
    public void analyse(Iterable<ContextMapMessage> userAgentResolutionMessages, long userAgentOccurrences) {
        // Reset the map each time
        userAgentEventsMap = new TreeMap<String, EventEntry>();
        Deque<EventEntry> eventStack = new ArrayDeque<EventEntry>();

        ContextMapMessage firstEventMessage = null;
        ContextMapMessage latestEventMessage = null;
        // Name of the innermost open bucket, which prefixes sub-event names. It is passed through
        // each call, so a bucket opened or closed by a message already applies to that same
        // message's sub-events.
        String currentBucketEventName = "";
        for (ContextMapMessage resolutionEventMessage : userAgentResolutionMessages) {
            if (firstEventMessage == null) {
                // first event
                firstEventMessage = resolutionEventMessage;
                // The start and end message for the entire resolution will be treated as a bucket
                currentBucketEventName = BEFORE_ROOT_BUCKET;
                // The first message opens the root and is still tested below, so it can also start
                // a bucket nested under the root.
                processStartMessage(currentBucketEventName, eventStack, resolutionEventMessage, BUCKET_EVENT,
                                "Context Resolution (excluding buckets)");
            }
            // Kept so the root is closed at the last message's timestamp.
            latestEventMessage = resolutionEventMessage;
            // Does bucket event message processing first
            currentBucketEventName = processBucketMessage(resolutionEventMessage,
                            Constants.Context.START_BUCKET_MESSAGE_PATTERN,
                            Constants.Context.END_BUCKET_MESSAGE_PATTERN, new EventNamer() {
                                // Bucket names come whole from the message. The parent name passed
                                // in is ignored, so start and end produce the same name.
                                @Override
                                public String getEventName(Matcher matcher, String parentBucketName) {
                                    // The group value is the whole bucket name (including its parents). So for the
                                    // bucket parent.child1.nested, that means that parent.child1 was the parent
                                    // bucket.
                                    return matcher.group(1);
                                }

                                @Override
                                public String getDescription(Matcher matcher, String bucketName) {
                                    // For example, bucket a.b gets the description "a.b
                                    // miscellaneous processing", which is what its .other summary
                                    // row stands for.
                                    return matcher.group(1) + " miscellaneous processing";
                                }
                            }, eventStack, currentBucketEventName);
            // Then do processing of events that might occur within this bucket but which may also be mis-attributed to
            // the wrong bucket
            processEventMessages(eventStack, currentBucketEventName, resolutionEventMessage);
        }
        // Close off the root bucket
        processEndMessage(BEFORE_ROOT_BUCKET, eventStack, latestEventMessage, userAgentEventsMap);

        List<EventEntry> userAgentResolutionEvents = new ArrayList<EventEntry>(userAgentEventsMap.values());

        // Iterate over each log entry for the single user agent and add it to the set of accumulated events.
        for (EventEntry bucketEvent : userAgentResolutionEvents) {
            // Each entry holds its summed time for this one resolution. Multiplying by
            // userAgentOccurrences counts every occurrence of the user agent as taking that same
            // time.
            updateAccumulatedEventMap(bucketEvent, userAgentOccurrences, accumulatedEventsMap);
        }
    }

    /**
     * Tests one message against the three sub-event pattern pairs in turn. The end name is built
     * from the current bucket, so a sub-event must end in the bucket it started in, or its name
     * will not match the entry on top of the stack.
     */
    private void processEventMessages(Deque<EventEntry> eventStack, String currentBucketEventName,
                    ContextMapMessage resolutionEventMessage) {
        processEventMessage(resolutionEventMessage, Constants.Context.START_GET_CONTEXT_MAP_MESSAGE_PATTERN,
                        Constants.Context.END_GET_CONTEXT_MAP_MESSAGE_PATTERN, new EventNamer() {
                            @Override
                            public String getEventName(Matcher matcher, String bucketName) {
                                // Messages that work out the loading event are associated to the previous bucket
                                return bucketName + ".loadContextMapID:" + matcher.group(1);
                            }

                            @Override
                            public String getDescription(Matcher matcher, String bucketName) {
                                return "Load of context map " + matcher.group(1) + " (fileName = "
                                                + contextMapFileNameHelper.getShortenedFileName(matcher.group(1)) + ")";
                            }
                        }, eventStack, currentBucketEventName);
        processEventMessage(resolutionEventMessage,
                        Constants.Context.START_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN,
                        Constants.Context.END_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN, new EventNamer() {
                            @Override
                            public String getEventName(Matcher matcher, String bucketName) {
                                // The name has no matcher part, so every Levenstein scan in one
                                // bucket collapses into one entry, summed by
                                // updateUserAgentEventsMap.
                                return bucketName + ".levensteinSelect";
                            }

                            @Override
                            public String getDescription(Matcher matcher, String bucketName) {
                                return "Levenstein distance scan for bucket " + bucketName;
                            }
                        }, eventStack, currentBucketEventName);
        processEventMessage(resolutionEventMessage,
                        Constants.Context.START_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN,
                        Constants.Context.END_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN, new EventNamer() {
                            @Override
                            public String getEventName(Matcher matcher, String bucketName) {
                                return bucketName + ".trieSelect";
                            }

                            @Override
                            public String getDescription(Matcher matcher, String bucketName) {
                                return "Trie select for bucket " + bucketName;
                            }
                        }, eventStack, currentBucketEventName);
    }

    /**
     * Reports only the buckets of the most recent analyse call, sorted by time excluding child
     * buckets, largest first, as space-separated name(time) pairs. Buckets below
     * timesWhichExceedMillis are dropped. With includeBucketsWithChildren false, only buckets
     * without bucket children are listed. Before any analyse call it returns an empty string.
     */
    public String getBucketSummary(boolean includeBucketsWithChildren, BigDecimal timesWhichExceedMillis) {
        List<EventEntry> bucketEvents = new ArrayList<EventEntry>(userAgentEventsMap.values());
        Collections.sort(bucketEvents, new BucketProcessingTimeComparator());
        return getBucketEventsProcessingString(bucketEvents, includeBucketsWithChildren, false, timesWhichExceedMillis,
                        DECIMAL_PLACES_BUCKET_STRING_BREAKDOWN);
    }

    /**
     * Bucket time here excludes child buckets but still includes sub-event time.
     */
    public List<PerformanceAnalysisSummaryEvent> getAccumulatedBucketEventsSummary() {
        return getEventSummary(true);
    }

    /**
     * Lists every event with its own time only: buckets lose both child and sub-event time and get
     * .other appended to their name.
     */
    public List<PerformanceAnalysisSummaryEvent> getAccumulatedEventsSummary() {
        return getEventSummary(false);
    }

    /**
     * The entry keeps the start message so that its timestamp can be subtracted when the matching
     * end arrives.
     */
    private void processStartMessage(String eventName, Deque<EventEntry> eventEntriesStack,
                    ContextMapMessage eventStartMessage, int eventLevel, String description) {
        // Add the event to the stack of started events
        eventEntriesStack.push(new EventEntry(eventStartMessage, eventName, eventLevel, description));
    }

    private void processEndMessage(String eventName, Deque<EventEntry> eventEntriesStack,
                    ContextMapMessage endMessage, Map<String, EventEntry> userAgentEventEntriesMap) {
        // this should be the EventEntry for eventName
        EventEntry eventEntry = eventEntriesStack.pop();
        // The top is removed before the name is checked, so on a mismatch it is already gone when
        // the exception is thrown; starts and ends must nest strictly.
        if (eventEntry.getEventName().equals(eventName)) {
            // For example, a start at 1,000,000 and an end at 3,500,000 give 2,500,000, which is
            // stored as 2.500000.
            long elapsedTime = endMessage.getTimestamp() - eventEntry.getContextMapMessage().getTimestamp();
            BigDecimal elapsedTimeInMillis =
                            new BigDecimal(elapsedTime).divide(ONE_MILLION, SIX_DECIMAL_PLACES,
                                            RoundingMode.HALF_UP);
            eventEntry.setElapsedTime(elapsedTimeInMillis);
            // Update the user agent event map so that it contains the sum of the event times for this user agent.
            // Remember that an single event might occur multiple times within a single user agent resolution.
            updateUserAgentEventsMap(eventEntry, userAgentEventEntriesMap);

            // Only the root has no parent. Every other event reports its time to whichever entry
            // is now on top, which is its enclosing bucket or sub-event.
            if (!eventEntriesStack.isEmpty()) {
                // Update the parent event to indicate that it now has children
                EventEntry parentEvent = eventEntriesStack.peek();
                updateParentEvent(eventEntry, parentEvent);
            }
        } else {
            throw new AnalysisRuntimeException("Cannot find Start Message event for " + eventName);
        }
    }

    /**
     * Repeated occurrences of a name in one resolution are merged into the first entry stored. All
     * three times are summed and the duplicate count rises by one, so three occurrences leave a
     * count of 2. The stored object is the popped entry itself; parent updates no longer reach it,
     * since they only go to entries still on the stack.
     */
    private void updateUserAgentEventsMap(EventEntry eventEntry, Map<String, EventEntry> userAgentEventEntriesMap) {
        // Only add the event entry to the map if it is the first instance of the event name. Otherwise sum the event
        // timings.
        EventEntry existingEventWithSameName = userAgentEventEntriesMap.get(eventEntry.getEventName());
        if (existingEventWithSameName == null) {
            userAgentEventEntriesMap.put(eventEntry.getEventName(), eventEntry);
        } else {
            existingEventWithSameName.setElapsedTime(existingEventWithSameName.getElapsedTime().add(
                            eventEntry.getElapsedTime()));
            existingEventWithSameName.setTotalSubEventElapsedTime(existingEventWithSameName
                            .getTotalSubEventElapsedTime().add(eventEntry.getTotalSubEventElapsedTime()));
            existingEventWithSameName.setTotalChildElapsedTime(existingEventWithSameName.getTotalChildElapsedTime()
                            .add(eventEntry.getTotalChildElapsedTime()));
            existingEventWithSameName
                            .setNumberOfDuplicateOccurrencesInSingleResolution(existingEventWithSameName
                                            .getNumberOfDuplicateOccurrencesInSingleResolution() + 1);
        }

    }

    private void updateParentEvent(EventEntry childEvent, EventEntry parentEvent) {
        // Bucket children and sub-event children are kept in separate totals so that summaries can
        // subtract either one or both.
        if (childEvent.getEventLevel() == BUCKET_EVENT) {
            parentEvent.setHasBucketChildren(true);
            parentEvent.setTotalChildElapsedTime(parentEvent.getTotalChildElapsedTime().add(
                            childEvent.getElapsedTime()));
        } else {
            parentEvent.setHasSubBucketChildren(true);
            parentEvent.setTotalSubEventElapsedTime(parentEvent.getTotalSubEventElapsedTime().add(
                            childEvent.getElapsedTime()));
        }
    }

    /**
     * Builds summary rows from the accumulated map. For example, a bucket with 10 in total, 4 in
     * child buckets and 3 in sub-events reports 6 in bucket mode, and 3 under name.other
     * otherwise. Rows are sorted by that time, largest first.
     */
    private List<PerformanceAnalysisSummaryEvent> getEventSummary(boolean outputBucketEventsOnly) {
        List<PerformanceAnalysisSummaryEvent> summarisedEvents = new ArrayList<PerformanceAnalysisSummaryEvent>();
        for (EventEntry event : getAccumulatedEvents()) {
            if (outputBucketEventsOnly) {
                if (event.getEventLevel() == BUCKET_EVENT) {
                    // The total time for this bucket is the elapsed time - any time in its child buckets (
                    // sum of elapsed time for these child buckets)
                    BigDecimal totalElapsedTime = event.getElapsedTime().subtract(event.getTotalChildElapsedTime());
                    summarisedEvents.add(new PerformanceAnalysisSummaryEvent(event.getEventName(), totalElapsedTime,
                                    event.getNumberOfOccurrences(), event.getDescription()));
                }
            } else {
                // The total time for this event is the elapsed time - any time in its subevents - any time
                // in its child buckets
                BigDecimal totalElapsedTime =
                                event.getElapsedTime().subtract(event.getTotalChildElapsedTime())
                                                .subtract(event.getTotalSubEventElapsedTime());
                String eventName = event.getEventName();
                if (event.getEventLevel() == BUCKET_EVENT) {
                    // Bucket processing has as its name the total processing time for that bucket excluding child
                    // buckets.
                    eventName += ".other";
                }
                summarisedEvents.add(new PerformanceAnalysisSummaryEvent(eventName, totalElapsedTime, event
                                .getNumberOfOccurrences(), event.getDescription()));
            }
        }
        Collections.sort(summarisedEvents, new SummaryEventTimeComparator());
        return summarisedEvents;
    }

    // For each event for a given user agent instance the elapsed time should be the accumulation of the elapsed times
    // for that instance multiplied by the number of times the user agent is in the logs
    private void updateAccumulatedEventMap(EventEntry event, long numberOfResolutionsThatHaveThisEvent,
                    Map<String, EventEntry> accumulatedEvents) {
        // A new accumulated entry takes its level, description and start message from the first
        // resolution that has this name; later resolutions only add to its totals.
        String eventName = event.getEventName();
        EventEntry accumulatedEvent = accumulatedEvents.get(eventName);
        if (accumulatedEvent == null) {
            accumulatedEvent =
                            new EventEntry(event.getContextMapMessage(), eventName, event.getEventLevel(),
                                            event.getDescription());
            accumulatedEvents.put(eventName, accumulatedEvent);
        }
        BigDecimal totalElapsedTime = new BigDecimal(numberOfResolutionsThatHaveThisEvent).multiply(event.getElapsedTime());
        BigDecimal totalChildElapsedTime = new BigDecimal(numberOfResolutionsThatHaveThisEvent).multiply(event.getTotalChildElapsedTime());
        BigDecimal totalSubEventElapsedTime = new BigDecimal(numberOfResolutionsThatHaveThisEvent).multiply(event.getTotalSubEventElapsedTime());
        // Occurrences are resolutions times (1 + duplicates): an event seen twice in a resolution
        // that occurs 3 times adds 3 + 3 = 6.
        Long totalEventOccurrences = numberOfResolutionsThatHaveThisEvent + (numberOfResolutionsThatHaveThisEvent * event.getNumberOfDuplicateOccurrencesInSingleResolution());
        accumulatedEvent.setElapsedTime(accumulatedEvent.getElapsedTime().add(totalElapsedTime));
        accumulatedEvent.setTotalChildElapsedTime(accumulatedEvent.getTotalChildElapsedTime().add(totalChildElapsedTime));
        accumulatedEvent.setTotalSubEventElapsedTime(accumulatedEvent.getTotalSubEventElapsedTime().add(totalSubEventElapsedTime));
        // The flags come from nonzero totals rather than being copied, so an event whose children
        // took exactly zero time stays unflagged.
        if (accumulatedEvent.getTotalChildElapsedTime().compareTo(BigDecimal.ZERO) > 0) {
            accumulatedEvent.setHasBucketChildren(true);
        }
        if (accumulatedEvent.getTotalSubEventElapsedTime().compareTo(BigDecimal.ZERO) > 0) {
            accumulatedEvent.setHasSubBucketChildren(true);
        }
        accumulatedEvent.setNumberOfOccurrences(accumulatedEvent.getNumberOfOccurrences() + totalEventOccurrences);
    }

    /**
     * Returns a new list in event-name order.
     */
    private List<EventEntry> getAccumulatedEvents() {
        return new ArrayList<EventEntry>(accumulatedEventsMap.values());
    }

    /**
     * Orders by time excluding child buckets, largest first. Non-bucket entries are sorted too,
     * and getBucketEventsProcessingString filters them out.
     */
    private static class BucketProcessingTimeComparator implements Comparator<EventEntry>, Serializable {
        @Override
        public int compare(EventEntry a, EventEntry b) {
            return b.getElapsedTime().subtract(b.getTotalChildElapsedTime())
                            .compareTo(a.getElapsedTime().subtract(a.getTotalChildElapsedTime()));
        }
    }

    private static class SummaryEventTimeComparator implements Comparator<PerformanceAnalysisSummaryEvent>,
                    Serializable {
        @Override
        public int compare(PerformanceAnalysisSummaryEvent a, PerformanceAnalysisSummaryEvent b) {
            // The arguments are reversed so that the largest time sorts first.
            return b.getTotalElapsedTime().compareTo(a.getTotalElapsedTime());
        }
    }

    /**
     * outputElapsedTime chooses total time instead of time excluding child buckets;
     * getBucketSummary always passes false.
     */
    private String getBucketEventsProcessingString(List<EventEntry> userAgentResolutionEvents,
                    boolean includeBucketsWithChildren, boolean outputElapsedTime, BigDecimal minimumValueToReport,
                    int decimcalPlaces) {
        StringBuilder sb = new StringBuilder();
        for (EventEntry event : userAgentResolutionEvents) {
            if (event.getEventLevel() == BUCKET_EVENT) {
                if (includeBucketsWithChildren || !event.getHasBucketChildren()) {
                    BigDecimal timeToOutput;
                    if (outputElapsedTime) {
                        timeToOutput = event.getElapsedTime();
                    } else {
                        // The elapsed time of this bucket excluding any time in its child buckets
                        timeToOutput = event.getElapsedTime().subtract(event.getTotalChildElapsedTime());
                    }
                    // BigDecimal compareTo returns -1, 0 or 1, so times equal to or above the
                    // threshold are kept. It ignores scale, so 2.50 counts as equal to 2.5.
                    if (timeToOutput.compareTo(minimumValueToReport) != -1) {
                        addEventDetails(decimcalPlaces, sb, event, timeToOutput);
                    }
                }
            }
        }
        return sb.toString();
    }

    private void addEventDetails(int decimcalPlaces, StringBuilder sb, EventEntry event, BigDecimal timeToOutput) {
        // Entries are separated by a single space, with none before the first.
        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append(event.getEventName() + "(" + getStringForMillis(timeToOutput, decimcalPlaces) + ")");
    }

    private String getStringForMillis(BigDecimal milliseconds, int decimalPlaces) {
        // Uses the default locale, so the grouping and decimal separators vary; in an English
        // locale with four places, 1234.56789 prints as 1,234.5678.
        NumberFormat format = DecimalFormat.getInstance();
        format.setRoundingMode(RoundingMode.FLOOR);
        // A minimum of zero drops trailing zeros, so 2.5000 prints as 2.5 and 3 prints as 3.
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(decimalPlaces);
        return format.format(milliseconds);
    }

    /**
     * Supplies the name and description for one start/end pattern pair. The name built from a
     * start message must equal the one built from its end message for the pair to match on the
     * stack.
     */
    private abstract class EventNamer {
        public abstract String getEventName(Matcher matcher, String bucketName);

        public abstract String getDescription(Matcher matcher, String bucketName);
    };

    private void processEventMessage(ContextMapMessage resolutionEventMessage, Pattern startEventPattern,
                    Pattern endEventPattern, EventNamer eventNamer, Deque<EventEntry> eventStack,
                    String currentBucketEventName) {
        processMessage(resolutionEventMessage, startEventPattern, endEventPattern, eventNamer, OTHER_EVENT, eventStack,
                        currentBucketEventName);
    }

    private String processBucketMessage(ContextMapMessage resolutionEventMessage, Pattern startEventPattern,
                    Pattern endEventPattern, EventNamer eventNamer, Deque<EventEntry> eventStack,
                    String currentBucketEventName) {
        return processMessage(resolutionEventMessage, startEventPattern, endEventPattern, eventNamer, BUCKET_EVENT,
                        eventStack, currentBucketEventName);
    }

    /**
     * Start is handled before end, so a message matching both opens and closes an event with zero
     * elapsed time. Returns the current bucket name, updated if a bucket opened or closed.
     */
    private String processMessage(ContextMapMessage resolutionEventMessage, Pattern startEventPattern,
                    Pattern endEventPattern, EventNamer namer, int level, Deque<EventEntry> eventStack,
                    String currentBucketEventName) {
        String bucketEventName = currentBucketEventName;
        Matcher startEventMatcher = startEventPattern.matcher(resolutionEventMessage.getMessage());
        if (startEventMatcher.find()) {
            String eventName = namer.getEventName(startEventMatcher, bucketEventName);
            String description = getDescription(eventName, startEventMatcher, bucketEventName, namer);
            processStartMessage(eventName, eventStack, resolutionEventMessage, level, description);
            // Only bucket starts change the current bucket, so sub-events never become a prefix
            // for other names.
            if (level == BUCKET_EVENT) {
                bucketEventName = eventName;
            }
        }
        Matcher endEventMatcher = endEventPattern.matcher(resolutionEventMessage.getMessage());
        if (endEventMatcher.find()) {
            String eventName;
            // For buckets, the parent name is read from the entry beneath the top and the stack is
            // left as it was; this needs at least two entries on the stack.
            if (level == BUCKET_EVENT) {
                // First pop off the current item
                EventEntry topEntry = eventStack.pop();
                // Use the top item as the parent bucket name
                String parentBucketName = eventStack.peek().getEventName();
                // and then push the old item back again
                eventStack.push(topEntry);
                // get the bucket end event name using the parent bucket
                eventName = namer.getEventName(endEventMatcher, parentBucketName);
            } else {
                eventName = namer.getEventName(endEventMatcher, bucketEventName);
            }
            processEndMessage(eventName, eventStack, resolutionEventMessage, userAgentEventsMap);
            if (level == BUCKET_EVENT) {
                // After a bucket closes, the current bucket becomes whatever entry is now on top,
                // normally the enclosing bucket.
                bucketEventName = eventStack.peek().getEventName();
            }
        }
        return bucketEventName;
    }

    /**
     * The first description recorded in accumulatedEventsMap wins for a name. That map only fills
     * at the end of analyse, so during the first call the namer's description is always used.
     */
    private String getDescription(String eventName, Matcher matcher, String bucketEventName, EventNamer namer) {
        EventEntry existingEntry = accumulatedEventsMap.get(eventName);
        if (existingEntry != null) {
            // pick the first description found (e.g. context map loaded)
            return existingEntry.getDescription();
        }
        return namer.getDescription(matcher, bucketEventName);
    }

    /**
     * One event: on the stack it times a single occurrence, in userAgentEventsMap it holds summed
     * times for its name, and in accumulatedEventsMap it holds totals scaled by occurrence counts.
     */
    public static class EventEntry {
        private String eventName;
        /**
         * The start message of the first occurrence; its timestamp is the start point for the
         * elapsed time.
         */
        private ContextMapMessage contextMapMessage;
        // true if this child has bucket children
        private boolean hasBucketChildren = false; // Bucket events are not necessarily children if they appear later in
        // the log
        // true if this child has subevent children
        private boolean hasSubBucketChildren = false;
        private BigDecimal elapsedTime = BigDecimal.ZERO;
        /**
         * Set only on accumulated entries; per-resolution entries leave it at zero and use the
         * duplicate count instead.
         */
        private long numberOfOccurrences = 0;
        private long numberOfDuplicateOccurrencesInSingleResolution = 0;
        /**
         * Summed elapsed time of direct bucket children; sub-event time goes to
         * totalSubEventElapsedTime instead.
         */
        private BigDecimal totalChildElapsedTime = BigDecimal.ZERO;
        private BigDecimal totalSubEventElapsedTime = BigDecimal.ZERO;
        /**
         * Holds BUCKET_EVENT or OTHER_EVENT as passed in by the analyser.
         */
        private int eventLevel = 0;
        private String description;

        public EventEntry(ContextMapMessage startEventMessage, String eventName, int eventLevel, String description) {
            this.contextMapMessage = startEventMessage;
            this.eventName = eventName;
            this.eventLevel = eventLevel;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getEventName() {
            return eventName;
        }

        public ContextMapMessage getContextMapMessage() {
            return contextMapMessage;
        }

        public void setHasBucketChildren(boolean hasChildren) {
            this.hasBucketChildren = hasChildren;
        }

        public boolean getHasBucketChildren() {
            return this.hasBucketChildren;
        }

        public BigDecimal getElapsedTime() {
            return elapsedTime;
        }

        public boolean getHasSubBucketChildren() {
            return hasSubBucketChildren;
        }

        public void setHasSubBucketChildren(boolean hasChildren) {
            this.hasSubBucketChildren = hasChildren;
        }

        public void setElapsedTime(BigDecimal elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public long getNumberOfOccurrences() {
            return numberOfOccurrences;
        }

        public void setNumberOfOccurrences(long numberOfOccurrences) {
            this.numberOfOccurrences = numberOfOccurrences;
        }

        public long getNumberOfDuplicateOccurrencesInSingleResolution() {
            return numberOfDuplicateOccurrencesInSingleResolution;
        }

        public void setNumberOfDuplicateOccurrencesInSingleResolution(
                        long numberOfDuplicateOccurrencesInSingleResolution) {
            this.numberOfDuplicateOccurrencesInSingleResolution = numberOfDuplicateOccurrencesInSingleResolution;
        }

        public BigDecimal getTotalChildElapsedTime() {
            return totalChildElapsedTime;
        }

        public void setTotalChildElapsedTime(BigDecimal totalChildElapsedTime) {
            this.totalChildElapsedTime = totalChildElapsedTime;
        }

        public int getEventLevel() {
            return eventLevel;
        }

        public BigDecimal getTotalSubEventElapsedTime() {
            return totalSubEventElapsedTime;
        }

        public void setTotalSubEventElapsedTime(BigDecimal totalSubEventElapsedTime) {
            this.totalSubEventElapsedTime = totalSubEventElapsedTime;
        }

    }

    /**
     * Thrown when an end message does not match the open event on top of the stack; it is
     * unchecked, so it propagates out of analyse.
     */
    public static class AnalysisRuntimeException extends RuntimeException {
        public AnalysisRuntimeException(String message) {
            super(message);
        }
    }

}
