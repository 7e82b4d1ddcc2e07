/*
 * Immutable holder pairing an event name and description with its total elapsed time and the
 * number of times it occurred.
 */
package com.jaldeza.context.engine.report;

import java.math.BigDecimal;

public class PerformanceAnalysisSummaryEvent {
	
	private String eventName;
	/**
	 * The zero default is overwritten by the constructor, so the stored value is whatever the
	 * caller passes.
	 */
	private BigDecimal totalElapsedTime = BigDecimal.ZERO;
	private long numberOfOccurrences = 0;
	private String description;
	
	public PerformanceAnalysisSummaryEvent(String eventName, BigDecimal totalElapsedTime, long numberOfOccurrences, String description) {
		super();
		this.eventName = eventName;
		this.totalElapsedTime = totalElapsedTime;
		this.numberOfOccurrences = numberOfOccurrences;
		this.description = description;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public long getNumberOfOccurrences() {
		return numberOfOccurrences;
	}
	
	public BigDecimal getTotalElapsedTime() {
		return totalElapsedTime;
	}
	public String getDescription() {
		return description;
	}

}
