/*
 * Wraps a logback Logger passed as Object, rejecting anything else with IllegalStateException, and
 * changes its level or diverts its output. incrementLevel moves the level in steps of 10000,
 * getLevel and setLevel use -1 for an unset level, and captureLog swaps the logger's own appenders
 * for a ListAppender recorded in a LogCapture, which stopCapture later undoes.
 */
package com.jaldeza.context.commons.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackLoggerWrapper {

	private static final Logger LOG = LoggerFactory.getLogger(LogbackLoggerWrapper.class);
	
	/**
	 * TRACE Logback level as per ch.qos.logback.classic.Level
	 */
	private static final int LOGBACK_TRACE = 5000;
	/**
	 * These match logback's DEBUG and INFO values; a step of 10000 moves between adjacent standard
	 * levels.
	 */
	private static final int LOGBACK_DEBUG = 10000;
	private static final int LOGBACK_INFO = 20000;
	private ch.qos.logback.classic.Logger logger;

	public LogbackLoggerWrapper(Object logger) {
		if (logger instanceof ch.qos.logback.classic.Logger) {
			this.logger = (ch.qos.logback.classic.Logger)logger;
		} else {
			throw new IllegalStateException(new StringBuilder().append("Cannot create a ")
					.append(LogbackLoggerWrapper.class.getSimpleName())
					.append(" from ")
					.append("a ")
					.append(logger).toString());
		}
	}
	
	public Level incrementLevel(int increment) {
		Level level = logger.getLevel();
		// A logger with no level of its own is treated as INFO here, even though it may inherit a
		// different level.
		int currentLevelAsInt = level == null ? LOGBACK_INFO : level.toInt();
		// Computed as long so stepping up from OFF (Integer.MAX_VALUE) cannot overflow.
		long newLevelAsInt = currentLevelAsInt + ((long) increment * 10000);
		// Example: DEBUG (10000) with -1 gives 0, clamped to TRACE (5000); TRACE with +1 gives
		// 15000, which Level.toLevel maps to its default DEBUG. At the top, ERROR (40000) with +1
		// gives 50000 and stays ERROR, while OFF with -1 drops to ERROR.
		if (newLevelAsInt < LOGBACK_TRACE) {
			newLevelAsInt = LOGBACK_TRACE;
		} else if (newLevelAsInt > Level.ERROR_INT) {
			// ERROR, or OFF kept when logging is decreased from OFF
			newLevelAsInt = increment < 0 ? Level.ERROR_INT : Math.max(currentLevelAsInt, Level.ERROR_INT);
		}
		LOG.debug("Logback logger level changed from {} to {}", currentLevelAsInt, newLevelAsInt);
		Level newLevel = ch.qos.logback.classic.Level.toLevel((int) newLevelAsInt);
		logger.setLevel(newLevel);
		return newLevel;
	}

	public void setLevel(int level) {
		// A negative value clears the level so the logger inherits from its parent.
		Level newLevel = level < 0 ? null : ch.qos.logback.classic.Level.toLevel(level);
		logger.setLevel(newLevel);
	}
	
	/*
	 * @return int log level, or -1 if the logger has no level set.
	 */
	public int getLevel() {
		if (logger.getLevel() == null)
			return -1;
		return logger.getLevel().toInt();
	}

	public void captureLog(LogCapture logCapture) {
		LOG.debug("Capturing log from {}", logCapture.getPattern());
		// Each detached appender is recorded in the capture so stopCapture can put it back.
		Iterator<Appender<ILoggingEvent>> detachedAppendersIterator = logger.iteratorForAppenders();
		while (detachedAppendersIterator.hasNext()) {
			Appender<ILoggingEvent> appenderToDetach = detachedAppendersIterator.next();
			LOG.debug("Detaching {}", appenderToDetach);
			// Only appenders attached directly to this logger are removed; additivity is
			// unchanged, so ancestor loggers' appenders still receive its events.
			logger.detachAppender(appenderToDetach);
			logCapture.addDetachedAppender(appenderToDetach);
		}

		// INFO keeps DEBUG and TRACE events out of the capture.
		logger.setLevel(Level.INFO);
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		// Logback appenders drop events until they are started.
		appender.start();
		logger.addAppender(appender);
		logCapture.bindListAppender(appender);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Log capture appender {} added to logger {}", appender, logger);
		    Iterator<Appender<ILoggingEvent>> iterator = logger.iteratorForAppenders();
		    while (iterator.hasNext()) {
		    	Appender<ILoggingEvent> currentAppender = iterator.next();
		    	LOG.debug("Current Appender {}", currentAppender);
		    }
		}
	}

	public void stopCapture(LogCapture logCapture) {    
		// Leaves DEBUG; LogUtils.stopCapture then restores the recorded level.
		logger.setLevel(Level.DEBUG);
		// Detaching does not clear the appender's list, so LogCapture.toList still returns the
		// captured events after the stop.
		logger.detachAppender(logCapture.getAppender());
		LOG.debug("Appender {} detached from logger {} and reattaching {} pre-existing appenders", logCapture.getAppender(), logger, logCapture.getDetachedAppenders().size());
		Iterator<Appender<ILoggingEvent>> detachedAppendersIterator = logCapture.getDetachedAppenders().iterator();
		while (detachedAppendersIterator.hasNext()) {
			// Appenders return in the order they were detached.
			Appender<ILoggingEvent> appenderToReattach = detachedAppendersIterator.next();
			logger.addAppender(appenderToReattach);
			LOG.debug("Reattaching {}", appenderToReattach);
		}
	}
}
