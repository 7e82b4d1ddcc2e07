/*
 * Holds fluent singleton and caching flags, both true by default; each with-method mutates this
 * instance and returns it so calls chain.
 */
package com.jaldeza.context.engine;

public class SpringBeansConfiguration {

    private boolean singleton = true;
    private boolean caching = true;

    public SpringBeansConfiguration withSingleton(boolean singletonToSet) {
        this.singleton = singletonToSet;
        return this;
    }

    public SpringBeansConfiguration withCaching(boolean cachingToSet) {
        this.caching = cachingToSet;
        return this;
    }

    public boolean isCaching() {
        return caching;
    }

    public boolean isSingleton() {
        return singleton;
    }

}
