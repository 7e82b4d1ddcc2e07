/*
 * Lists an enum type's constants as one comma-separated string of their toString values, in
 * declaration order, joined by StringUtils.join.
 */
package com.jaldeza.context.commons.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Utils for Java enumerated types.
 *
 */
public final class EnumUtils {
    private EnumUtils() {
    }

    public static <E extends Enum<E>> String valuesAsString(Class<E> enumClass) {
        List<String> valuesAsStringList = new ArrayList<String>();
        for (E e : enumClass.getEnumConstants()) {
            valuesAsStringList.add(e.toString());
        }
        return StringUtils.join(valuesAsStringList, ",");
    }
}
