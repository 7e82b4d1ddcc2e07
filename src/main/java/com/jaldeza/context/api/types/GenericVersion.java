/*
 * Turns version text into up to three VersionPart objects held in a fixed array, which the getters
 * expose and compareTo walks in order. Equality follows compareTo, and the hash uses only the
 * major number, so equal versions share a hash.
 */
package com.jaldeza.context.api.types;

/**
 * A version parsed from its text: parts separated by dots, of which the first three are kept.
 * Versions compare part by part; a missing part counts as 0.
 */
public class GenericVersion implements Version {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Always three slots; a slot stays null when its text is missing or empty, so every reader
     * must handle null.
     */
    private final VersionPart[] parts = new VersionPart[3];

    public GenericVersion(String name) {
        this.name = name;
        String[] texts = name.trim().split("\\.");
        for (int i = 0; i < parts.length && i < texts.length; i++) {
            // An empty piece leaves its slot null, so "1..2" gives parts 1, null and 2, and the
            // null later compares as 0.
            if (!texts[i].isEmpty()) {
                parts[i] = new VersionPart(texts[i]);
            }
        }
    }

    public GenericVersion(int majorVersion) {
        this(String.valueOf(majorVersion));
    }

    /**
     * A null Integer becomes the text "null", which parses as a part with number 0 and modifier
     * "null".
     */
    public GenericVersion(Integer majorVersion) {
        this(String.valueOf(majorVersion));
    }

    /**
     * Parts may be null; the version ends at the first null part.
     */
    public GenericVersion(String major, String minor, String incremental) {
        this(join(major, minor, incremental));
    }

    /**
     * Stops at the first null or empty piece, so ("1", null, "3") gives "1" and the incremental is
     * dropped.
     */
    private static String join(String... texts) {
        StringBuilder builder = new StringBuilder();
        for (String text : texts) {
            if (text == null || text.isEmpty()) {
                break;
            }
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(text);
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Integer getMajorVersion() {
        // A missing major part reads as 0 rather than null.
        return parts[0] == null ? 0 : parts[0].getNumber();
    }

    @Override
    public VersionPart getMajorVersionNamePart() {
        return parts[0];
    }

    @Override
    public VersionPart getMinorVersionNamePart() {
        return parts[1];
    }

    @Override
    public VersionPart getIncrementalVersionNamePart() {
        return parts[2];
    }

    @Override
    public int compareTo(Version other) {
        // The other side is read through its getters, so any Version implementation can be
        // compared.
        VersionPart[] otherParts = {other.getMajorVersionNamePart(), other.getMinorVersionNamePart(),
                other.getIncrementalVersionNamePart()};
        for (int i = 0; i < parts.length; i++) {
            // Missing parts on either side become a fresh zero part, so "2" compares equal to
            // "2.0.0".
            VersionPart part = parts[i] == null ? new VersionPart("0") : parts[i];
            int result = part.compareTo(otherParts[i] == null ? new VersionPart("0") : otherParts[i]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * A version stays as it is; anything else is parsed from its toString form.
     */
    @Override
    public Version coerce(Object o) {
        return o instanceof Version ? (Version) o : new GenericVersion(String.valueOf(o));
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by comparison, not by name, so "2" and "2.0" are equal though getName
        // differs.
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal versions have equal major numbers, because compareTo checks the major part first,
        // so hashing only the major number keeps hashCode consistent with equals.
        return getMajorVersion();
    }

    @Override
    public String toString() {
        return name;
    }
}
