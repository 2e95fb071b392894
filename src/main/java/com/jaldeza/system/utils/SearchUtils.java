/*
 * Static converters for raw values such as native query columns; each returns null for null input.
 */
package com.jaldeza.system.utils;

public class SearchUtils {

	// A column value of a native query's row as Long
	public static Long asLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// " 42 " gives 42; non-numeric text throws NumberFormatException.
		return Long.valueOf(value.toString().trim());
	}

	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String trimToNULL(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return value.trim();
	}
}
