package com.dorlenex.solstice.server.help.model;

import java.util.List;
import java.util.Optional;

/**
 * Base interface of help topics. A {@code Topic} is a topic of the help system, as it appears in the navigation pane.
 */
public interface Topic {

	/**
	 * Returns the topic label as defined in the TOC file.
	 * 
	 * @return the topic label.
	 */
	public String getLabel();

	/**
	 * Tests if the topic can be presented to the client, i.e. it has actual content to show, as opposed to being just
	 * an index to sub-topics.
	 * 
	 * @return <code>true</code> if this topic can be presented to the client, <code>false</code> otherwise.
	 */
	public boolean hasContent();

	/**
	 * @return the full path of this topic.
	 */
	public String getFullPath();

	/**
	 * Gets parent topic, if any.
	 * 
	 * @return an Optional topic.
	 */
	public Optional<Topic> getParent();

	/**
	 * Gets the children of this summary node, if any (the result will be empty if there's none).
	 * 
	 * @return the children of this summary node.
	 */
	public List<Topic> getChildren();
}
