package com.dorlenex.solstice.core.util;

import java.util.function.UnaryOperator;

/**
 * Text escapers.
 */
public final class Escapers {

	/**
	 * Escapes the characters that have a meaning in HTML text and attribute values: & < > " '.
	 */
	public static final UnaryOperator<String> HTML = text -> {
		StringBuilder buffer = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			case '\'':
				buffer.append("&#39;");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	};

	private Escapers() {
		// utility class
	}
}
