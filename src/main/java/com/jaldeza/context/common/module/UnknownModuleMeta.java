/*
 * Stands for a module whose details are all unknown: the four object getters return null, and the
 * two string getters return the text "unknown" in their place.
 */
package com.jaldeza.context.common.module;

import com.jaldeza.context.api.types.Version;

import java.util.Date;

/**
 * The meta of a module whose manifest cannot be read: nothing is known.
 */
public class UnknownModuleMeta implements ModuleMeta {

    @Override
    public Version getVersion() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public String getBuildRevision() {
        return null;
    }

    @Override
    public String getVersionAsString() {
        // Fixed text rather than null, unlike the getters above.
        return "unknown";
    }

    @Override
    public String getDateAsString() {
        return "unknown";
    }
}
