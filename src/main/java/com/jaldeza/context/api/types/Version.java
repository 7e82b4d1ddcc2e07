package com.jaldeza.context.api.types;

import java.io.Serializable;

/**
 * A version such as "10.3.1" or "17-beta2": up to three parts, major, minor and incremental.
 */
public interface Version extends ComparableAndCoercible<Version>, Serializable {

    /**
     * The version's text, as it was given.
     */
    String getName();

    /**
     * The number of the major part, 0 when there is none.
     */
    Integer getMajorVersion();

    VersionPart getMajorVersionNamePart();

    VersionPart getMinorVersionNamePart();

    VersionPart getIncrementalVersionNamePart();
}
