package com.jaldeza.context.common.lang;

/**
 * Produce a class that will allow for allocating strings lazily.
 *
 * The call to allocate is going to be specific in the derived class.
 */
public abstract class LazyString extends LazyObject<String> {

}
