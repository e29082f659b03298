package com.dorlenex.solstice.core.registry;

import java.util.Map;

/**
 * A class named in a configuration element, and created by
 * {@link ConfigurationElement#createExecutableExtension(String)}, which then initialises it.
 */
public interface ExecutableExtension {

	/**
	 * @param element
	 *            the configuration element that names this class.
	 * @param propertyName
	 *            the attribute that holds the class name.
	 * @param parameters
	 *            initialisation parameters, or null when there are none.
	 */
	void setInitializationData(ConfigurationElement element, String propertyName, Map<String, String> parameters);
}
