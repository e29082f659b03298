package com.dorlenex.solstice.server.help.internal.requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Utils {

	/**
	 * Copies the whole input into the output; closes neither.
	 */
	static void transferTo(InputStream input, OutputStream output) throws IOException {
		input.transferTo(output);
	}

	private Utils() {
		// utility class
	}
}
