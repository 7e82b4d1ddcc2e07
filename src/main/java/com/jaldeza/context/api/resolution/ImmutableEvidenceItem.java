/*
 * Holds one evidence entry as a key, value and origin, fixed at construction in final fields with
 * no setters; getValueAsString derives its text from the stored value on each call.
 */
package com.jaldeza.context.api.resolution;

import com.jaldeza.context.internal.ToStringBuilder;

class ImmutableEvidenceItem implements EvidenceItem {
    private final String key;
    private final Object value;
    private final String origin;

    /**
     * No argument is checked, so any of the three may be null and is returned as given.
     */
    public ImmutableEvidenceItem(String key, Object value, String origin) {
        this.key = key;
        this.value = value;
        this.origin = origin;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * A null value stays null; anything else is given by its toString form.
     */
    @Override
    public String getValueAsString() {
        return value == null ? null : value.toString();
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("key", key).append("value", value).append("origin", origin).toString();
    }
}
