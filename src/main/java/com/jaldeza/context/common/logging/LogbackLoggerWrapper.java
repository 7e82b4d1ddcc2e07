package com.jaldeza.context.common.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a logback logger. The constructor accepts nothing else.
 */
public class LogbackLoggerWrapper {

	private static final Logger LOG = LoggerFactory.getLogger( LogbackLoggerWrapper.class );

	/**
	 * These match logback's TRACE, DEBUG and INFO ints. DEBUG_INT doubles as the step between
	 * adjacent levels.
	 */
	private static final int TRACE_INT = 5000;

	private static final int DEBUG_INT = 10000;

	private static final int INFO_INT = 20000;

    /**
     * Same value as logback's OFF level.
     */
    static final int OFF_INT = Integer.MAX_VALUE;

	private ch.qos.logback.classic.Logger logger;

	/**
	 * Used for the ancestor loggers walked during detach.
	 */
	private ch.qos.logback.classic.Logger getLogger( String pattern ) {
		return (ch.qos.logback.classic.Logger) LogUtils.getLogger( pattern );
	}

	/**
	 * A bit of code to create the class only after some test on the logger
	 */
	public LogbackLoggerWrapper( Object logger ) {
		if ( logger instanceof ch.qos.logback.classic.Logger ) {
			this.logger = (ch.qos.logback.classic.Logger) logger;
		} else {
			throw new IllegalStateException( "Cannot create a " + LogbackLoggerWrapper.class.getSimpleName() + " from " + "a " + logger );
		}
	}

	/**
	 * Increment the level of the logger
	 * 
	 * Logback levels are TRACE: 5000 DEBUG: 10000 INFO: 20000 WARN: 30000 ERROR 40000
	 */
	public ch.qos.logback.classic.Level incrementLevel( int numberToIncrement ) {
		ch.qos.logback.classic.Level originalLevel = logger.getLevel();

		// An inherited (null) level is counted as INFO.
		int originalLevelAsInt = ( originalLevel == null ? INFO_INT : originalLevel.toInt() );
		// For example, INFO 20000 with +1 gives 30000 (WARN). DEBUG with -1 gives 0, which is
		// clamped to TRACE below.
		long newLevelAsInt = originalLevelAsInt + ( (long) numberToIncrement * DEBUG_INT );

		// if the level goes above ERROR then keep ERROR, or OFF when logging is decreased from OFF
		if ( newLevelAsInt > ch.qos.logback.classic.Level.ERROR_INT ) {
			newLevelAsInt = numberToIncrement < 0 ? ch.qos.logback.classic.Level.ERROR_INT : Math.max( originalLevelAsInt, ch.qos.logback.classic.Level.ERROR_INT );
		}

		// if the level goes below TRACE then just set it to TRACE
		if ( newLevelAsInt < TRACE_INT ) {
			newLevelAsInt = TRACE_INT;
		}

		LOG.debug( "Logback logger level changed from {} to {}", originalLevelAsInt, newLevelAsInt );

		ch.qos.logback.classic.Level newLevel = ch.qos.logback.classic.Level.toLevel( (int) newLevelAsInt );
		logger.setLevel( newLevel );
		return newLevel;
	}

	/**
	 * Set the new level explicitly
	 */
	public void setLevel( int level ) {
		ch.qos.logback.classic.Level newLevel;
		// Any negative value, including -1 from getLevel, clears the level, so a saved getLevel
		// value round-trips.
		if ( level < 0 ) {
            // a null level makes the logger inherit the level of its parent
			newLevel= null;
		} else {
			newLevel = ch.qos.logback.classic.Level.toLevel( level );
		}
		logger.setLevel( newLevel );
	}

	/**
	 * Return the loggers current level
	 * 
	 * @return the level as an int, or -1 if the logger has no level of its own
	 */
	public int getLevel() {
		if ( logger.getLevel() == null ) {
			return -1;
		} else {
			return logger.getLevel().toInt();
		}
	}

	/**
	 * Detach the appenders of the logger and of all its ancestors, up to ROOT
	 * 
	 * @return whether an appender was detached from the given logger itself
	 */
	private boolean detachAppender( LogCapture logCapture, ch.qos.logback.classic.Logger loggerToDetachAppendersFrom ) {
		Iterator<Appender<ILoggingEvent>> appenderIterator = loggerToDetachAppendersFrom.iteratorForAppenders();
		LOG.debug( "Logger name {}", loggerToDetachAppendersFrom.getName() );
		boolean appenderFound = false;
		while ( appenderIterator.hasNext() ) {
			Appender<ILoggingEvent> appenderToDetach = appenderIterator.next();
			LOG.debug( "Detaching {}", appenderToDetach );
			loggerToDetachAppendersFrom.detachAppender( appenderToDetach );
			appenderFound = true;
			logCapture.addDetachedAppender( appenderToDetach, loggerToDetachAppendersFrom );
		}
		String loggerName = loggerToDetachAppendersFrom.getName();
		// Ancestors are found by cutting at the last dot: "a.b.c" becomes "a.b", then "a", then
		// ROOT. ROOT ends the recursion.
		if ( loggerName.contains( "." ) ) {
			detachAppender( logCapture, getLogger( StringUtils.substringBeforeLast( loggerName, "." ) ) );
		} else if ( !"ROOT".equals( loggerName ) ) {
			detachAppender( logCapture, getLogger( "ROOT" ) );
		}
		// Reflects only the given logger; results from its ancestors are ignored.
		return appenderFound;
	}

	public void captureLog( LogCapture logCapture ) {
		LOG.debug( "Capturing log from {}", logCapture.getPattern() );
		boolean appenderFound = detachAppender( logCapture, logger );
		if ( !appenderFound ) {
			LOG.warn( "No appender to detach for {}", logCapture );
		}
		// At INFO, debug and trace events are not captured until the level is changed with
		// withLogLevel or atLevel.
		logger.setLevel( ch.qos.logback.classic.Level.INFO );

		ListAppender<ILoggingEvent> listAppender = new ListAppender<ILoggingEvent>();
		// Started so it accepts events; logback appenders that are not started drop them.
		listAppender.start();
		logger.addAppender( listAppender );
		logCapture.bindListAppender( listAppender );
		if ( LOG.isDebugEnabled() ) {
			LOG.debug( "Log capture appender {} added to logger {}", listAppender, logger );
			Iterator<Appender<ILoggingEvent>> appenderIterator = logger.iteratorForAppenders();
			while ( appenderIterator.hasNext() ) {
				Appender<ILoggingEvent> appender = appenderIterator.next();
				LOG.debug( "Current Appender {}", appender );
			}
		}
	}

	public void stopCapture( LogCapture logCapture ) {
		// After this the logger is at DEBUG. LogUtils.stopCapture then restores the initial level.
		logger.setLevel( ch.qos.logback.classic.Level.DEBUG );
		logger.detachAppender( logCapture.getAppender() );
		
		LOG.debug( "Appender {} detached from logger {} and reattaching {} pre-existing appenders", logger, logCapture.getAppender(), logCapture.getDetachedAppenders().size() );
		
		// Every detached appender, including those taken from ancestors, is added back to the
		// logger it was taken from.
		for ( int i = 0; i < logCapture.getDetachedAppenders().size(); i++ ) {
			Appender<ILoggingEvent> detachedAppender = logCapture.getDetachedAppenders().get( i );
			logCapture.getDetachedFromLoggers().get( i ).addAppender( detachedAppender );
			LOG.debug("Reattaching {}", detachedAppender);
		}
	}
}
