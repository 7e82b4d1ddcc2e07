/*
 * Forwards each Commons Logging call to one SLF4J logger at the level of the same name; fatal has
 * no SLF4J level, so its checks and messages go to error. Messages are objects, and how each
 * overload turns them into text decides how it handles null.
 */
package com.jaldeza.context.engine.expressions;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JEXL engine expects a logging object to forward logging to.
 *
 */
public class ExpressionLog implements Log {
    /**
     * All forwarded output is logged under this class's name, not the name of the component that
     * logged it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ExpressionLog.class);
	@Override
	public boolean isDebugEnabled() {
		return LOG.isDebugEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return LOG.isErrorEnabled();
	}

	@Override
	public boolean isFatalEnabled() {
		return LOG.isErrorEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return LOG.isInfoEnabled();
	}

	@Override
	public boolean isTraceEnabled() {
		return LOG.isTraceEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return LOG.isWarnEnabled();
	}

	@Override
	public void trace(Object message) {
		// Passing the message as a {} argument defers toString until trace is enabled and accepts
		// a null message.
		LOG.trace("{}", message);
	}

	@Override
	public void trace(Object message, Throwable throwable) {
		// The message's toString becomes the text, so a null message throws NullPointerException;
		// the same holds for error and fatal without a throwable.
		LOG.trace(message.toString(), throwable);
	}

	@Override
	public void debug(Object message) {
		LOG.debug("{}", message);
	}

	@Override
	public void debug(Object message, Throwable throwable) {
		LOG.debug(message.toString(), throwable);
	}

	@Override
	public void info(Object message) {
		LOG.info("{}", message);
	}

	@Override
	public void info(Object message, Throwable throwable) {
		LOG.info(message.toString(), throwable);
	}

	@Override
	public void warn(Object message) {
		LOG.warn("{}", message);
	}

	@Override
	public void warn(Object message, Throwable throwable) {
		LOG.warn(message.toString(), throwable);
	}

	@Override
	public void error(Object message) {
		LOG.error(message.toString());
	}

	@Override
	public void error(Object message, Throwable throwable) {
		LOG.error(message.toString(), throwable);
	}

	@Override
	public void fatal(Object message) {
		LOG.error(message.toString());
	}

	@Override
	public void fatal(Object message, Throwable throwable) {
		LOG.error(message.toString(), throwable);
	}

}
