/*
 * Builds the list of TOC providers contributed as "tocProvider" elements to the help tocs
 * extension point, creating each one from the element's "class" attribute. Only the first provider
 * seen for each identifier is kept; later ones with the same identifier are logged and dropped. An
 * element whose instantiation throws is logged and skipped, so one failing contribution does not
 * abort the whole list.
 */
package com.dorlenex.solstice.server.help.internal.model;

import com.dorlenex.solstice.core.registry.ConfigurationElement;
import com.dorlenex.solstice.core.registry.ExtensionRegistry;
import com.dorlenex.solstice.server.help.model.TocProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies TOC providers from "tocProvider" elements of the "com.dorlenex.solstice.server.help.tocs"
 * extension point.
 */
class SolsticeTocProviderSupplier implements Supplier<Collection<TocProvider>> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SolsticeTocProviderSupplier.class);
	
	public SolsticeTocProviderSupplier() {
	}
	
	@Override
	public Collection<TocProvider> get() {
		Collection<TocProvider> providers = new ArrayList<>();
		// Maps each accepted identifier to the element that contributed it, so a duplicate can be
		// reported with both contributors.
		Map<String, ConfigurationElement> knownProviders = new HashMap<>();
		for (ConfigurationElement element : getProviderElements()) {
			try {
				TocProvider provider = (TocProvider)element.createExecutableExtension("class");
				String id = provider.getIdentifier();
				ConfigurationElement knownProvider = knownProviders.get(id);
				if (knownProvider == null) {
					knownProviders.put(id, element);
					providers.add(provider);
				} else {
					LOGGER.error("Ignore duplicate toc provider '{}' (found in {} and {})", id, knownProvider.getContributor(), element.getContributor());
				}
			} catch (InvocationTargetException e) {
				// Logs the wrapped cause rather than the InvocationTargetException itself.
				LOGGER.error(e.getMessage(), e.getTargetException());
			}
		}
		return providers;
	}
	
	private Collection<ConfigurationElement> getProviderElements() {
		return ExtensionRegistry
				.getInstance()
				.getConfigurationElementsFor("com.dorlenex.solstice.server.help.tocs", "tocProvider");
	}
}
