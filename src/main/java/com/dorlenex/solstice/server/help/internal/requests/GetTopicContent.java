package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.TocProvider;
import com.dorlenex.solstice.server.help.model.Topic;
import com.dorlenex.solstice.server.help.services.HelpServices;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import org.slf4j.LoggerFactory;

public class GetTopicContent implements Callable<Response> {

    private final TocManager manager;
    private final String providerId;
    private final String href;

    public GetTopicContent(TocManager manager, String providerId, String href) {
        this.manager = manager;
        this.providerId = providerId;
        this.href = href;
    }

    @Override
    public Response call() {
        Optional<TocProvider> provider = manager.getTocProvider(providerId);
        if (!provider.isPresent()) {
            // The not-found page goes through getContent, which always builds an ok response, so
            // it is sent with status 200 rather than 404.
            return getNotFoundContent();
        }
        Optional<URL> url = provider.get().getResource(href);
        if (!url.isPresent()) {
            return getNotFoundContent();
        }
        UnaryOperator<byte[]> formatter = content -> {
            // if associated to a known topic, format the topic
            Optional<Topic> topic = manager.getTopicByPath(providerId + '/' + href);
            if (topic.isPresent()) {
                return new FormatTopicContent(manager, topic.get(), content).call();
            }
            return content;
        };
        // The content type follows the href's extension, not the resolved URL.
        return getContent(url.get(), MimeTypes.forResource(href), formatter);
    }

    private Response getNotFoundContent() {
        // get resource URL
        String localPath = "com/dorlenex/solstice/server/help/internal/resources/topic-not-found.html";
        URL url = GetTopicContent.class.getClassLoader().getResource(localPath);
        if (url == null) {
            LoggerFactory.getLogger(HelpServices.class).error("Resource not found: {}", localPath);
            // Without the bundled not-found page there is nothing to show, so the error is logged
            // and the request fails with 500.
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
        // replace text
        UnaryOperator<byte[]> formatter = content -> {
            // replace ${pathToRoot} by a relative path depending on the href path length
            int slashCount = (int) href.codePoints().filter(ch -> ch == '/').count();
            slashCount += 2;
            // A new char array holds NUL characters, so replacing each NUL yields the ../ sequence
            // repeated slashCount times.
            String pathToRoot = new String(new char[slashCount]).replace("\0", "../");
            String stringContent = new String(content, StandardCharsets.UTF_8);
            stringContent = stringContent.replace("${pathToRoot}", pathToRoot);
            return stringContent.getBytes(StandardCharsets.UTF_8);
        };
        return getContent(url, MediaType.TEXT_HTML, formatter);
    }

    private Response getContent(URL url, String type, UnaryOperator<byte[]> formatter) {
        try {
            URLConnection connection = url.openConnection();
            // The whole resource is buffered before the response is built, so the formatter can
            // rewrite it and the final length is known.
            byte[] content = formatter.apply(getTopicContent(connection));
            StreamingOutput output = new StreamingOutput() {

                @Override
                public void write(OutputStream os) throws IOException {
                    ByteArrayInputStream is = new ByteArrayInputStream(content);
                    Utils.transferTo(is, os);
                }
            };
            ResponseBuilder builder = Response.ok(output);
            builder.type(type);
            // Content-Length is the formatted length, which can differ from the resource's own
            // size after rewriting.
            builder.header(HttpHeaders.CONTENT_LENGTH, content.length);
            return builder.build();
        } catch (IOException e) {
            String message = "Provider " + providerId + " failed to read a resource: " + href;
            LoggerFactory.getLogger(HelpServices.class).error(message, e);
            // Only IOException from opening or reading the connection is caught here; the original
            // cause is logged with the provider and href.
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
    }

    private byte[] getTopicContent(URLConnection connection) throws IOException {
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The bytes are collected in memory and the input stream is closed by
            // try-with-resources.
            Utils.transferTo(is, os);
            return os.toByteArray();
        }
    }

}
