package com.jaldeza.context.common.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Class to change log levels and capture some logs. This relies on SLF4J; at the moment the code
 * only works with logback.
 */
public final class LogUtils {
	/**
	 * Dependency-safe, so this class still loads when commons logging is absent.
	 */
	private static final DependencySafeLogger LOG = new DependencySafeLogger( LogUtils.class );

	private static final String LOGBACK_LOGGER_CLASS_NAME = "ch.qos.logback.classic.Logger";

	private static Class<?> loggerFactory;

	// dummy private constructor
	private LogUtils() {
		// empty
	}

	static {
		String loggerFactoryClassName = "org.slf4j.LoggerFactory";
		try {
			// Null marks SLF4J as missing. getLogger then returns null, and callers take their
			// no-logger branch.
			LogUtils.loggerFactory = Class.forName( loggerFactoryClassName );
		} catch ( ClassNotFoundException e ) {
			LogUtils.loggerFactory = null;
			LOG.warn( "Cannot find class " + loggerFactoryClassName );
			LOG.trace( "Exception context for \"Cannot find class\" WARN", e );
		}
	}

	/**
	 * @return the logger for the name, or null if SLF4J is not available
	 */
	static Object getLogger( String name ) {
		if ( loggerFactory == null ) {
			return null;
		} else {
			return LoggerFactory.getLogger( name );
		}
	}

	/**
	 * Decrease the level of logging for a certain set of loggers
	 */
	public static void decreaseLogging( String toDecrease ) {
		// +1 moves toward ERROR (less output) and -1 moves toward TRACE.
		incrementLogging( toDecrease, 1 );
	}

	/**
	 * Increase the level of logging for a certain set of loggers
	 */
	public static void increaseLogging( String toIncrease ) {
		incrementLogging( toIncrease, -1 );
	}

	private static void incrementLogging( String toIncrement, int increment ) {
		Object logger = getLogger( toIncrement );
		if ( logger != null ) {
			// Exact class name match, so subclasses of the logback logger are not recognised.
			if ( logger.getClass().getName().equals( LOGBACK_LOGGER_CLASS_NAME ) ) {
				new LogbackLoggerWrapper( logger ).incrementLevel( increment );
			} else if ( LOG.isDebugEnabled() ) {
				LOG.debug( "Logger for pattern " + toIncrement + " of type " + logger.getClass().getName() + " is not recognised" );
			}
		} else {
			// With no logger, DependencySafeLogger's fallback level moves in the same direction
			// instead. For example, decreaseLogging goes from INFO to WARN.
			if ( increment > 0 ) {
				DependencySafeLogger.increaseNoLoggerLogLevel();
			} else {
				DependencySafeLogger.decreaseNoLoggerLogLevel();
			}
			if ( LOG.isDebugEnabled() ) {
				LOG.debug( "No logger found for pattern " + toIncrement + " to increment" );
			}
		}
	}

	/**
	 * Returns the current level of the pattern
	 */
	public static LogPatternLevel getLevel( String toGet ) {
		Object logger = getLogger( toGet );
		if ( logger != null ) {
			if ( logger.getClass().getName().equals( LOGBACK_LOGGER_CLASS_NAME ) ) {
				// -1 when the logger has no level of its own.
				return new LogPatternLevel( toGet, new LogbackLoggerWrapper( logger ).getLevel() );
			} else {
				throw new IllegalStateException( "Logger for pattern " + toGet + " of type " + logger.getClass().getName() + " is not recognised" );
			}
		} else {
			throw new IllegalStateException( "No logger found for pattern " + toGet + " to increment" );
		}
	}

	/**
	 * Set a new level from a pattern and level pair
	 */
	public static LogPatternLevel setLevel( LogPatternLevel logPatternLevel ) {
		return setLevel( logPatternLevel.getPattern(), logPatternLevel.getLevel() );
	}

	/**
	 * Set a level for the pattern
	 * 
	 * @return the original pattern and level
	 */
	public static LogPatternLevel setLevel( String pattern, int level ) {
		// Read first so the returned value is the level before the change. This call also throws
		// when there is no logback logger.
		LogPatternLevel original = LogUtils.getLevel( pattern );
		Object logger = getLogger( pattern );
		if ( logger != null ) {
			if ( logger.getClass().getName().equals( LOGBACK_LOGGER_CLASS_NAME ) ) {
				new LogbackLoggerWrapper( logger ).setLevel( level );
				return new LogPatternLevel( pattern, original.getLevel() );
			} else {
				throw new IllegalStateException( "Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised" );
			}
		} else {
			throw new IllegalStateException( "No logger found for pattern " + pattern + " to increment" );
		}
	}

	/**
	 * Turn logging off for the pattern
	 * 
	 * @return the original pattern and level
	 */
	public static LogPatternLevel setLevelOff( String pattern ) {
		Object logger = getLogger( pattern );
		if ( logger != null ) {
			if ( logger.getClass().getName().equals( LOGBACK_LOGGER_CLASS_NAME ) ) {
				// Integer.MAX_VALUE is logback's OFF.
				return setLevel( pattern, LogbackLoggerWrapper.OFF_INT );
			} else {
				throw new IllegalStateException( "Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised" );
			}
		} else {
			throw new IllegalStateException( "No logger found for pattern " + pattern + " to increment" );
		}
	}

	/**
	 * Capture the log being output. Basically detach all the existing appenders and put a list appender in place so we could capture all the
	 * subsequent messages
	 */
	public static LogCapture captureLog( String pattern ) {
		Object logger = getLogger( pattern );
		// The constructor reads the current level, throwing IllegalStateException for a missing or
		// unrecognised logger before the checks below are reached.
		LogCapture logCapture = new LogCapture( pattern );
		if ( logger != null ) {
			if ( logger.getClass().getName().equals( LOGBACK_LOGGER_CLASS_NAME ) ) {
				new LogbackLoggerWrapper( logger ).captureLog( logCapture );
			} else {
				throw new IllegalStateException( "Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised" );
			}
		} else {
			throw new IllegalStateException( "No logger found for pattern " + pattern + " to increment" );
		}
		return logCapture;
	}

	public static void stopCapture( LogCapture logCapture ) {
		// Checked only with assertions enabled. Otherwise a null fails at getPattern with
		// NullPointerException.
		assert logCapture != null : "Log capture MUST not be null";
		Object logger = getLogger( logCapture.getPattern() );
		if ( logger != null ) {
			if ( logger.getClass().getName().equals( LOGBACK_LOGGER_CLASS_NAME ) ) {
				// The wrapper leaves the level at DEBUG, so the restore must come after it. A
				// saved -1 makes the logger inherit again.
				new LogbackLoggerWrapper( logger ).stopCapture( logCapture );

				// Going back to the original log level, of course
				LogUtils.setLevel( logCapture.getPattern(), logCapture.getInitialLevelAsInt() );
			} else {
				throw new IllegalStateException( "Logger for pattern " + logCapture.getPattern() + " of type " + logger.getClass().getName()
						+ " is not recognised" );
			}
		} else {
			throw new IllegalStateException( "No logger found for pattern " + logCapture.getPattern() + " to increment" );
		}
	}
    /**
     * A bit of code to load a logback xml configuration file from the classpath. 
     */
    public static void loadLogbackConfigurationFile(String filename) {
	    // do not re-load a configuration file if we are already using a custom configuration file
	    if (System.getProperty("logback.configurationFile") == null ) {
	    	JoranConfigurator configurator = new JoranConfigurator();
	        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
            // Resolved through the class loader, so the name has no leading slash.
            InputStream in = LogUtils.class.getClassLoader().getResourceAsStream(filename);
            if (in == null) {
                throw new RuntimeException("Cannot find configuration resource " + filename);
            }
	        // Reset drops the current configuration and appenders, so the file replaces them
	        // rather than merging.
	        loggerContext.reset();
	        configurator.setContext(loggerContext);
            try (InputStream stream = in) {
                configurator.doConfigure(stream);
            }
            catch (JoranException | IOException ex)  { 
                // Rethrown unchecked; by this point reset has already cleared the previous
                // configuration.
                throw new RuntimeException(ex); 
            }
	    }
    }


}
