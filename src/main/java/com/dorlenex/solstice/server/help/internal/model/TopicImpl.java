/*
 * Holds one node of a table-of-contents tree, whose parent is either the TocProvider owning the
 * tree, for a root topic, or another topic; only topics with an href have content, and children
 * are attached through add and exposed read-only.
 */
package com.dorlenex.solstice.server.help.internal.model;

import com.dorlenex.solstice.server.help.model.TocProvider;
import com.dorlenex.solstice.server.help.model.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

class TopicImpl implements Topic {

	/**
	 * A TocProvider for root topics and a TopicImpl otherwise; getParent reports only the latter.
	 */
	private final Object parent;
	private final String label;
	private final String href;
	/**
	 * Stays null until the first add, so leaf topics allocate no list.
	 */
	private List<Topic> children;

	TopicImpl(TocProvider provider, String label) {
		this.parent = provider;
		this.label = label;
		this.href = null;
	}

	TopicImpl(TopicImpl parent, String label) {
		this(parent, label, null);
	}
	
	TopicImpl(TopicImpl parent, String label, String href) {
		this.parent = parent;
		this.label = label;
		this.href = href;
	}

	@Override
	public Optional<Topic> getParent() {
		if (parent instanceof Topic) {
			return Optional.of((Topic)parent);
		} else {
			return Optional.empty();
		}
	}
	
	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getFullPath() {
		if (href == null) {
			return null;
		}
		
		// search TOC
		TopicImpl toc = this;
		// Climbs to the root topic; for example, href "a/b.html" under a provider with identifier
		// "guide" yields "guide/a/b.html".
		while (toc.parent instanceof TopicImpl) {
			toc = (TopicImpl)toc.parent;
		}
		if (toc.parent instanceof TocProvider) {
			// prepend provider identifier
			return ((TocProvider)toc.parent).getIdentifier() + '/' + href;
		}
		return href;
	}

	@Override
	public boolean hasContent() {
		return href != null;
	}
	
	@Override
	public List<Topic> getChildren() {
		if (children == null) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(children);
		}
	}
	
	void add(TopicImpl topic) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(topic);
	}
	
	@Override
	public String toString() {
		return label;
	}
}
