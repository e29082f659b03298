/*
 * Checks the extension registry against the test plugin.xml files on the class path: how elements
 * are grouped by extension point and element name, how an executable extension is created or
 * fails, and which paths a resource loader resolves. Every test reads the same singleton, so all
 * see one set of elements read once.
 */
package com.dorlenex.solstice.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlenex.solstice.server.help.model.TocProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExtensionRegistryTest {

	private static final String TOCS = "com.dorlenex.solstice.server.help.tocs";

	@Test
	void elementsOfAnExtensionPointComeFromThePluginXmlInOrder() {
		List<ConfigurationElement> providers = new ArrayList<>(ExtensionRegistry.getInstance().getConfigurationElementsFor(TOCS, "tocProvider"));
		// Four tocProvider elements in document order: index 0 is a working provider, index 2
		// names a class that cannot be loaded, and index 3 one whose initialisation throws.
		assertEquals(4, providers.size());
		assertEquals("missing", providers.get(2).getAttribute("identifier"));
		// getAttribute gives null, not an empty string, for an attribute the element lacks.
		assertEquals(null, providers.get(0).getAttribute("file"));
		assertTrue(providers.get(0).getContributor().toString().endsWith("/plugin.xml"));
		assertEquals(2, ExtensionRegistry.getInstance().getConfigurationElementsFor("org.eclipse.help.toc", "toc").size());
		// Element names are kept per extension point, so "toc" elements under another point do not
		// show up under TOCS.
		assertTrue(ExtensionRegistry.getInstance().getConfigurationElementsFor(TOCS, "toc").isEmpty());
		assertTrue(ExtensionRegistry.getInstance().getConfigurationElementsFor("no.such.point", "tocProvider").isEmpty());
	}

	@Test
	void executableExtensionIsCreatedAndInitialisedOrFailsAsInvocationTargetException() throws Exception {
		List<ConfigurationElement> providers = new ArrayList<>(ExtensionRegistry.getInstance().getConfigurationElementsFor(TOCS, "tocProvider"));
		TocProvider provider = (TocProvider) providers.get(0).createExecutableExtension("class");
		assertEquals("test.docs", provider.getIdentifier());
		assertTrue(provider.getToc().isPresent());

		// The loader's ClassNotFoundException becomes the target exception itself, not a nested
		// cause.
		InvocationTargetException missingClass = assertThrows(InvocationTargetException.class, () -> providers.get(2).createExecutableExtension("class"));
		assertInstanceOf(ClassNotFoundException.class, missingClass.getTargetException());
		InvocationTargetException badIdentifier = assertThrows(InvocationTargetException.class, () -> providers.get(3).createExecutableExtension("class"));
		// setInitializationData throws IllegalArgumentException, which the RuntimeException branch
		// wraps in the same way.
		assertInstanceOf(IllegalArgumentException.class, badIdentifier.getTargetException());
	}

	@Test
	void resourceLoaderFindsFilesBesideThePluginXmlOnly() {
		ResourceLoader loader = ExtensionRegistry.getInstance().getConfigurationElementsFor("org.eclipse.help.toc", "toc").iterator().next().getResourceLoader();
		assertTrue(loader.getEntry("eclipse/intro.html").orElseThrow().toString().endsWith("/test-classes/eclipse/intro.html"));
		// A leading slash is dropped before resolving, so this still lands beside the plugin.xml.
		assertTrue(loader.getEntry("/eclipse/intro.html").isPresent());
		assertTrue(loader.getEntry("eclipse/missing.html").isEmpty());
		// The ".." path resolves outside the plugin.xml folder, so the prefix check returns empty
		// before any file is opened.
		assertTrue(loader.getEntry("../classes/com/dorlenex/solstice/server/help/internal/resources/banner.html").isEmpty());
	}
}
