package com.dorlenex.solstice.core.registry;

import java.net.URL;
import java.util.Optional;

/**
 * Finds the files that a contribution ships beside its plugin.xml.
 */
public interface ResourceLoader {

	/**
	 * @param path
	 *            a path relative to the folder of the contributing plugin.xml.
	 * @return the location of the file, or {@link Optional#empty()} when there is no such file.
	 */
	Optional<URL> getEntry(String path);
}
