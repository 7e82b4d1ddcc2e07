/*
 * Holds the state of one log capture: the logger pattern, the level the logger had when the
 * capture was created, the ListAppender that LogbackLoggerWrapper.captureLog binds, and the
 * appenders it detached. stop hands the object back to LogUtils.stopCapture, which reattaches
 * those appenders and restores the recorded level.
 */
package com.jaldeza.context.commons.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

@SuppressWarnings("unchecked")
public class LogCapture {

	private static final Logger LOG = LoggerFactory.getLogger(LogCapture.class);
	
	private ListAppender<ILoggingEvent> listAppender;
	private List<Appender<ILoggingEvent>> detachedAppenders = new ArrayList<Appender<ILoggingEvent>>();
	private String pattern;
	/**
	 * Holds -1 when the logger had no level of its own, which LogUtils.setLevel later turns back
	 * into an unset, inherited level.
	 */
	private int initialLevelAsInt;

	public LogCapture(String pattern) {
		this.pattern = pattern;
		// getLevel throws IllegalStateException when no logback logger exists for the pattern, so
		// no capture object is built for other loggers.
		this.initialLevelAsInt = LogUtils.getLevel(pattern);
	}

	public void stop() {
		LogUtils.stopCapture(this);
	}

	public List<String> toList() {
		List<String> messages = new ArrayList<String>();
		if (listAppender != null) {
			LOG.debug("Generating message list from list appender with {} items", listAppender.list.size());
			// Iterates a copy so events appended by the logger during the loop cannot disturb it;
			// before an appender is bound the result is empty.
			for (Object event : new ArrayList<ILoggingEvent>(listAppender.list)) {
				String eventAsString = event.toString();
				LOG.trace("List appender message {}", eventAsString);
				messages.add(eventAsString);
			}
		}
		return Collections.unmodifiableList(messages);
	}

	public void bindListAppender(ListAppender<ILoggingEvent> listAppenderToSet) {
		this.listAppender = listAppenderToSet;
	}

	public Appender<ILoggingEvent> getAppender() {
		return listAppender;
	}

	public String getPattern() {
		return pattern;
	}

	public int getInitialLevelAsInt() {
		return initialLevelAsInt;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new ToStringCreator(this).append("capture", toList()).toString();
	}

	public void addDetachedAppender(Appender<ILoggingEvent> appender) {
		this.detachedAppenders.add(appender);
	}

	public List<Appender<ILoggingEvent>> getDetachedAppenders() {
		return detachedAppenders;
	}

}
