package com.dorlenex.solstice.core.util;

/**
 * String checks shared by the server parts.
 */
public final class Strings {

	public static boolean isEmpty(String value) {
		return (value == null) || value.isEmpty();
	}

	public static boolean nonEmpty(String value) {
		return !isEmpty(value);
	}

	public static String requireNonEmpty(String value) {
		return requireNonEmpty(value, "String cannot be null or empty");
	}

	/**
	 * @throws IllegalArgumentException with the given message, when the value is null or empty.
	 */
	public static String requireNonEmpty(String value, String message) {
		if (isEmpty(value)) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}

	private Strings() {
		// utility class
	}
}
