/*
 * Rewrites a help topic page so it works inside the help frameset, and returns it as UTF-8 bytes.
 * TopicParser supplies the positions. A ContentBuilder then applies edits at those positions: a
 * style block at the head start, a UTF-8 charset declaration, a script that syncs the
 * table-of-contents frame, and a breadcrumb at the body start. Pages the parser cannot handle are
 * returned byte for byte.
 */
package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;
import com.dorlenex.solstice.server.help.internal.parser.TopicContent;
import com.dorlenex.solstice.server.help.internal.parser.TopicParser;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.Topic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.Callable;

public class FormatTopicContent implements Callable<byte[]> {

	private static final String HTML_CHARSET_UTF_8 = "utf-8";
	private static final String HTML_META_UTF_8 = "\n<meta charset=\"utf-8\">\n";
	private static final String CSS_STYLE = "\n<style>BODY { margin-left: 10px; margin-right: 10px; }\n A.help-breadcrumb { color: #337ab7; text-decoration: none; font-family: \"Helvetica Neue\",Helvetica,Arial,sans-serif; }\n A:hover.help-breadcrumb {text-decoration: underline; }</style>\n";
	private static final String JAVASCRIPT_START = "\n<script type=\"text/javascript\">\nif(self == top) { window.location.replace( \"";
	private static final String JAVASCRIPT_MIDDLE = "\"); } else { parent.TocFrame.syncTopic('";
	private static final String JAVASCRIPT_END = "'); } \n</script>\n";

	private final TocManager manager;
	private final Topic topic;
	private final byte[] topicBytes;

	public FormatTopicContent(TocManager manager, Topic topic, byte[] topicBytes) {
		this.manager = manager;
		this.topic = topic;
		this.topicBytes = topicBytes;
	}

	/**
	 * Parses first, and formats only when parsing succeeded.
	 */
	@Override
	public byte[] call() {
		Optional<TopicContent> topicContent = new TopicParser(this.topic, this.topicBytes).parse();
		if (!topicContent.isPresent()) {
			// we could not parse the topic as HTML, keep the bytes as is
			return this.topicBytes;
		} else {
			return formatTopic(this.topicBytes, topicContent.get());
		}
	}

	/**
	 * The result is always encoded as UTF-8, which is why the charset declaration is rewritten or
	 * added to say utf-8.
	 */
	private byte[] formatTopic(byte[] topicBytes, TopicContent topicContent) {
		String content = new String(topicBytes, topicContent.getJavaCharset());
		ContentBuilder builder = new ContentBuilder(content);
		formatTopic(topicContent, builder);
		return builder.getContent().getBytes(StandardCharsets.UTF_8);
	}

	private void formatTopic(TopicContent topicContent, ContentBuilder builder) {
		// javascript to keep in sync with the tree view
		String topicId = ((TocManagerImpl) this.manager).getId(this.topic);
		// When the page is not inside a frame, the script redirects the browser to the index with
		// this topic selected. Otherwise it asks the parent's TocFrame to highlight the topic by
		// its id.
		String framesetScript = JAVASCRIPT_START + getIndexLocation() + JAVASCRIPT_MIDDLE + topicId + JAVASCRIPT_END;

		// Edits go in ascending position order (head content, charset, head end, body start, body
		// content) because ContentBuilder shifts later indices by the length already added.
		if (topicContent.getHeadContentStartIndex() > 0) {
			builder.insert(CSS_STYLE, topicContent.getHeadContentStartIndex());
		}

		// An existing declaration has its value replaced in place. Without one, the meta tag goes
		// before "</head>". When there is no head at all, a whole new head, including the script,
		// goes before the body tag.
		if (topicContent.getHtmlCharset().isPresent()) {
			builder.replace(HTML_CHARSET_UTF_8, topicContent.getCharsetContentStartIndex(), topicContent.getCharsetContentEndIndex());

		} else if (topicContent.getHeadEndIndex() > 0) {
			builder.insert(HTML_META_UTF_8, topicContent.getHeadEndIndex());
		} else {
			String head = "\n<head>\n" + HTML_META_UTF_8 + framesetScript + "</head>\n";
			builder.insert(head, topicContent.getBodyStartIndex());
		}

		// When there is no head end and no charset, the script was already placed inside the
		// generated head, so neither branch runs.
		if (topicContent.getHeadEndIndex() > 0) {
			builder.insert(framesetScript, topicContent.getHeadEndIndex());
		} else if (topicContent.getHtmlCharset().isPresent()) {
			// A charset but no head end tag: the script goes before the body start tag.
			builder.insert(framesetScript, topicContent.getBodyStartIndex());
		}

		String breadcrumb = TopicPaths.getBreadcrumb(this.manager, this.topic);
		// Inserted last because the body content position comes after every earlier edit.
		builder.insert(breadcrumb, topicContent.getBodyContentStartIndex());
	}

	/**
	 * Builds the index address for the script, for example prefix + "?topic=a%2Fb+c.html" for the
	 * full path "a/b c.html".
	 */
	private String getIndexLocation() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(TopicPaths.getRelativePathPrefix(this.manager, this.topic));
		buffer.append("?topic=");
		try {
			buffer.append(URLEncoder.encode(this.topic.getFullPath(), StandardCharsets.UTF_8.name()));
		} catch (UnsupportedEncodingException e) {
			// never happens
			throw new RuntimeException(e);
		}
		return buffer.toString();
	}

	/**
	 * Applies edits to a string using indices from the unedited text. offset holds the net length
	 * change so far and is added to every later index. This only works if each edit comes at or
	 * after the previous one.
	 */
	private static class ContentBuilder {

		private String content;
		private int offset;

		private ContentBuilder(String content) {
			this.content = content;
		}

		/**
		 * For example, inserting 3 characters at 5 sets offset to 3, so a later index 10 is
		 * applied at 13.
		 */
		private void insert(String value, int index) {
			this.content = this.content.substring(0, index + this.offset) + value + this.content.substring(index + this.offset);
			this.offset += value.length();
		}

		/**
		 * Replacing the range [20, 26) with "utf-8" removes 6 characters and adds 5, so offset
		 * changes by -1.
		 */
		private void replace(String value, int startIndex, int endIndex) {
			this.content = this.content.substring(0, startIndex + this.offset) + value + this.content.substring(endIndex + this.offset);
			this.offset += value.length() - (endIndex - startIndex);
		}

		private String getContent() {
			return this.content;
		}
	}
}
