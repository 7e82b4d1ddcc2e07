package com.jaldeza.context.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger offering a fallback to System.out for any logging that we do, so that logging methods can be
 * called without any worry if commons logging is not available on the classpath.
 */
public class DependencySafeLogger {
	/**
	 * Whether this class loads decides between an SLF4J logger and the System.out fallback. The
	 * check is on the commons logging class, not on SLF4J.
	 */
	private static final String COMMONS_LOG_FACTORY_CLASS_NAME = "org.apache.commons.logging.LogFactory";

	/**
	 * Lower numbers are more severe. The fallback prints a level when its number is at most
	 * noLoggerLogLevel.
	 */
	public static final int LEVEL_DEBUG = 4;

	public static final int LEVEL_ERROR = 1;

	public static final int LEVEL_INFO = 3;

	public static final int LEVEL_TRACE = 5;

	public static final int LEVEL_WARN = 2;

	/**
	 * These flags mirror noLoggerLogLevel and are set only through setNoLoggerLogLevel.
	 */
	private static boolean logDebugToSystemOutIfNoLogger = false;

	private static boolean logErrorToSystemOutIfNoLogger = false;

	private static boolean logInfoToSystemOutIfNoLogger = false;

	private static boolean logTraceToSystemOutIfNoLogger = false;

	private static boolean logWarnToSystemOutIfNoLogger = false;

	private static final int DEFAULT_LOG_LINE_LENGTH = 128;

	/**
	 * One above TRACE, but setNoLoggerLogLevel clamps 6 back to TRACE, so TRACE is the effective
	 * maximum.
	 */
	private static final int MAX_NO_LOGGER_LOG_LEVEL = LEVEL_TRACE + 1;

	private static final int DEFAULT_NO_LOGGER_LOG_LEVEL = LEVEL_INFO;

	private static int noLoggerLogLevel = DEFAULT_NO_LOGGER_LOG_LEVEL;

	private Logger log;

	static {
		// Runs after the field initializers. With the default INFO this turns on the info, warn
		// and error flags and leaves debug and trace off.
		setNoLoggerLogLevel( DEFAULT_NO_LOGGER_LOG_LEVEL );
	}

	/**
	 * Default constructor, will not output ( using System.out ) that no commons logger was found.
	 */
	public DependencySafeLogger( Class<?> clazz ) {
		this( clazz, false );
	}

	/**
	 * Can be used in a unit test to let know if no commons logger could be initialized
	 */
	public DependencySafeLogger( Class<?> clazz, boolean logToSystemOutIfNoLogger ) {
		// If the class is missing, log stays null and every method takes the System.out fallback
		// path.
		if ( isCommonsLogFactoryAvailable( logToSystemOutIfNoLogger ) ) {
			this.log = LoggerFactory.getLogger( clazz );
		}
	}

	private boolean isCommonsLogFactoryAvailable( boolean logToSystemOutIfNoLogger ) {
		try {
			Class.forName( COMMONS_LOG_FACTORY_CLASS_NAME );
			return true;
		} catch ( ClassNotFoundException e ) {
			// This is called from the constructor before log is assigned, so the trace below
			// always takes the fallback path and prints only when the fallback level is TRACE.
			if ( logToSystemOutIfNoLogger ) {
				println( "Cannot find class " + COMMONS_LOG_FACTORY_CLASS_NAME );
			}

			// If commons logging is not found, only report it at trace level
			trace( "Cannot find class " + COMMONS_LOG_FACTORY_CLASS_NAME, e );
			return false;
		}
	}

	/**
	 * If no logger, will be ignored unless debug output to System.out is enabled
	 */
	public void debug( String s ) {
		if ( this.log == null ) {
			if ( isDebugEnabled() ) {
				println( s, LEVEL_DEBUG );
			}
		} else {
			this.log.debug( s );
		}
	}

	public void debug( String message, Throwable t ) {
		if ( this.log == null ) {
			if ( isDebugEnabled() ) {
				println( message, LEVEL_DEBUG );
				// The stack trace goes to System.out after the message line. Here t must not be
				// null.
				t.printStackTrace( System.out );
			}
		} else {
			this.log.debug( message, t );
		}
	}

	public void error( String s ) {
		if ( this.log == null ) {
			if ( isErrorEnabled() ) {
				println( s, LEVEL_ERROR );
			}
		} else {
			this.log.error( s );
		}
	}

	public void error( String s, Throwable t ) {
		if ( this.log == null ) {
			if ( isErrorEnabled() ) {
				println( s, LEVEL_ERROR );
				t.printStackTrace( System.out );
			}
		} else {
			this.log.error( s, t );
		}
	}

	public void info( String s ) {
		if ( this.log == null ) {
			if ( isInfoEnabled() ) {
				println( s, LEVEL_INFO );
			}
		} else {
			this.log.info( s );
		}
	}

	public void info( String s, Throwable t ) {
		if ( this.log == null ) {
			if ( isInfoEnabled() ) {
				println( s, LEVEL_INFO );
				t.printStackTrace( System.out );
			}
		} else {
			this.log.info( s, t );
		}
	}

	/**
	 * With no logger this returns the fallback flag, so guards around debug calls follow
	 * setNoLoggerLogLevel.
	 */
	public boolean isDebugEnabled() {
		if ( this.log == null ) {
			return logDebugToSystemOutIfNoLogger;
		} else {
			return this.log.isDebugEnabled();
		}
	}

	public boolean isErrorEnabled() {
		if ( this.log == null ) {
			return logErrorToSystemOutIfNoLogger;
		} else {
			return this.log.isErrorEnabled();
		}
	}

	public boolean isInfoEnabled() {
		if ( this.log == null ) {
			return logInfoToSystemOutIfNoLogger;
		} else {
			return this.log.isInfoEnabled();
		}
	}

	public boolean isTraceEnabled() {
		if ( this.log == null ) {
			return logTraceToSystemOutIfNoLogger;
		} else {
			return this.log.isTraceEnabled();
		}
	}

	public boolean isWarnEnabled() {
		if ( this.log == null ) {
			return logWarnToSystemOutIfNoLogger;
		} else {
			return this.log.isWarnEnabled();
		}
	}

	/**
	 * Prints the message prefixed with its level, INFO messages get no prefix
	 */
	private void println( Object message, int logLevel ) {
		// For example, warn("x") prints "+++ WARN +++ : x" and info("x") prints just "x".
		StringBuilder sb = new StringBuilder( DEFAULT_LOG_LINE_LENGTH );
		switch ( logLevel ) {
			case LEVEL_INFO:
				break;
			case LEVEL_DEBUG:
				sb.append( "D" );
				break;
			case LEVEL_TRACE:
				sb.append( "T" );
				break;
			case LEVEL_WARN:
				sb.append( "+++ WARN +++" );
				break;
			case LEVEL_ERROR:
				sb.append( "*** ERROR ***" );
				break;
			default:
				sb.append( "UNKNOWN-LOG-LEVEL" );
				break;
		}
		if ( logLevel != LEVEL_INFO ) {
			sb.append( " : " );
		}
		sb.append( message );
		println( sb.toString() );
	}

	public static void setNoLoggerLogLevel( int levelAsInt ) {
		// Out-of-range values are corrected: 9 becomes TRACE, while 0 or any negative value
		// becomes INFO, not ERROR.
		if ( levelAsInt > LEVEL_TRACE ) {
			setNoLoggerLogLevel( LEVEL_TRACE );
		} else if ( levelAsInt < LEVEL_ERROR ) {
			setNoLoggerLogLevel( LEVEL_INFO );
		} else {
			// here we know levelAsInt is between ERROR and TRACE
			noLoggerLogLevel = levelAsInt;
			// Each flag is true when the level is at or above its constant. For example, WARN (2)
			// enables only warn and error.
			logTraceToSystemOutIfNoLogger = levelAsInt >= LEVEL_TRACE;
			logDebugToSystemOutIfNoLogger = levelAsInt >= LEVEL_DEBUG;
			logInfoToSystemOutIfNoLogger = levelAsInt >= LEVEL_INFO;
			logWarnToSystemOutIfNoLogger = levelAsInt >= LEVEL_WARN;
			logErrorToSystemOutIfNoLogger = levelAsInt >= LEVEL_ERROR;
		}
	}

	public void trace( String s ) {
		if ( this.log == null ) {
			if ( isTraceEnabled() ) {
				println( s, LEVEL_TRACE );
			}
		} else {
			this.log.trace( s );
		}
	}

	public void trace( String message, Throwable t ) {
		if ( this.log == null ) {
			if ( isTraceEnabled() ) {
				println( message, LEVEL_TRACE );
				t.printStackTrace( System.out );
			}
		} else {
			this.log.trace( message, t );
		}
	}

	public void warn( String s ) {
		if ( this.log == null ) {
			if ( isWarnEnabled() ) {
				println( s, LEVEL_WARN );
			}
		} else {
			this.log.warn( s );
		}
	}

	public void warn( String message, Throwable t ) {
		if ( this.log == null ) {
			if ( isWarnEnabled() ) {
				println( message, LEVEL_WARN );
				t.printStackTrace( System.out );
			}
		} else {
			this.log.warn( message, t );
		}
	}

	/**
	 * Moves the fallback level one step towards LEVEL_ERROR, so less is written to System.out when no logger is present
	 */
	public static void increaseNoLoggerLogLevel() {
		// Stops at ERROR, so the fallback never goes fully silent.
		if ( noLoggerLogLevel > LEVEL_ERROR ) {
			setNoLoggerLogLevel( noLoggerLogLevel - 1 );
		}
	}

	public static void decreaseNoLoggerLogLevel() {
		// From TRACE the step to 6 is clamped back to TRACE, so nothing changes.
		if ( noLoggerLogLevel < MAX_NO_LOGGER_LOG_LEVEL ) {
			setNoLoggerLogLevel( noLoggerLogLevel + 1 );
		}
	}

	/**
	 * Overridable; all fallback output passes through here.
	 */
	protected void println( String s ) {
		System.out.println( s );
	}


}
