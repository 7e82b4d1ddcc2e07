/*
 * Resolves a name to its alias, and returns the name itself when the map has no entry. The map is
 * built once, on the first lookup, using double-checked locking on a volatile field.
 */
package com.jaldeza.context.image.transformation.parser;

import com.jaldeza.context.config.ContextConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiguredAliasAcquirer implements AliasAcquirer {

    @Autowired
    private ContextConfiguration contextConfiguration;

    /**
     * Volatile so that a thread skipping the lock in initialise sees only a fully built map.
     */
    private volatile Map<String, String> fragmentMap;

    public String getAlias(String name) {
        String alias = getFragmentAlias(name);
        if (alias == null) {
            return name;
        } else {
            return alias;
        }
    }

    private String getFragmentAlias(String fragmentName) {
        initialise();
        return fragmentMap.get(fragmentName);
    }

    private void initialise() {
        if (fragmentMap == null) {
            initialiseFragmentMap();
        }
    }

    /**
     * Rechecks null under the lock so that threads racing past initialise build the map only once.
     */
    private synchronized void initialiseFragmentMap() {
        if (fragmentMap == null) {
            fragmentMap = buildMapFromConfig();
        }
    }

    // No aliases are read from the configuration yet, so the map stays empty
    private HashMap<String, String> buildMapFromConfig() {
        return new HashMap<String, String>();
    }

    protected void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }


}
