package com.dorlenex.solstice.core.registry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;

/**
 * A child element of an {@code <extension>} in a plugin.xml: its attributes, and the plugin.xml that
 * contributed it.
 */
public final class ConfigurationElement {

	private final Map<String, String> attributes;
	private final URL contributor;
	private final ClassLoader classLoader;

	ConfigurationElement(Map<String, String> attributes, URL contributor, ClassLoader classLoader) {
		this.attributes = attributes;
		this.contributor = contributor;
		this.classLoader = classLoader;
	}

	/**
	 * @return the attribute value, or null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * @return the location of the plugin.xml that contributed this element.
	 */
	public URL getContributor() {
		return contributor;
	}

	/**
	 * Resolves paths beside the contributing plugin.xml. A path that leads out of its folder, or to
	 * no file, gives empty.
	 */
	public ResourceLoader getResourceLoader() {
		return path -> {
			try {
				URL folder = new URL(contributor, ".");
				URL url = new URL(folder, path.startsWith("/") ? path.substring(1) : path);
				if (!url.toString().startsWith(folder.toString())) {
					return Optional.empty();
				}
				try (InputStream input = url.openStream()) {
					return Optional.of(url);
				}
			} catch (IOException e) {
				return Optional.empty();
			}
		};
	}

	/**
	 * Creates the class named by the given attribute, through the class loader that found the
	 * plugin.xml, and initialises it when it is an {@link ExecutableExtension}.
	 * 
	 * @throws InvocationTargetException
	 *             wrapping whatever failed: a missing class, a constructor or an initialisation that
	 *             threw.
	 */
	public Object createExecutableExtension(String attributeName) throws InvocationTargetException {
		String className = getAttribute(attributeName);
		String message = "Cannot create '" + className + "' contributed by " + contributor;
		try {
			Object extension = classLoader.loadClass(className).getDeclaredConstructor().newInstance();
			if (extension instanceof ExecutableExtension) {
				((ExecutableExtension) extension).setInitializationData(this, attributeName, null);
			}
			return extension;
		} catch (InvocationTargetException e) {
			throw new InvocationTargetException(e.getTargetException(), message);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			throw new InvocationTargetException(e, message);
		}
	}

	@Override
	public String toString() {
		return attributes + " in " + contributor;
	}
}
