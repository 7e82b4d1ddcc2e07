package com.jaldeza.context.commons.lang;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

	private ListUtils() {
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * Returns a String list containing the string representation of all the elements in the source list.
	 * 
	 * @param objects List to convert to string.
	 * @return new String list of the elements of the source list.
	 */
	public static List<String> toStringList(List<? extends Object> objects) {
		// An empty source gives a new empty list.
		if (objects.isEmpty())
			return new ArrayList<String>();
		// Only the first element is checked. When it is a String, the source list itself is
		// returned, not a copy.
		if (objects.get(0) instanceof String)
			return (List<String>)objects;
		List<String> strings = new ArrayList<String>();
		for (Object o : objects) {
			strings.add(o.toString());
		}
		return strings;
	}

}
