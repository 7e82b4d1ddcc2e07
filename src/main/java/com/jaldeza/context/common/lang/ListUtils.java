/*
 * Turns a collection into strings. If the first element is a String, the same collection is
 * returned cast; otherwise a new list is built, with null elements written as "null".
 */
package com.jaldeza.context.common.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {

	private ListUtils() {
		// Nothing to do
	}
	
	@SuppressWarnings("unchecked")
	public static Collection<String> toStringList(Collection<?> objects) {
		if (objects.isEmpty()) {
			return new ArrayList<String>();
		}
		
		// Only the first element decides which path is taken.
		if (objects.iterator().next() instanceof String) {
			return (Collection<String>) objects;
		}
		
		List<String> strings = new ArrayList<String>();
		for (Object o: objects) {
			strings.add(o == null ? "null" : o.toString());
		}
		return strings;
	}
}
