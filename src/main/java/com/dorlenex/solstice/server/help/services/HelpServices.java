/*
 * Exposes the help system over JAX-RS under /help: topic pages, navigation pages, a banner, a JSON
 * table of contents and bundled static resources. Each endpoint hands its work to a request object
 * from the internal requests package, passing the shared TocManager instance and, for the table of
 * contents, the HelpOptions. Static resource paths are checked for ".." segments, raw and
 * URL-decoded, before being resolved against the class path, and a rejected or missing path gives
 * 404. For topic and resource paths, the text after the endpoint prefix is taken from the request
 * URI when it extends the captured path parameter.
 */
package com.dorlenex.solstice.server.help.services;

import com.dorlenex.solstice.core.util.Strings;
import com.dorlenex.solstice.server.help.internal.requests.GetNavContent;
import com.dorlenex.solstice.server.help.internal.requests.GetResourceContent;
import com.dorlenex.solstice.server.help.internal.requests.GetTocResources;
import com.dorlenex.solstice.server.help.internal.requests.GetTopicContent;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.internal.json.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * Service exposing the help content.
 */
@Path("/help")
public class HelpServices {

    /**
     * Injected by the framework; it can be null, in which case getRemainingFullPath falls back to
     * the captured path parameter.
     */
    @Context
    private HttpServletRequest request;

    private final HelpOptions options;

    public HelpServices() {
        this(null);
    }

    public HelpServices(HelpOptions options) {
        // A null argument, including from the no-argument constructor, gives default options.
        this.options = options == null ? new HelpOptions() : options;
    }

    protected final HelpOptions getOptions() {
        return options;
    }

    // ---- WEB TOPIC CONTENT -------------------------------------------/

    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response index() {
        return getResource("index.html");
    }

    @GET
    @Path("nav/{id}")
    @Produces(MediaType.TEXT_HTML)
    public Response nav(@PathParam("id") String id) {
        return new GetNavContent(TocManager.getInstance(), id).call();
    }

    @GET
    @Path("topic/{providerId}/{path:.*}")
    @Produces(MediaType.TEXT_HTML)
    public Response topic(@PathParam("providerId") String providerId, @PathParam("path") String href) {
        // The href is the request URI text after "topic/{providerId}/" whenever it begins with the
        // captured value, so anything the URI carries beyond that value is kept.
        String fullHref = getRemainingFullPath("topic/" + providerId + '/', href);
        return new GetTopicContent(TocManager.getInstance(), providerId, fullHref).call();
    }

    // ---- PRIVATE RESOURCES ----------------------------/

    @GET
    @Path("internal/banner")
    @Produces(MediaType.TEXT_HTML)
    public Response banner() {
        // Goes through getResource(URL), which returns 404 if no banner location could be
        // resolved.
        return getResource(options.getBannerLocation());
    }

    @GET
    @Path("internal/toc")
    @Produces(MediaType.APPLICATION_JSON)
    public Response tocs(@QueryParam("topic") String topic) {
        // A null or empty topic query parameter means no topic is selected.
        Optional<String> selectedTopic = Strings.isEmpty(topic)
                ? Optional.empty()
                : Optional.of(topic);
        Collection<JsonObject> objects = new GetTocResources(TocManager.getInstance(), selectedTopic, options).call();
        return Response.ok(JsonObject.toString(objects)).build();
    }

    @GET
    @Path("internal/resource/{resourcePath:.*}")
    @Produces(MediaType.WILDCARD)
    public Response resource(@PathParam("resourcePath") String resourcePath) {
        String fullResourcePath = getRemainingFullPath("internal/resource/", resourcePath);
        return getResource(fullResourcePath);
    }

    // ---- INTERNALS ------------------------------------------------------/

    private Response getResource(String resourcePath) {
        // Gives 404 both for paths rejected by the ".." check and for resources absent from the
        // class path.
        Optional<URL> url = getResourceLocation(resourcePath);
        if (!url.isPresent()) {
            return Response.status(Status.NOT_FOUND).build();
        }
        return getResource(url.get());
    }

    /**
     * Returns the location (as URL) of the internal resource for the given path.
     *
     * @param resourcePath the resource path
     * @return the location of the resource
     */
    protected Optional<URL> getResourceLocation(String resourcePath) {
        // Paths are checked before any class path lookup, so one with a ".." segment never reaches
        // the class loader.
        if (resourcePath == null || !isContainedPath(resourcePath)) {
            return Optional.empty();
        }
        String localPath = "com/dorlenex/solstice/server/help/internal/resources/" + resourcePath;
        URL url = HelpServices.class.getClassLoader().getResource(localPath);
        return Optional.ofNullable(url);
    }

    /**
     * Gets the given resource.
     *
     * @param url the resource location
     * @return the response
     */
    protected Response getResource(URL url) {
        if (url == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        return new GetResourceContent(url).call();
    }

    /**
     * The path is checked both raw and URL-decoded, so "a/%2e%2e/b", which decodes to "a/../b", is
     * rejected too; if decoding fails, decoded stays equal to the raw path.
     */
    private static boolean isContainedPath(String path) {
        String decoded = path;
        try {
            decoded = URLDecoder.decode(path, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // keep the raw path
        }
        return !hasParentSegment(path) && !hasParentSegment(decoded);
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both forward slashes and backslashes, and trims each segment, so a segment
        // such as " .. " also counts as a parent reference.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    private String getRemainingFullPath(String beforePath, String capturedPath) {
        // returns the part of the request URI following beforePath, falling back to the captured path

        if (request == null) {
            // maybe not injected in sub-classes
            return capturedPath;
        }

        String uri = request.getRequestURI();
        // Only the first occurrence of beforePath in the URI is used.
        int beforePathIndex = uri.indexOf(beforePath);
        if (beforePathIndex < 0) {
            String message = "Internal error, '" + beforePath + "' is not part of: " + uri;
            LoggerFactory.getLogger(HelpServices.class).error(message);
            return capturedPath;
        }
        // For URI "/ctx/help/topic/p/a/b.html" and beforePath "topic/p/", the index lands just
        // after that prefix and fullPath is "a/b.html".
        int capturedPathIndex = beforePathIndex + beforePath.length();
        String fullPath = uri.substring(capturedPathIndex);
        if (!fullPath.startsWith(capturedPath)) {
            String message = "Internal error, '" + fullPath + "' doesn't start with '" + capturedPath + "' in: " + uri;
            LoggerFactory.getLogger(HelpServices.class).error(message);
            return capturedPath;
        }
        return fullPath;
    }

    public static class HelpOptions {

        private URL bannerLocation;
        private boolean hideUniqueTocNode;
        private boolean showTopicIcons;

        public URL getBannerLocation() {
            // The default banner is resolved on first use; if that resource is missing, the field
            // stays null and the lookup is tried again on the next call.
            if (bannerLocation == null) {
                String bannerPath = "com/dorlenex/solstice/server/help/internal/resources/banner.html";
                bannerLocation = HelpServices.class.getClassLoader().getResource(bannerPath);
            }
            return bannerLocation;
        }

        public void setBannerLocation(URL bannerLocation) {
            this.bannerLocation = bannerLocation;
        }

        public boolean isHideUniqueTocNode() {
            return hideUniqueTocNode;
        }

        public void setHideUniqueTocNode(boolean hideUniqueTocNode) {
            this.hideUniqueTocNode = hideUniqueTocNode;
        }

        public boolean isShowTopicIcons() {
            return showTopicIcons;
        }

        public void setShowTopicIcons(boolean showTopicIcons) {
            this.showTopicIcons = showTopicIcons;
        }

    }

}
