/*
 * On bundle start, registers with TocManagerImpl the supplier of providers read from toc
 * extensions, and installs a default-provider lookup. The lookup takes a symbolic name and wraps
 * the first installed bundle with that name in a BundleTocProvider, yielding empty when none
 * matches.
 */
package com.dorlenex.solstice.server.help.internal.osgi;

import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;
import com.dorlenex.solstice.server.help.model.TocProvider;

import java.util.Arrays;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HelpActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        TocManagerImpl.addTocProviderSupplier(new OsgiTocProviderSupplier());
        TocManagerImpl.setDefaultTocProvider(symbolicName -> Arrays.stream(context.getBundles())
                .filter(bundle -> symbolicName.equals(bundle.getSymbolicName()))
                .map(BundleTocProvider::new)
                .map(TocProvider.class::cast)
                .findFirst());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }

}
