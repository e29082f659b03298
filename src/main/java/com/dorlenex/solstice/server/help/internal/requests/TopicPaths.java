package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.core.util.Escapers;
import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.Topic;

import java.util.Optional;

class TopicPaths {

	/**
	 * Returns the relative path that leads from the HTML container path of the given topic back to the root: one
	 * {@code ../} for each {@code /} found in the container path.
	 * 
	 * @param manager
	 *            the topic manager.
	 * @param topic
	 *            the topic to generate a path for.
	 * @return the generated path prefix.
	 */
	static String getRelativePathPrefix(TocManager manager, Topic topic) {
		// A container path always has at least one slash. "topic/a/b.html" has 2, giving "../../",
		// and "nav/" plus an id without slashes gives "../".
		String path = getContainerPath(manager, topic);

		// count /, found in the container path
		long pathDepth = path.chars().filter(c -> c == '/').count();

		// compute relative path to root
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < pathDepth; i++) {
			buffer.append("../"); //$NON-NLS-1$
		}
		return buffer.toString();
	}

	/**
	 * Gets the path of the HTML container for the given topic.
	 * 
	 * @param manager
	 *            the topic manager.
	 * @param topic
	 *            the topic to get the path from.
	 * @return the HTML container path.
	 */
	static String getContainerPath(TocManager manager, Topic topic) {
		if (topic.hasContent()) {
			return "topic/" + topic.getFullPath(); //$NON-NLS-1$
		}
		else {
			// This cast requires the manager to be a TocManagerImpl. Any other implementation
			// fails here for topics without content.
			String id = ((TocManagerImpl) manager).getId(topic);
			return "nav/" + id; //$NON-NLS-1$
		}
	}

	/**
	 * Creates a breadcrumb path of the ancestors of the given topic, to be displayed in the HTML content. For instance,
	 * for a topic X:<br>
	 * <i>Parent A > Parent B</i>
	 * 
	 * @param manager
	 *            the topic manager.
	 * @param topic
	 *            the topic to build a breadcrumb for.
	 * @return the built breadcrumb, as an HTML string, or an empty string if the topic has no parent.
	 */
	static String getBreadcrumb(TocManager manager, Topic topic) {
		Optional<Topic> parent = topic.getParent();
		if (!parent.isPresent()) {
			return ""; //$NON-NLS-1$
		}
		// The prefix comes from the topic whose page shows the breadcrumb, not from the parent,
		// because the links are resolved relative to that page.
		String breadcrumbRelativePath = getRelativePathPrefix(manager, topic);
		StringBuilder buffer = new StringBuilder();
		buffer.append("<div style='margin-top: 10px;'>"); //$NON-NLS-1$
		appendBreadcrumb(manager, parent.get(), breadcrumbRelativePath, buffer);
		buffer.append("</div>\n"); //$NON-NLS-1$
		return buffer.toString();
	}

	/**
	 * The method recurses to the root first, so ancestors appear root first, separated by " &gt;
	 * ". The labels are escaped, but the container path is appended as is.
	 */
	private static void appendBreadcrumb(TocManager manager, Topic topic, String breadcrumbRelativePath, StringBuilder buffer) {
		Optional<Topic> parent = topic.getParent();
		if (parent.isPresent()) {
			appendBreadcrumb(manager, parent.get(), breadcrumbRelativePath, buffer);
			buffer.append(" &gt; "); //$NON-NLS-1$
		}
		buffer.append("<a href='"); //$NON-NLS-1$
		buffer.append(breadcrumbRelativePath);
		buffer.append(getContainerPath(manager, topic));
		buffer.append("' class='help-breadcrumb'>"); //$NON-NLS-1$
		buffer.append(Escapers.HTML.apply(topic.getLabel()));
		buffer.append("</a>"); //$NON-NLS-1$
	}

	private TopicPaths() {
		// utility class
	}

}
