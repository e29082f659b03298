package com.dorlenex.solstice.core.registry;

import com.dorlenex.solstice.core.util.XmlFactories;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The extensions contributed by every plugin.xml on the class path, read once, in class path
 * order. Each child element of an {@code <extension point="...">} is one configuration element of
 * that extension point.
 */
public final class ExtensionRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtensionRegistry.class);
	private static ExtensionRegistry instance;

	/**
	 * Elements by extension point id, then by element name, in class path and document order.
	 */
	private final Map<String, Map<String, List<ConfigurationElement>>> elements = new HashMap<>();

	public static synchronized ExtensionRegistry getInstance() {
		if (instance == null) {
			instance = new ExtensionRegistry(ExtensionRegistry.class.getClassLoader());
		}
		return instance;
	}

	private ExtensionRegistry(ClassLoader classLoader) {
		try {
			for (URL url : Collections.list(classLoader.getResources("plugin.xml"))) {
				read(url, classLoader);
			}
		} catch (IOException e) {
			LOGGER.error("Failed to list the plugin.xml files", e);
		}
	}

	/**
	 * A plugin.xml that cannot be read or parsed is logged; elements read before the error stay.
	 */
	private void read(URL url, ClassLoader classLoader) {
		DefaultHandler handler = new DefaultHandler() {
			private String point;
			/**
			 * Levels below the open extension element.
			 */
			private int depth;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (point != null) {
					depth++;
					if (depth == 1) {
						Map<String, String> values = new HashMap<>();
						for (int i = 0; i < attributes.getLength(); i++) {
							values.put(attributes.getQName(i), attributes.getValue(i));
						}
						elements.computeIfAbsent(point, key -> new HashMap<>())
								.computeIfAbsent(qName, key -> new ArrayList<>())
								.add(new ConfigurationElement(values, url, classLoader));
					}
				} else if ("extension".equals(qName)) {
					point = attributes.getValue("point");
					depth = 0;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (point != null) {
					if (depth == 0) {
						point = null;
					} else {
						depth--;
					}
				}
			}
		};
		try (InputStream input = url.openStream()) {
			XmlFactories.newSAXParserFactory().newSAXParser().parse(input, handler);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			LOGGER.error("Failed to read {}", url, e);
		}
	}

	/**
	 * @return the elements named elementName in the extensions of the given extension point, in
	 *         class path order; empty when there are none.
	 */
	public Collection<ConfigurationElement> getConfigurationElementsFor(String extensionPointId, String elementName) {
		return Collections.unmodifiableList(elements.getOrDefault(extensionPointId, Collections.emptyMap())
				.getOrDefault(elementName, Collections.emptyList()));
	}
}
