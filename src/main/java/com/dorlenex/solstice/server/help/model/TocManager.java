package com.dorlenex.solstice.server.help.model;

import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;

import java.util.Collection;
import java.util.Optional;

/**
 * Central interface that gives access to the loaded {@link TocProvider TOC providers}, and together operates as the
 * internal model of the help system.
 */
public interface TocManager {
  
  /**
   * Returns the unique TocManager instance.
   * 
   * @return this unique TocManager instance.
   */
  static TocManager getInstance() {
    // Delegates to TocManagerImpl. Callers that cast a manager to TocManagerImpl, as TopicPaths
    // does for topics without content, depend on getting that class here.
    return TocManagerImpl.getInstance();
  }
  
	/**
	 * Looks for a TOC provider by identifier.
	 * 
	 * @param identifier
	 *            the identifier to look for (the identifier attribute of the help extension-point).
	 * @return the associated TOC provider, if any, or {@link Optional#empty()} otherwise.
	 */
	public Optional<TocProvider> getTocProvider(String identifier);

	/**
	 * Gets the root navigation elements available to the help system, in the order they should be displayed.
	 * 
	 * @return the navigation elements.
	 */
	public Collection<Topic> getTocs();

	/**
	 * Looks for a topic, by path, in the help system.
	 * 
	 * @param path
	 *            the topic path to search for, prefixed with the identifier of the provider it originates from. For
	 *            instance,
	 *            <ul>
	 *            <li>samples.anything.link.1
	 *            <li>samples.toto/titi/tutu.link
	 *            </ul>
	 * @return the corresponding topic, if found, or {@link Optional#empty()} otherwise. Note that a returned topic may
	 *         just be an index abstraction matching a custom folder exposed in the navigation pane, i.e. a topic that
	 *         has no file location.
	 */
	public Optional<Topic> getTopicByPath(String path);

}
