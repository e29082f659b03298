/*
 * Serves help resources straight from an OSGi bundle's entries without offering a TOC of its own;
 * it backs the default provider that HelpActivator finds by bundle symbolic name.
 */
package com.dorlenex.solstice.server.help.internal.osgi;

import com.dorlenex.solstice.server.help.model.TocProvider;

import java.net.URL;
import java.util.Optional;

import org.osgi.framework.Bundle;

class BundleTocProvider extends TocProvider {

    private final Bundle bundle;
    
    BundleTocProvider(Bundle bundle) {
        this.bundle = bundle;
    }
    
    @Override
    public Optional<URL> getToc() {
        // this provider only serves resources, it has no TOC of its own
        return Optional.empty();
    }
    
    @Override
    public Optional<URL> getResource(String href) {
        return Optional.ofNullable(bundle.getEntry(href));
    }
}
