/*
 * Builds one string from an enum's constants in declaration order, using each constant's toString
 * and joining them with commas through StringUtils.join.
 */
package com.jaldeza.context.common.lang;

import java.util.ArrayList;
import java.util.List;

public final class EnumUtils {
	
	private EnumUtils() {
		// Nothing to do
	}
	
	public static <E extends Enum<E>> String valuesAsString(Class<E> enumClass) {
		
		List<String> valuesAsStringList = new ArrayList<String>();
		
		for (E e : enumClass.getEnumConstants()) {
			valuesAsStringList.add(e.toString());
		}
		
		return StringUtils.join(valuesAsStringList, ",");
	}
}
