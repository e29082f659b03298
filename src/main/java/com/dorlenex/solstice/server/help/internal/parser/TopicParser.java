/*
 * Finds the charset, head and body positions of an HTML topic with plain string searches rather
 * than a full HTML parser. It runs two passes. The first decodes the raw bytes as UTF-8 only to
 * read a declared charset. The second decodes them with that charset, or with UTF-8 when none is
 * declared, and records positions in the text the formatter will edit. All searches run on
 * lowercased text, so tags and attributes match regardless of case.
 */
package com.dorlenex.solstice.server.help.internal.parser;

import com.dorlenex.solstice.server.help.model.Topic;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.LoggerFactory;

public class TopicParser {

	private static final String META_START_TAG = "<meta";
	private static final String BODY_START_TAG = "<body";
	private static final String HEAD_START_TAG = "<head";
	private static final String HEAD_END_TAG = "</head>";
	private static final String CHARSET_ATTRIBUTE = "charset=";

	private final Topic topic;
	private final byte[] topicBytes;

	public TopicParser(Topic topic, byte[] topicBytes) {
		this.topic = topic;
		this.topicBytes = topicBytes;
	}

	/**
	 * An empty result means the caller should leave the page unchanged. This happens when the
	 * declared charset is unknown to Java or the page has no usable body tag.
	 */
	public Optional<TopicContent> parse() {
		Optional<String> htmlCharset = parseHtmlCharset(this.topicBytes);
		if (htmlCharset.isPresent()) {
			Optional<Charset> convertedCharset = convertHtmlCharsetToJava(htmlCharset.get());
			if (convertedCharset.isPresent()) {
				return parse(convertedCharset.get());
			} else {
				return Optional.empty();
			}
		} else {
			// assume UTF-8
			return parse(StandardCharsets.UTF_8);
		}
	}

	/**
	 * The charset is read again from this decoding so that its start and end positions refer to
	 * the same text the formatter rebuilds with this charset.
	 */
	private Optional<TopicContent> parse(Charset charset) {
		String content = new String(this.topicBytes, charset);
		content = content.toLowerCase(Locale.ROOT);

		TopicContent topicContent = new TopicContent(charset);
		parseBody(content, topicContent);
		// Pages without a body return empty. The warning is logged only when the page is not a
		// frameset, so frameset pages are skipped silently.
		if (topicContent.getBodyStartIndex() < 0) {
			if (!content.contains("<frameset")) {
				String message = "Could not find a <body> tag in topic: " + this.topic.getFullPath();
				LoggerFactory.getLogger(TopicParser.class).warn(message);
			}
			return Optional.empty();
		}
		parseHead(content, topicContent);

		parseHtmlCharset(content, topicContent);
		return Optional.of(topicContent);
	}

	/**
	 * Decodes as UTF-8 only to find the declared charset name. The positions recorded in this
	 * throwaway TopicContent are discarded.
	 */
	private static Optional<String> parseHtmlCharset(byte[] topicBytes) {
		String content = new String(topicBytes, StandardCharsets.UTF_8); // default HTML charset
		content = content.toLowerCase(Locale.ROOT);

		TopicContent topicContent = new TopicContent(StandardCharsets.UTF_8); // default HTML charset
		parseHtmlCharset(content, topicContent);
		return topicContent.getHtmlCharset();
	}

	/**
	 * Scans meta tags in order and stops at the first one followed by "charset=". For example,
	 * content="text/html; charset=iso-8859-1" yields "iso-8859-1", and charset="utf-8" yields
	 * "utf-8" once the opening quote is skipped. If no meta tag matches, the TopicContent is left
	 * untouched.
	 */
	private static void parseHtmlCharset(String content, TopicContent topicContent) {
		int metaIndex = content.indexOf(META_START_TAG);
		while (metaIndex >= 0) {
			int metaContentIndex = metaIndex + META_START_TAG.length();
			// A meta tag counts only when "<meta" is followed by whitespace, so names that merely
			// start with "meta" are ignored.
			if (Character.isWhitespace(content.charAt(metaContentIndex))) {
				int charsetAttributeIndex = content.indexOf(CHARSET_ATTRIBUTE, metaContentIndex);
				if (charsetAttributeIndex > 0) {

					// skip spaces, if any
					int charsetContentStartIndex = charsetAttributeIndex + CHARSET_ATTRIBUTE.length();
					while (Character.isWhitespace(content.charAt(charsetContentStartIndex))) {
						charsetContentStartIndex++;
					}

					// skip opening quote, if any
					if ('"' == content.charAt(charsetContentStartIndex)) {
						charsetContentStartIndex++;
					}

					// determine until character is valid
					int charsetContentEndIndex = charsetContentStartIndex;
					StringBuilder buffer = new StringBuilder();
					// The value ends at the first character that is not a letter, digit, '-' or
					// '_', such as a closing quote, ';' or '>'.
					while (isValidCharsetCharacter(content.charAt(charsetContentEndIndex))) {
						buffer.append(content.charAt(charsetContentEndIndex));
						charsetContentEndIndex++;
					}

					topicContent.setCharset(buffer.toString(), charsetContentStartIndex, charsetContentEndIndex);
					return;
				}
			}
			metaIndex = content.indexOf(META_START_TAG, metaContentIndex);
		}
	}

	private static boolean isValidCharsetCharacter(char c) {
		if (('-' == c) || ('_' == c) || Character.isLetterOrDigit(c)) {
			return true;
		}
		return false;
	}

	/**
	 * Errors from unknown or malformed names are logged with the topic path and turned into an
	 * empty result instead of being thrown.
	 */
	private Optional<Charset> convertHtmlCharsetToJava(String htmlCharset) {
		try {
			return Optional.of(Charset.forName(htmlCharset));
		} catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
			String message = "Unsupported charset \"" + htmlCharset + "\" in topic: " + this.topic.getFullPath();
			LoggerFactory.getLogger(TopicParser.class).error(message);
			return Optional.empty();
		}
	}

	/**
	 * The body is recorded only if "<body" is followed by '>' or whitespace and a closing '>'
	 * exists. Otherwise the start index stays -1, and parse() treats that as no body.
	 */
	private void parseBody(String content, TopicContent topicContent) {
		int bodyStartIndex = content.indexOf(BODY_START_TAG);
		if (bodyStartIndex > 0) {
			char nextChar = content.charAt(bodyStartIndex + BODY_START_TAG.length());
			if ((nextChar == '>') || Character.isWhitespace(nextChar)) {
				int endTagIndex = content.indexOf('>', bodyStartIndex + BODY_START_TAG.length());
				if (endTagIndex > 0) {
					topicContent.setBodyStartIndex(bodyStartIndex);
					topicContent.setBodyContentStartIndex(endTagIndex + 1);
				}
			}
		}
	}

	/**
	 * Head positions are set only when the head start tag, its '>', and a later "</head>" are all
	 * found. Otherwise both stay -1, and the formatter builds its own head.
	 */
	private void parseHead(String content, TopicContent topicContent) {
		int headStartIndex = content.indexOf(HEAD_START_TAG);
		if (headStartIndex > 0) {
			char nextChar = content.charAt(headStartIndex + HEAD_START_TAG.length());
			if ((nextChar == '>') || Character.isWhitespace(nextChar)) {
				int endStartTagIndex = content.indexOf('>', headStartIndex + HEAD_START_TAG.length());
				if (endStartTagIndex > 0) {
					int headEndTagIndex = content.indexOf(HEAD_END_TAG, endStartTagIndex);
					if (headEndTagIndex > 0) {
						topicContent.setHeadContentStartIndex(endStartTagIndex + 1);
						topicContent.setHeadEndIndex(headEndTagIndex);
					}
				}
			}
		}
	}
}
