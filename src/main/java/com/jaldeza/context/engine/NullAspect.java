package com.jaldeza.context.engine;

import com.jaldeza.context.api.Aspect;

import java.util.Collections;
import java.util.Set;

/**
 * The aspect of unknown names in expressions: empty, and every property of it is itself, so that
 * chained lookups such as "unknown.a.b" end in NullAspect instead of failing.
 */
public final class NullAspect implements Aspect {

    private static final long serialVersionUID = 1L;

    private static final NullAspect INSTANCE = new NullAspect();

    private NullAspect() {
    }

    public static NullAspect getInstance() {
        return INSTANCE;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean containsKey(String name) {
        return false;
    }

    @Override
    public Object get(String name) {
        return this;
    }

    @Override
    public Set<String> keySet() {
        return Collections.emptySet();
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
