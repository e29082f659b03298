package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.core.util.Strings;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

class StreamingOutputs {

	/**
	 * Returns a {@link StreamingOutput} instance that writes the content of the given resource (looked up through the
	 * class loader of the given class) into the response stream. This method is useful for a service, to copy a static
	 * resource to the response stream.
	 * 
	 * @param referenceClass
	 *            the class whose class loader is used to look up the resource.
	 * @param resourcePath
	 *            the static resource path, within the class loader.
	 * @return the newly created {@code StreamingOutput}.
	 */
	static StreamingOutput resource(Class<?> referenceClass, String resourcePath) {
		// Arguments are checked when the output is created. The resource itself is looked up only
		// when the output is written.
		Objects.requireNonNull(referenceClass);
		Strings.requireNonEmpty(resourcePath);
		return (output) -> {
			// A missing resource therefore surfaces as an IOException while the response is being
			// written, after the status has been chosen.
			URL resource = referenceClass.getClassLoader().getResource(resourcePath);
			if (resource == null) {
				throw new IOException("Resource not found: " + resourcePath);
			}
			resource(resource).write(output);
		};
	}

	/**
	 * Returns a {@link StreamingOutput} instance that writes the given resource content into the response stream. This
	 * method is useful for a service, to copy a static resource to the response stream.
	 * 
	 * @param resourceLocation
	 *            the resource to copy.
	 * @return the newly created {@code StreamingOutput}.
	 */
	static StreamingOutput resource(URL resourceLocation) {
		Objects.requireNonNull(resourceLocation);
		return (output) -> {
			// The stream is opened again on each write, so the same output can be written more
			// than once.
			try (InputStream stream = resourceLocation.openStream()) {
				Utils.transferTo(stream, output);
			}
		};
	}

	/**
	 * Returns a {@link StreamingOutput} instance that writes the given string content into the response stream.
	 * 
	 * @param consumer
	 *            the consumer that writes the content into the given writer.
	 * @return the newly created {@code StreamingOutput}.
	 */
	static StreamingOutput writer(Consumer<StringWriter> consumer) {
		Objects.requireNonNull(consumer);
		return (output) -> {
			StringWriter stringWriter = new StringWriter();
			// The consumer's whole text is held in memory and then written as UTF-8 bytes in one
			// call.
			consumer.accept(stringWriter);
			String content = stringWriter.toString();
			output.write(content.getBytes(StandardCharsets.UTF_8));
		};
	}

	/**
	 * Combines the output of several {@code StreamingOutput} objects into one. Outputs are written one after the other.
	 * 
	 * @param streamingOutputs
	 *            the {@code StreamingOutput} objects to be combined.
	 * @return a {@code StreamingOutput} combining the output of the several StreamingOutput objects.
	 */
	static StreamingOutput of(StreamingOutput... streamingOutputs) {
		// Outputs are written in array order into the same stream, and an empty array writes
		// nothing. If one output throws, the rest are skipped, but bytes already written stay in
		// the response.
		return (output) -> {
			for (StreamingOutput streamingOutput : streamingOutputs) {
				streamingOutput.write(output);
			}
		};
	}

	private StreamingOutputs() {
		// utility class
	}
}
