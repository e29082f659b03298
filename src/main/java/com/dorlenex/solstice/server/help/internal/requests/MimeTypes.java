package com.dorlenex.solstice.server.help.internal.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Provides MIME types from file extensions and loads this information from the mime-type.properties file on first
 * use.
 */
class MimeTypes {

	/**
	 * Loaded once on first use and guarded by the class lock in getMimeTypes. A load failure is
	 * rethrown unchecked, and the next call tries to load again.
	 */
	private static Properties types;

	private static synchronized Properties getMimeTypes() {
		if (types == null) {
			types = new Properties();
			try (InputStream input = MimeTypes.class.getResourceAsStream("mime-type.properties")) {
				types.load(input);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return types;
	}

	/**
	 * Returns the MIME type for the given file name, based on its extension.
	 * 
	 * @param fileName
	 *            the file to guess the MIME type of.
	 * @return the MIME type.
	 */
	static String forResource(String fileName) {
		// Only the text after the last dot counts. "Guide.HTML" gives "html". A name without a dot
		// gives "", which falls back to application/octet-stream.
		String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
		extension = extension.toLowerCase(Locale.ROOT);
		return getMimeTypes().getProperty(extension, "application/octet-stream");
	}

	private MimeTypes() {
		// utility class
	}

}
