/*
 * Registers two lazy singletons for expressions, an engine and a resolver, each built with its
 * no-argument constructor; this class sets no dependency between them.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.expressions.ExpressionResolver;
import com.jaldeza.context.engine.expressions.JexlContextExpressionEngine;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Resolve expression on embedded resolver.
 */
@Configuration
@Lazy
public class BeansSdlContextExpressionResolverConfiguration {
	/**
	 * The bean name is expressionEngine, taken from the method name rather than the class name, so
	 * lookups by name must use it.
	 */
	@Bean
	public JexlContextExpressionEngine expressionEngine() {
		return new JexlContextExpressionEngine();
	}

	@Bean
	public ExpressionResolver expressionResolver() {
		return new ExpressionResolver();
	}

}
