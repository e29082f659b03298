/*
 * Turns "toc" elements of the "org.eclipse.help.toc" extension point into TOC providers. Only
 * primary elements with a non-empty "file" attribute are used. Each gets an identifier, taken from
 * its "identifier" attribute or else from the file name, and is wrapped in an OsgiTocProvider
 * initialised with that identifier. The first provider for each identifier wins; later ones are
 * logged and dropped.
 */
package com.dorlenex.solstice.server.help.internal.osgi;

import com.dorlenex.solstice.core.registry.ConfigurationElement;
import com.dorlenex.solstice.core.registry.ExtensionRegistry;
import com.dorlenex.solstice.core.util.Strings;
import com.dorlenex.solstice.server.help.model.TocProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OsgiTocProviderSupplier implements Supplier<Collection<TocProvider>> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(OsgiTocProviderSupplier.class);
	
	public OsgiTocProviderSupplier() {
	}
	
	@Override
	public Collection<TocProvider> get() {
		Collection<TocProvider> providers = new ArrayList<>();
		// Remembers which element claimed each identifier, so both contributors can be named when
		// a duplicate turns up.
		Map<String, ConfigurationElement> knownProviders = new HashMap<>();
		for (ConfigurationElement element : getTocElements()) {
		    // only consider the file mentioned in the <toc> extension
		    String tocFile = element.getAttribute("file");
			if (Strings.nonEmpty(tocFile) && isPrimaryToc(element)) {
			    String id = getTocIdentifier(element, tocFile);
			    TocProvider provider = createTocProvider(element, id, tocFile);
			    ConfigurationElement knownProvider = knownProviders.get(id);
			    if (knownProvider == null) {
			        knownProviders.put(id, element);
			        providers.add(provider);
			    } else {
			        LOGGER.error("Ignore duplicate toc provider '{}' (found in {} and {})", id, knownProvider.getContributor(), element.getContributor());
			    }
			}
		}
		return providers;
	}
	
	private Collection<ConfigurationElement> getTocElements() {
		return ExtensionRegistry
				.getInstance()
				.getConfigurationElementsFor("org.eclipse.help.toc", "toc");
	}
	
	// toc is primary if 'primary' attribute is missing or is set to true
	private boolean isPrimaryToc(ConfigurationElement tocElement) {
	    String primary = tocElement.getAttribute("primary");
	    // Boolean.parseBoolean ignores case, so "TRUE" counts as primary while any other non-empty
	    // value, such as "no", does not.
	    if (Strings.isEmpty(primary) || Boolean.parseBoolean(primary)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	private String getTocIdentifier(ConfigurationElement element, String tocFile) {
        String id = element.getAttribute("identifier");
        if (Strings.nonEmpty(id)) {
            return id;
        } else {
            // Falls back to the file's base name without its last extension:
            // "html/tocs/userguide.toc.xml" gives "userguide.toc".
            String fileName = new File(tocFile).getName();
            int lastDotIndex = fileName.lastIndexOf('.');
            // A name that only starts with a dot, such as ".toc", is kept whole rather than
            // becoming an empty identifier.
            if (lastDotIndex > 0) {
                fileName = fileName.substring(0, lastDotIndex);
            }
            return fileName;
        }
	}
	
	private TocProvider createTocProvider(ConfigurationElement element, String id, String tocFile) {
        OsgiTocProvider provider = new OsgiTocProvider(element, tocFile);
        // The computed identifier reaches the provider only through these initialization
        // parameters, since the OsgiTocProvider constructor takes just the element and the file.
        Map<String, String> parameters = Collections.singletonMap("identifier", id);
        provider.setInitializationData(element, null, parameters);
        return provider;
	}
}
