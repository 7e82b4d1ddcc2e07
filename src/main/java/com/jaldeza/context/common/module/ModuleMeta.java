/*
 * Read-only view of a module's build metadata: version, title, build date and revision, also as
 * strings.
 */
package com.jaldeza.context.common.module;

import com.jaldeza.context.api.types.Version;

import java.util.Date;

public interface ModuleMeta {

    Version getVersion();

    String getTitle();

    Date getDate();

    String getBuildRevision();

    String getVersionAsString();

    String getDateAsString();

}
