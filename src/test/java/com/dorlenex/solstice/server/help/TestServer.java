package com.dorlenex.solstice.server.help;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The one help server of a test run, started as the program starts it, before anything builds the
 * TocManager: on a free port, with a small bundle jar that it writes.
 */
public final class TestServer {

	private static HelpServer server;

	public static synchronized HelpServer server() throws Exception {
		if (server == null) {
			Path jar = Files.createTempFile("test-bundle", ".jar");
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			attributes.putValue("Bundle-ManifestVersion", "2");
			attributes.putValue("Bundle-SymbolicName", "test.bundle");
			try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
				output.putNextEntry(new JarEntry("docs/hello.txt"));
				output.write("hello from a bundle".getBytes(StandardCharsets.UTF_8));
			}
			server = HelpServer.start(0, jar.toString());
		}
		return server;
	}

	/**
	 * GETs the given path, relative to /help/.
	 */
	public static HttpResponse<String> request(String path) throws Exception {
		URI uri = URI.create("http://localhost:" + server().getPort() + "/help/" + path);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}

	private TestServer() {
	}
}
