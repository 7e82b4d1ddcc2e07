package com.jaldeza.context.common.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import com.jaldeza.context.common.lang.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one capture started by LogUtils.captureLog: the list appender, the appenders detached from
 * the logger and its ancestors, and the level to restore.
 */
public class LogCapture {

	private static final Logger LOG = LoggerFactory.getLogger( LogCapture.class );

	private static final String LOGGING_PACKAGE_TO_IGNORE = "com.jaldeza.context.common.logging";

	private ListAppender<ILoggingEvent> listAppender;

	private List<Appender<ILoggingEvent>> detachedAppenders = new ArrayList<Appender<ILoggingEvent>>();

	/**
	 * The logger each detached appender was taken from, at the same index.
	 */
	private List<ch.qos.logback.classic.Logger> detachedFromLoggers = new ArrayList<ch.qos.logback.classic.Logger>();

	private LogPatternLevel logPatternLevel;

	private String filter;

	/**
	 * @param pattern
	 *            logger name whose current level is remembered
	 */
	public LogCapture( String pattern ) {
		// Read before capture changes the level, and restored by LogUtils.stopCapture. Throws
		// IllegalStateException when there is no logback logger for the pattern.
		this.logPatternLevel = LogUtils.getLevel( pattern );
	}

	/**
	 * stop the log capture, all messages collected are still kept available
	 */
	public void stop() {
		LogUtils.stopCapture( this );
	}

	public List<String> toList() {
		return toList( this.filter );
	}

	/**
	 * Captured messages, ignoring those of the logging package itself and, when a filter is given, those not containing it
	 */
	public List<String> toList( String filter ) {
		List<String> messages = new ArrayList<String>();
		// Before an appender is bound, the result is an empty list.
		if ( listAppender != null ) {
			LOG.debug( "Generating message list from list appender with {} items", listAppender.list.size() );
			for ( Object event : new ArrayList<ILoggingEvent>( listAppender.list ) ) {

				// Prefix match on the logger name, so events from this package's own loggers are
				// left out.
				if ( ( event instanceof ILoggingEvent ) && ( (ILoggingEvent) event ).getLoggerName().startsWith( LOGGING_PACKAGE_TO_IGNORE ) ) {
					LOG.trace( "Ignoring message capture for {}", event );
					continue;
				}

				String eventAsString = event.toString();
				LOG.trace( "List appender message {}", eventAsString );
				// A null filter keeps every event. Matching is done on the event's toString.
				if ( filter == null || ( eventAsString != null && eventAsString.contains( filter ) ) ) {
					messages.add( eventAsString );
				}
			}
		}
		// A snapshot; events logged afterwards do not appear in it.
		return Collections.unmodifiableList( messages );
	}

	/**
	 * Find the first occurrence of a needle in the captured message and return the result, if unsuccessful a {@link IllegalStateException} will be
	 * thrown
	 */
	public String findFirstMatchingMessage( String needle ) {
		// The stored filter is applied before the needle is searched for.
		List<String> messages = toList();
		for ( String message : messages ) {
			if ( message.contains( needle ) ) {
				return message;
			}
		}
		throw new IllegalStateException( "Cannot find needle " + needle + " in " + messages );
	}

	public void bindListAppender( ListAppender<ILoggingEvent> listAppenderToSet ) {
		this.listAppender = listAppenderToSet;
	}

	public Appender<ILoggingEvent> getAppender() {
		return this.listAppender;
	}

	public String getPattern() {
		return this.logPatternLevel.getPattern();
	}

	public int getInitialLevelAsInt() {
		return this.logPatternLevel.getLevel();
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder( this ).append( "logPatternLevel", logPatternLevel ).append( "list", toList() ).toString();
	}

	public void addDetachedAppender( Appender<ILoggingEvent> fileAppender, ch.qos.logback.classic.Logger detachedFrom ) {
		this.detachedAppenders.add( fileAppender );
		this.detachedFromLoggers.add( detachedFrom );
	}

	/**
	 * @return the detachedAppenders
	 */
	public List<Appender<ILoggingEvent>> getDetachedAppenders() {
		// Live list; the wrapper's stopCapture reattaches every entry.
		return this.detachedAppenders;
	}

	public List<ch.qos.logback.classic.Logger> getDetachedFromLoggers() {
		return this.detachedFromLoggers;
	}

	public LogCapture withLogLevel( int logLevel ) {
		// The original level returned by setLevel is dropped. stopCapture restores the level
		// recorded at construction instead.
		LogUtils.setLevel( this.logPatternLevel.getPattern(), logLevel );
		return this;
	}

	/**
	 * Allows for chained call to set a filter
	 */
	public LogCapture withFilter( String filter ) {
		this.filter = filter;
		return this;
	}
    /**
     * Change the log level of the captured logger
     */
    public LogCapture atLevel(Level level) {
        switch(level) {
            case INFO :
                withLogLevel(ch.qos.logback.classic.Level.INFO.levelInt);
                break;
            case WARN:
                withLogLevel(ch.qos.logback.classic.Level.WARN.levelInt);
                break;
            case ERROR:
                withLogLevel(ch.qos.logback.classic.Level.ERROR.levelInt);
                break;
            default:
                throw new IllegalArgumentException("Unsupported level " + level);
        }
        return this;
    }

}
