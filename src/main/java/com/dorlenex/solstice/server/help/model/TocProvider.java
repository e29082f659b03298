package com.dorlenex.solstice.server.help.model;

import com.dorlenex.solstice.core.registry.ConfigurationElement;
import com.dorlenex.solstice.core.registry.ExecutableExtension;
import com.dorlenex.solstice.core.util.Strings;

import java.net.URL;
import java.util.Map;
import java.util.Optional;

/**
 * A TOC provider supplies access both to the help navigation and help content. The navigation is composed of a TOC
 * file that references resource locations. The resources themselves are opaque (it may be HTML but also any other
 * format).
 * <p>
 * Subclasses provide the TOC file and the resources as URLs.
 */
public abstract class TocProvider implements ExecutableExtension {

	private String identifier;

	@Override
	public void setInitializationData(ConfigurationElement element, String propertyName, Map<String, String> parameters) {
		// identifier is read from the configuration element, but it can also be set as a parameter
		this.identifier = element.getAttribute("identifier");
		// The attribute takes precedence. The parameter is consulted only when the attribute is
		// absent, so an empty attribute is not replaced and fails the check below.
		if ((identifier == null) && (parameters != null)) {
			this.identifier = parameters.get("identifier");
		}

		Strings.requireNonEmpty(identifier, "Identifier cannot be null or empty");
		// The identifier is joined to an href with '/' to form topic paths and appears in request
		// URLs. A '/', '?' or '#' inside it would shift the path boundary or start a query or
		// fragment.
		if ((identifier == null) || identifier.contains("/") || identifier.contains("?") || identifier.contains("#")) {
			throw new IllegalArgumentException("Invalid identifier format");
		}
	}

	/**
	 * Gets the identifier of the TOC provider. This identifier is used as a namespace for all elements it will return
	 * (typically, the help tree nodes and the content they refer to).
	 * <p>
	 * An identifier can be set as an attribute of the configuration element or as a parameter when creating the
	 * provider.
	 * 
	 * @return the identifier of this provider, for instance {@code samples.htm}
	 */
	public final String getIdentifier() {
		// This is null until setInitializationData has run successfully.
		return identifier;
	}

	/**
	 * Returns the location of the TOC file, which contains the root of the navigation elements.
	 * 
	 * @return the location of the TOC file, or {@link Optional#empty()} if none.
	 */
	public abstract Optional<URL> getToc();

	/**
	 * Returns the location of the resource identified by the given href.
	 * 
	 * @param href
	 *            a resource path, relative to this provider
	 * @return the location of the resource for the given href, or {@link Optional#empty()} if no resource was found
	 *         for the given href
	 */
	public abstract Optional<URL> getResource(String href);

	@Override
	public String toString() {
		// Like getIdentifier, this returns null before initialization.
		return this.identifier;
	}

}
