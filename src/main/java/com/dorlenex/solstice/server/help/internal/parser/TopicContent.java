/*
 * Describes a topic page as found by the parser. It records the charset used to decode the bytes,
 * the charset value declared in a meta tag if there is one, and character positions of the charset
 * value and of the head and body tags. Every position starts at -1 for "not found". Only code in
 * this package can set the values, and the formatter reads them to decide where to edit the page.
 */
package com.dorlenex.solstice.server.help.internal.parser;

import java.nio.charset.Charset;
import java.util.Optional;

public class TopicContent {

	private final Charset javaCharset;
	private String htmlCharset; // charset value declared in a meta tag of the topic content

	/**
	 * The declared charset value spans the half-open range [start, end) of the decoded, lowercased
	 * content. For example, "utf-8" at 40 gives end 45.
	 */
	private int charsetContentStartIndex = -1;
	private int charsetContentEndIndex = -1;

	/**
	 * bodyStartIndex is the '<' of the body start tag, and bodyContentStartIndex is the character
	 * just after that tag's '>'.
	 */
	private int bodyStartIndex = -1;
	private int bodyContentStartIndex = -1;

	/**
	 * headEndIndex is the '<' of "</head>", and headContentStartIndex is just after the '>' of the
	 * head start tag.
	 */
	private int headEndIndex = -1;
	private int headContentStartIndex = -1;

	/**
	 * Package-private, so instances come only from the parser in this package.
	 */
	TopicContent(Charset javaCharset) {
		this.javaCharset = javaCharset;
	}

	public Charset getJavaCharset() {
		return this.javaCharset;
	}

	public Optional<String> getHtmlCharset() {
		return Optional.ofNullable(this.htmlCharset);
	}

	public int getCharsetContentStartIndex() {
		return this.charsetContentStartIndex;
	}

	public int getCharsetContentEndIndex() {
		return this.charsetContentEndIndex;
	}

	void setCharset(String htmlCharset, int startIndex, int endIndex) {
		this.htmlCharset = htmlCharset;
		this.charsetContentStartIndex = startIndex;
		this.charsetContentEndIndex = endIndex;
	}

	public int getBodyStartIndex() {
		return this.bodyStartIndex;
	}

	void setBodyStartIndex(int index) {
		this.bodyStartIndex = index;
	}

	public int getBodyContentStartIndex() {
		return this.bodyContentStartIndex;
	}

	void setBodyContentStartIndex(int index) {
		this.bodyContentStartIndex = index;
	}

	public int getHeadEndIndex() {
		return this.headEndIndex;
	}

	void setHeadEndIndex(int headEndIndex) {
		this.headEndIndex = headEndIndex;
	}

	public int getHeadContentStartIndex() {
		return this.headContentStartIndex;
	}

	void setHeadContentStartIndex(int headContentStartIndex) {
		this.headContentStartIndex = headContentStartIndex;
	}
}
