package com.jaldeza.context.api.types;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One part of a version: a number with an optional modifier and modifier number, "17-beta2" giving
 * number 17, modifier "beta" and modifier number 2. A part with a modifier comes before the same
 * number without one.
 */
public class VersionPart implements Comparable<VersionPart>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern PART = Pattern.compile("(\\d*)[-_]?([^\\d]*)(\\d*).*");

    private final Integer number;
    private final String modifier;
    private final Integer modifierNumber;

    public VersionPart(String text) {
        Matcher matcher = PART.matcher(text.trim());
        matcher.matches();
        number = matcher.group(1).isEmpty() ? 0 : Integer.valueOf(matcher.group(1));
        modifier = matcher.group(2).isEmpty() ? null : matcher.group(2);
        modifierNumber = matcher.group(3).isEmpty() ? null : Integer.valueOf(matcher.group(3));
    }

    public Integer getNumber() {
        return number;
    }

    public String getModifier() {
        return modifier;
    }

    public Integer getModifierNumber() {
        return modifierNumber;
    }

    /**
     * 1 for a part with a modifier, 2 for a plain number.
     */
    public int getModifierPriority() {
        return modifier == null ? 2 : 1;
    }

    @Override
    public int compareTo(VersionPart other) {
        int result = number.compareTo(other.number);
        if (result == 0) {
            result = getModifierPriority() - other.getModifierPriority();
        }
        if (result == 0 && modifier != null) {
            result = modifier.compareToIgnoreCase(other.modifier);
        }
        if (result == 0) {
            result = (modifierNumber == null ? 0 : modifierNumber) - (other.modifierNumber == null ? 0 : other.modifierNumber);
        }
        return result;
    }
}
