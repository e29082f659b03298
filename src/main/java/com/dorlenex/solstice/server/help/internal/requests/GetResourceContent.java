/*
 * Streams one resource from a URL as the response body, or returns 404 when the URL is null. The
 * content type is chosen from the URL text by MimeTypes, and the bytes are copied only when the
 * framework writes the body.
 */
package com.dorlenex.solstice.server.help.internal.requests;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

public class GetResourceContent implements Callable<Response> {

    private final URL resourceLocation;

    public GetResourceContent(URL resourceLocation) {
        this.resourceLocation = resourceLocation;
    }

    @Override
    public Response call() {
        if (resourceLocation == null) {
            return Response.status(Status.NOT_FOUND).build();
        }

        // The type is derived from the full URL string, so the file extension at its end decides
        // it.
        String contentType = MimeTypes.forResource(resourceLocation.toString());
        StreamingOutput output = new StreamingOutput() {

            @Override
            public void write(OutputStream os) throws IOException {
                // The stream is opened lazily and closed by try-with-resources even when the copy
                // fails.
                try (InputStream input = resourceLocation.openStream()) {
                    Utils.transferTo(input, os);
                }
            }
        };
        return Response.ok(output).type(contentType).build();
    }
}
