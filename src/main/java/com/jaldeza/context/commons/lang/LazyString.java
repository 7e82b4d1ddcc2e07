package com.jaldeza.context.commons.lang;

/**
 * Lazy-loading string.
 *
 */
public abstract class LazyString extends LazyObject<String> {
}
