/*
 * Represents one TOC contributed through a toc extension element: the TOC is the named file, and
 * both it and every resource it references are looked up through the resource loader of the
 * element that declared it.
 */
package com.dorlenex.solstice.server.help.internal.osgi;

import com.dorlenex.solstice.core.registry.ConfigurationElement;
import com.dorlenex.solstice.server.help.model.TocProvider;

import java.net.URL;
import java.util.Optional;

class OsgiTocProvider extends TocProvider {

    private final ConfigurationElement tocElement;
    private final String tocFile;

    OsgiTocProvider(ConfigurationElement tocElement, String tocFile) {
        this.tocElement = tocElement;
        this.tocFile = tocFile;
    }
    
    @Override
    public Optional<URL> getToc() {
        return getResource(tocFile);
    }
    
    @Override
    public Optional<URL> getResource(String href) {
        return tocElement.getResourceLoader().getEntry(href);
    }
}
