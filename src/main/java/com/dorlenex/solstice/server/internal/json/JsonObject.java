/*
 * Turns an insertion-ordered map of members into JSON text. The set overloads store strings,
 * booleans, nested objects and collections of objects, and the recursive append walks them:
 * objects become braces, collections become brackets, strings are quoted and escaped, and anything
 * else is written as StringBuilder prints it. The instance toString and the static toString for a
 * collection both start that same walk in a fresh buffer.
 */
package com.dorlenex.solstice.server.internal.json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose members keep the order they were set in.
 */
public class JsonObject {

	/**
	 * A LinkedHashMap keeps first-insertion order, so setting an existing name again replaces its
	 * value but leaves it in its original place.
	 */
	private final Map<String, Object> members = new LinkedHashMap<>();

	/**
	 * A null string is stored as is and later written as the bare text null by the last branch of
	 * append.
	 */
	public void set(String name, String value) {
		members.put(name, value);
	}

	public void set(String name, boolean value) {
		members.put(name, value);
	}

	public void set(String name, JsonObject value) {
		members.put(name, value);
	}

	/**
	 * The collection itself is stored, so changes made to it before serialising show up in the
	 * output.
	 */
	public void set(String name, Collection<JsonObject> value) {
		members.put(name, value);
	}

	/**
	 * @return the JSON array text of the given objects.
	 */
	public static String toString(Collection<JsonObject> objects) {
		StringBuilder buffer = new StringBuilder();
		append(buffer, objects);
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		append(buffer, this);
		return buffer.toString();
	}

	/**
	 * The separator starts empty and becomes a comma after the first entry, so set("a", "x") then
	 * set("b", true) gives {"a":"x","b":true} with no leading or trailing comma.
	 */
	private static void append(StringBuilder buffer, Object value) {
		if (value instanceof JsonObject) {
			buffer.append('{');
			String separator = "";
			for (Map.Entry<String, Object> member : ((JsonObject) value).members.entrySet()) {
				buffer.append(separator);
				appendString(buffer, member.getKey());
				buffer.append(':');
				append(buffer, member.getValue());
				separator = ",";
			}
			buffer.append('}');
		} else if (value instanceof Collection) {
			buffer.append('[');
			String separator = "";
			for (Object element : (Collection<?>) value) {
				buffer.append(separator);
				append(buffer, element);
				separator = ",";
			}
			buffer.append(']');
		} else if (value instanceof String) {
			appendString(buffer, (String) value);
		} else {
			// a boolean, or null
			buffer.append(value);
		}
	}

	private static void appendString(StringBuilder buffer, String value) {
		buffer.append('"');
		for (char c : value.toCharArray()) {
			if ((c == '"') || (c == '\\')) {
				buffer.append('\\').append(c);
			} else if (c < 0x20) {
				buffer.append(String.format("\\u%04x", (int) c));
			} else {
				buffer.append(c);
			}
		}
		buffer.append('"');
	}
}
