/*
 * Builds an HTML navigation page for one table-of-contents topic looked up by its id, or returns
 * 404 when no topic has that id. The page is streamed lazily: a fixed head file from the class
 * path, then a breadcrumb, the topic label as a heading, and a list of links to each child topic,
 * then closing tags. The TocManager is cast to TocManagerImpl for the id lookup, and TopicPaths
 * supplies the breadcrumb and link paths.
 */
package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.core.util.Escapers;
import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.Topic;
import com.dorlenex.solstice.server.help.services.HelpServices;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.Callable;

public class GetNavContent implements Callable<Response> {

    private final TocManager manager;
    private final String identifier;

    public GetNavContent(TocManager manager, String topicIdentifier) {
        this.manager = manager;
        this.identifier = topicIdentifier;
    }

    @Override
    public Response call() {
        // The id lookup exists only on TocManagerImpl, so the manager given to the constructor
        // must be that type or this cast throws ClassCastException.
        Optional<Topic> topic = ((TocManagerImpl) manager).getTopicById(identifier);
        if (topic.isPresent()) {
            return call(topic.get());
        }
        return Response.status(Status.NOT_FOUND).build();
    }

    private Response call(Topic topic) {
        // Nothing below runs until the framework writes the response body, so a failure inside
        // write happens after the 200 status and HTML type are already chosen.
        StreamingOutput output = new StreamingOutput() {

            @Override
            public void write(OutputStream os) throws IOException {
                // send head
                String localPath = "com/dorlenex/solstice/server/help/internal/resources/nav-head.html";
                // The head is read through the class loader of HelpServices, and its bytes are
                // copied unchanged ahead of any text written through the writer.
                InputStream input = HelpServices.class.getClassLoader().getResourceAsStream(localPath);
                if (input == null) {
                    throw new IOException("Resource not found: " + localPath);
                }
                try {
                    Utils.transferTo(input, os);
                } finally {
                    input.close();
                }

                // send breadcrumb
                OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                // From here on, text goes through a UTF-8 writer that buffers on top of the same
                // stream, so none of it reaches os until the flush at the end.
                writer.write(TopicPaths.getBreadcrumb(manager, topic));

                // send title
                writer.write("<h1>");
                // Labels are HTML-escaped so topic text cannot break the markup.
                writer.write(Escapers.HTML.apply(topic.getLabel()));
                writer.write("</h1>\n");

                // send child topics
                writer.write("<ul>\n");
                for (Topic child : topic.getChildren()) {
                    writer.write("<li>");
                    // Links start with ../ to climb out of the nav/ level before appending the
                    // child's container path.
                    writer.write("<a href='../");
                    writer.write(TopicPaths.getContainerPath(manager, child));
                    writer.write("'>");
                    writer.write(Escapers.HTML.apply(child.getLabel()));
                    writer.write("</a></li>\n");
                }
                writer.write("</ul>\n");

                // send end
                writer.write("</body>\n");
                writer.write("</html>\n");
                // The writer is flushed but not closed, so its buffered text is sent while the
                // output stream stays open for the framework.
                writer.flush();
            }
        };
        return Response.ok(output).type(MediaType.TEXT_HTML).build();
    }


}
