/*
 * Adjusts and captures logger output by pattern through slf4j, acting only on loggers whose class
 * is exactly logback's Logger and delegating the work to LogbackLoggerWrapper. Level stepping
 * ignores other logger types and, with no slf4j factory, shifts DependencySafeLogger's fallback
 * level instead, while getLevel, setLevel, captureLog and stopCapture throw IllegalStateException
 * in those cases. A capture starts with captureLog, which records the current level, and ends with
 * stopCapture, which reattaches the original appenders and restores that level.
 */
package com.jaldeza.context.commons.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

public final class LogUtils {

	private static final DependencySafeLogger LOG = new DependencySafeLogger(LogUtils.class);
	
	private static final String LOGBACK_LOGGER_CLASSNAME = "ch.qos.logback.classic.Logger";
	private static Class<?> loggerFactory;

	static {
		String loggerFactoryClassName = "org.slf4j.LoggerFactory";
		try {
			// When the class cannot be loaded, loggerFactory stays null and getLogger reports no
			// logger to every caller.
			loggerFactory = Class.forName(loggerFactoryClassName);
		} catch (ClassNotFoundException cnfe) {
			loggerFactory = null;
			if (LOG.isWarnEnabled())
				LOG.warn("Cannot find class " + loggerFactoryClassName);
		}
		if (loggerFactory != null) {
			Method loggerFactoryMethod;
			try {
				loggerFactoryMethod = loggerFactory.getMethod("getLogger", new Class[] { String.class });
			} catch (NoSuchMethodException e) {
				if (LOG.isWarnEnabled())
					LOG.warn("Cannot find method getLogger on class " + loggerFactory.getClass().getName());
				loggerFactoryMethod = null;
			}
			
		}
	}

	private LogUtils() {
	}
	
	/**
	 * Returned as Object so callers can test the concrete class by name before casting.
	 */
	private static Object getLogger(String pattern) {
		if (loggerFactory == null) 
			return null;
		return LoggerFactory.getLogger(pattern);
	}

	/**
	 * A positive step raises the threshold so fewer messages pass: INFO (20000) becomes WARN
	 * (30000).
	 */
	public static void decreaseLogging(String pattern) {
		incrementLogging(pattern, 1);
	}

	/**
	 * A negative step lowers the threshold: INFO (20000) becomes DEBUG (10000).
	 */
	public static void increaseLogging(String pattern) {
		incrementLogging(pattern, -1);
	}

	private static void incrementLogging(String pattern, int increment) {
		Object logger = getLogger(pattern);
		if (logger != null) {
			// The name comparison matches only that exact class, not a subclass.
			if (logger.getClass().getName().equals(LOGBACK_LOGGER_CLASSNAME)) {
				new LogbackLoggerWrapper(logger).incrementLevel(increment);
			} else {
				if (LOG.isDebugEnabled())
					LOG.debug("Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised");
			}
		} else {
			// Without a logger factory the step is redirected to DependencySafeLogger's own
			// fallback level, chosen only by its sign.
			if (increment > 0)
				DependencySafeLogger.increaseNoLoggerLogLevel();
			else
				DependencySafeLogger.decreaseNoLoggerLogLevel();
			if (LOG.isDebugEnabled())
				LOG.debug("No logger found for pattern " + pattern + " to increment");
		}
	}

	/**
	 * Returns the logback level as an int, or -1 when the logger has no level of its own.
	 */
	public static int getLevel(String pattern) {
		Object logger = getLogger(pattern);
		if (logger != null) {
			if (logger.getClass().getName().equals(LOGBACK_LOGGER_CLASSNAME)) {
				return new LogbackLoggerWrapper(logger).getLevel();
			} else {
				throw new IllegalStateException("Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised");
			}
		} else {
			throw new IllegalStateException("No logger found for pattern " + pattern + " to increment");
		}
	}

	/**
	 * A negative level clears the logger's own level so it inherits again; an int that is not a
	 * logback level becomes DEBUG through Level.toLevel.
	 */
	public static void setLevel(String pattern, int level) {
		Object logger = getLogger(pattern);
		if (logger != null) {
			if (logger.getClass().getName().equals(LOGBACK_LOGGER_CLASSNAME)) {
				new LogbackLoggerWrapper(logger).setLevel(level);
			} else {
				throw new IllegalStateException("Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised");
			}
		} else {
			throw new IllegalStateException("No logger found for pattern " + pattern + " to increment");
		}
	}

	public static LogCapture captureLog(String pattern) {
		Object logger = getLogger(pattern);
		// The LogCapture constructor already calls getLevel, so a missing or non-logback logger
		// fails there with the same IllegalStateException before the checks below.
		LogCapture logCapture = new LogCapture(pattern);
		if (logger != null) {
			if (logger.getClass().getName().equals(LOGBACK_LOGGER_CLASSNAME)) {
				new LogbackLoggerWrapper(logger).captureLog(logCapture);
				return logCapture;
			} else {
				throw new IllegalStateException("Logger for pattern " + pattern + " of type " + logger.getClass().getName() + " is not recognised");
			}
		} else {
			throw new IllegalStateException("No logger found for pattern " + pattern + " to increment");
		}
	}

	public static void stopCapture(LogCapture logCapture) {
		// The assert runs only with assertions enabled; otherwise a null capture fails with
		// NullPointerException at getPattern.
		assert logCapture != null : "Log capture MUST not be null";
		Object logger = getLogger(logCapture.getPattern());
		if (logger != null) {
			if (logger.getClass().getName().equals(LOGBACK_LOGGER_CLASSNAME)) {
				new LogbackLoggerWrapper(logger).stopCapture(logCapture);
				// Must follow the wrapper's stopCapture, which leaves DEBUG set; the recorded
				// initial level, possibly -1 for unset, then replaces it.
				setLevel(logCapture.getPattern(), logCapture.getInitialLevelAsInt());
			} else {
				throw new IllegalStateException("Logger for pattern " + logCapture.getPattern() + " of type " + logger.getClass().getName() + " is not recognised");
			}
		} else {
			throw new IllegalStateException("No logger found for pattern " + logCapture.getPattern() + " to increment");
		}
	}

	/**
	 * Configure the logback logging using the filename.
	 * 
	 * @param fileName file to find configuration from.
	 */
	public static void loadLogbackConfigurationFile(String fileName) {
		// When that system property is set, logback configures itself from it and this call
		// changes nothing.
		if (System.getProperty("logback.configurationFile") != null) {
			return;
		} else {
			JoranConfigurator configurator = new JoranConfigurator();
			// The cast throws ClassCastException when slf4j is bound to a backend other than
			// logback.
			LoggerContext loggerContext = (LoggerContext)org.slf4j.LoggerFactory.getILoggerFactory();
			InputStream in = LogUtils.class.getClassLoader().getResourceAsStream(fileName);
			if (in == null)
				throw new RuntimeException("Cannot find configuration resource " + fileName);
			// Reset discards the current loggers' levels and appenders; it runs only after the
			// resource was found, so a missing file leaves the existing configuration intact.
			loggerContext.reset();
			configurator.setContext(loggerContext);
			try (InputStream stream = in) {
				configurator.doConfigure(stream);
			} catch (JoranException | IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
