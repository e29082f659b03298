/*
 * Serves the help index page as HTML streamed from three parts in order: a bundled head resource,
 * an optional favicon link, and a bundled tail resource. The favicon part is written only when a
 * favicon location is configured. A relative location is turned into an absolute address on the
 * current server.
 */
package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.server.help.services.HelpServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

public class GetIndexContent implements Callable<Response> {

	private final HelpServices.HelpOptions options;
	private final HttpServletRequest request;

	public GetIndexContent(HelpServices.HelpOptions options, HttpServletRequest request) {
		this.options = options;
		this.request = request;
	}

	/**
	 * The favicon writer runs during streaming, so it reads the options and request then, not when
	 * call() returns.
	 */
	@Override
	public Response call() {
		StreamingOutput head = StreamingOutputs.resource(HelpServices.class, "com/dorlenex/solstice/server/help/internal/resources/index-head.html");
		StreamingOutput favicon = StreamingOutputs.writer(writer -> {
			URI faviconLocation = this.options.getFaviconLocation();
			if (faviconLocation != null) {
				writer.write("<link rel=\"icon\" href=\"");
				writer.write(resolve(faviconLocation).toString());
				writer.write("\">\n");
			}
		});
		StreamingOutput tail = StreamingOutputs.resource(HelpServices.class, "com/dorlenex/solstice/server/help/internal/resources/index-tail.html");
		return Response.ok(StreamingOutputs.of(head, favicon, tail)).type(MediaType.TEXT_HTML).build();
	}

	private URI resolve(URI location) {
		if (location.isAbsolute()) {
			return location;
		}
		// The multi-argument URI constructor quotes illegal characters. A URISyntaxException is
		// wrapped unchecked because the stream writer cannot declare it.
		try {
			return new URI(this.request.getScheme(), null, this.request.getServerName(), this.request.getServerPort(),
					this.request.getContextPath() + location.getPath(),
					location.getQuery(), location.getFragment());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
}
