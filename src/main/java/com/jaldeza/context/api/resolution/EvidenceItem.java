package com.jaldeza.context.api.resolution;

/**
 * The Evidence wrapper. This item will contain the object, its vocabulary and a string representation of the object.
 */
public interface EvidenceItem {
    /**
     * @return the object that this Item holds.
     */
    Object getValue();

    /**
     * @return the string representation of the current item.
     */
    String getValueAsString();

    /**
     * @return where the item comes from, such as "http".
     */
    String getOrigin();

    /**
     * @return the name the item is stored under, such as "user-agent".
     */
    String getKey();
}
