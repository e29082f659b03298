/*
 * Checks how TocProvider.setInitializationData chooses the identifier, using the four "case"
 * elements of the test.identifiers extension point in document order. The element's attribute
 * wins, the "identifier" parameter is used only when the attribute is absent, and otherwise an
 * IllegalArgumentException is thrown. One provider is reused across calls, so each successful call
 * replaces the identifier the previous one set.
 */
package com.dorlenex.solstice.server.help.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorlenex.solstice.core.registry.ConfigurationElement;
import com.dorlenex.solstice.core.registry.ExtensionRegistry;
import com.dorlenex.solstice.server.help.ClassPathTocProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TocProviderTest {

	@Test
	void identifierComesFromTheAttributeThenTheParameterAndMustBeValid() {
		List<ConfigurationElement> cases = new ArrayList<>(ExtensionRegistry.getInstance().getConfigurationElementsFor("test.identifiers", "case"));
		Map<String, String> parameters = Map.of("identifier", "parameter");
		TocProvider provider = new ClassPathTocProvider();

		// The property name is passed as null, and the asserts show it plays no part in choosing
		// the identifier.
		provider.setInitializationData(cases.get(0), null, parameters);
		assertEquals("attribute", provider.getIdentifier());
		provider.setInitializationData(cases.get(1), null, parameters);
		assertEquals("parameter", provider.getIdentifier());
		// With the attribute absent and no parameters there is nothing to take the identifier
		// from, so it throws.
		assertThrows(IllegalArgumentException.class, () -> provider.setInitializationData(cases.get(1), null, null));
		// an empty attribute is not replaced by the parameter
		assertThrows(IllegalArgumentException.class, () -> provider.setInitializationData(cases.get(2), null, parameters));
		assertThrows(IllegalArgumentException.class, () -> provider.setInitializationData(cases.get(3), null, null));
	}
}
