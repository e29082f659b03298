package com.dorlenex.solstice.core.util;

import javax.xml.parsers.SAXParserFactory;

/**
 * Creates the XML parser factories used by the server parts.
 */
public final class XmlFactories {

	public static SAXParserFactory newSAXParserFactory() {
		return SAXParserFactory.newInstance();
	}

	private XmlFactories() {
		// utility class
	}
}
