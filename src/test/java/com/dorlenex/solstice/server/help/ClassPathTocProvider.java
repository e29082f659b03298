package com.dorlenex.solstice.server.help;

import com.dorlenex.solstice.server.help.model.TocProvider;

import java.net.URL;
import java.util.Optional;

/**
 * A test provider: its toc.xml and files lie in the class path folder named by its identifier.
 */
public class ClassPathTocProvider extends TocProvider {

	@Override
	public Optional<URL> getToc() {
		return getResource("toc.xml");
	}

	@Override
	public Optional<URL> getResource(String href) {
		return Optional.ofNullable(getClass().getResource("/" + getIdentifier() + "/" + href));
	}
}
