/*
 * Drives the help server end to end: one shared server is started before all tests, then most
 * tests request pages over HTTP and check bodies, content types and status codes, while a few call
 * HelpServices or GetTocResources directly with custom HelpOptions. Topic ids, labels and markup
 * are compared as exact text, so these tests are tied to the test docs, plugin.xml files and page
 * templates as they stand.
 */
package com.dorlenex.solstice.server.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;
import com.dorlenex.solstice.server.help.internal.requests.GetTocResources;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.Topic;
import com.dorlenex.solstice.server.help.services.HelpServices;
import com.dorlenex.solstice.server.help.services.HelpServices.HelpOptions;
import com.dorlenex.solstice.server.internal.json.JsonObject;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the help server, each requested over HTTP from the server as the program starts it.
 */
class HelpServerTest {

	/**
	 * Runs first so the server, with its OSGi framework and the test bundle, exists before
	 * manager() or topic() first reach TocManager.getInstance().
	 */
	@BeforeAll
	static void startServer() throws Exception {
		TestServer.server();
	}

	/**
	 * The cast reaches getId and getTopicById; it fails with ClassCastException if the singleton
	 * is some other TocManager.
	 */
	private static TocManagerImpl manager() {
		return (TocManagerImpl) TocManager.getInstance();
	}

	/**
	 * orElseThrow makes an unknown path fail the test at once with NoSuchElementException.
	 */
	private static Topic topic(String fullPath) {
		return TocManager.getInstance().getTopicByPath(fullPath).orElseThrow();
	}

	/**
	 * An absent header gives an empty string, so assertEquals reports a mismatch; exact equality
	 * also means the server sends no charset parameter.
	 */
	private static String type(HttpResponse<String> response) {
		return response.headers().firstValue("Content-Type").orElse("");
	}

	@Test
	void indexPageHasTheBannerTreeAndContentFrames() throws Exception {
		// An empty path requests /help/ itself.
		String index = TestServer.request("").body();
		assertTrue(index.contains("<frame name=\"BannerFrame\" src=\"internal/banner\""));
		// The expected snippets contain JavaScript string concatenation, so they match script
		// source that writes the frames rather than finished frame markup.
		assertTrue(index.contains("<frame name=\"TocFrame\" src=\"internal/resource/toc.html' + query + '\">"));
		assertTrue(index.contains("<frame name=\"ContentFrame\" src=\"' + (topic ? \"topic/\" + encodeURI(topic)"));
	}

	@Test
	void bannerIsTheDefaultOneUnlessTheOptionsReplaceIt() throws Exception {
		assertTrue(TestServer.request("internal/banner").body().contains("Solstice Help"));

		HelpOptions options = new HelpOptions();
		options.setBannerLocation(getClass().getResource("/test.docs/a.html"));
		ByteArrayOutputStream banner = new ByteArrayOutputStream();
		((StreamingOutput) new HelpServices(options).banner().getEntity()).write(banner);
		assertTrue(banner.toString(StandardCharsets.UTF_8).contains("Alpha page"));
	}

	@Test
	void tocTreeSortsTheTocsAndSelectsTheTopic() throws Exception {
		HttpResponse<String> response = TestServer.request("internal/toc?topic=test.docs/sub/b.html");
		String json = response.body();
		assertEquals("application/json", type(response));
		// With icons off each label gets an &nbsp; prefix and "icon":false, and nav links are
		// relative to internal/toc, hence ../../nav/7.
		assertTrue(json.startsWith("[{\"id\":\"7\",\"text\":\"&nbsp;A user guide\",\"icon\":false,\"a_attr\":{\"href\":\"../../nav/7\"},"));
		assertTrue(json.contains("{\"id\":\"3\",\"text\":\"&nbsp;Alpha child\",\"icon\":false,"
				+ "\"a_attr\":{\"href\":\"../../topic/test.docs/sub/b.html\"},\"state\":{\"selected\":true}}"));
		// indexOf equals lastIndexOf only if "selected" occurs once, and the assertion above
		// proves it occurs, so only one node is selected.
		assertEquals(json.indexOf("selected"), json.lastIndexOf("selected"));
		assertTrue(json.contains("\"text\":\"&nbsp;Folder &lt;1&gt;\""));
		assertTrue(!json.contains("Extra"));
	}

	@Test
	void tocOptionsShowIconsAndHideAUniqueToc() throws Exception {
		HelpOptions options = new HelpOptions();
		options.setShowTopicIcons(true);
		options.setHideUniqueTocNode(true);
		// Called directly; with icons on, labels lose the &nbsp; prefix and icon holds a path
		// under ../resource/eclipse.
		String json = (String) new HelpServices(options).tocs(null).getEntity();
		// two tocs: both stay
		assertTrue(json.contains("\"text\":\"Test docs\",\"icon\":\"../resource/eclipse/toc_closed.svg\""));
		assertTrue(json.contains("\"text\":\"Alpha\",\"icon\":\"../resource/eclipse/container_topic.svg\""));
		assertTrue(json.contains("\"text\":\"Folder &lt;1&gt;\",\"icon\":\"../resource/eclipse/container_obj.svg\""));
		assertTrue(json.contains("\"text\":\"Latin\",\"icon\":\"../resource/eclipse/topic.svg\""));

		Topic guide = topic("user_guide/eclipse/intro.html").getParent().orElseThrow();
		// Overriding getTocs makes GetTocResources see a single toc, so with hideUniqueTocNode set
		// the expected first entry is the guide's child Intro, with a null id, and not the guide.
		TocManagerImpl oneToc = new TocManagerImpl() {
			@Override
			public Collection<Topic> getTocs() {
				return List.of(guide);
			}
		};
		String children = JsonObject.toString(new GetTocResources(oneToc, Optional.empty(), options).call());
		assertTrue(children.startsWith("[{\"id\":null,\"text\":\"Intro\",\"icon\":\"../resource/eclipse/topic.svg\""));
	}

	@Test
	void navPageListsTheChildrenAndAnUnknownIdIsNotFound() throws Exception {
		// The folder id is looked up, not hard-coded; the breadcrumb then expects nav/1 for the
		// Test docs root.
		String folderId = manager().getId(topic("test.docs/latin.html").getParent().orElseThrow());
		HttpResponse<String> response = TestServer.request("nav/" + folderId);
		assertEquals("text/html", type(response));
		assertTrue(response.body().contains("<body>\n<div style='margin-top: 10px;'><a href='../nav/1' class='help-breadcrumb'>Test docs</a></div>\n"
				+ "<h1>Folder &lt;1&gt;</h1>\n<ul>\n<li><a href='../topic/test.docs/latin.html'>Latin</a></li>\n"));
		// An id with no topic behind it answers 404.
		assertEquals(404, TestServer.request("nav/999").statusCode());
	}

	@Test
	void topicPageGetsStyleCharsetScriptAndBreadcrumb() throws Exception {
		HttpResponse<String> response = TestServer.request("topic/test.docs/sub/b.html");
		assertEquals("text/html", type(response));
		assertTrue(response.body().startsWith("<html>\n<head>\n<style>BODY { margin-left: 10px;"));
		// Outside the frameset the script redirects to the index with the topic path encoded (/ as
		// %2F); inside, it syncs the tree to id 3, the id
		// modelGivesTopicsWithIdsInParseOrderAndPaths asserts for this page; ../../../ climbs from
		// topic/test.docs/sub back to /help/.
		assertTrue(response.body().contains("<title>B</title>\n\n<meta charset=\"utf-8\">\n\n<script type=\"text/javascript\">\n"
				+ "if(self == top) { window.location.replace( \"../../../?topic=test.docs%2Fsub%2Fb.html\"); }"
				+ " else { parent.TocFrame.syncTopic('3'); } \n</script>\n</head>"));
		assertTrue(response.body().contains("<body class=\"x\"><div style='margin-top: 10px;'>"
				+ "<a href='../../../nav/1' class='help-breadcrumb'>Test docs</a> &gt; "
				+ "<a href='../../../topic/test.docs/a.html' class='help-breadcrumb'>Alpha</a></div>\n\nChild page"));
	}

	@Test
	void topicPagesAreReencodedInUtf8() throws Exception {
		String latin = TestServer.request("topic/test.docs/latin.html").body();
		// The Content-Type carries no charset, so BodyHandlers.ofString decodes as UTF-8, and café
		// only comes out intact if the server sent UTF-8 bytes.
		assertTrue(latin.contains("<meta charset=\"utf-8\"><title>L</title>"));
		assertTrue(latin.contains("café"));

		String noHead = TestServer.request("topic/test.docs/nohead.html").body();
		// A page without a head gets html and head elements generated around the inserted meta
		// charset and script.
		assertTrue(noHead.startsWith("<html>\n<head>\n\n<meta charset=\"utf-8\">\n\n<script type=\"text/javascript\">"));
		assertTrue(noHead.contains("</script>\n</head>\n<body><div style='margin-top: 10px;'>"));
	}

	@Test
	void otherFilesOfAProviderAreServedAsTheyAre() throws Exception {
		HttpResponse<String> css = TestServer.request("topic/test.docs/style.css");
		assertEquals("text/css", type(css));
		// Exact body equality shows nothing is injected into files other than topic pages.
		assertEquals("P { color: red; }\n", css.body());
	}

	@Test
	void unknownProviderOrFileGivesTheNotFoundPage() throws Exception {
		HttpResponse<String> missingFile = TestServer.request("topic/test.docs/sub/missing.css");
		assertEquals("text/html", type(missingFile));
		assertTrue(missingFile.body().contains("Topic not found"));
		// The home link climbs by path depth: three levels for topic/test.docs/sub, two for
		// topic/no.such.provider.
		assertTrue(missingFile.body().contains("<a href=\"../../../\" target=\"_top\">"));
		assertTrue(TestServer.request("topic/no.such.provider/a.html").body().contains("<a href=\"../../\" target=\"_top\">"));
	}

	@Test
	void internalResourcesAreServedButNotOutsideTheirFolder() throws Exception {
		HttpResponse<String> script = TestServer.request("internal/resource/toc.js");
		assertEquals("text/javascript", type(script));
		assertTrue(script.body().contains("function syncTopic(id)"));
		assertEquals("image/svg+xml", type(TestServer.request("internal/resource/eclipse/topic.svg")));
		// HelpServer lets %-encoded ".." segments through to HelpServices, so both the upper-case
		// single form and the lower-case double form must come back 404 like a missing file.
		assertEquals(404, TestServer.request("internal/resource/%2E%2E/index.html").statusCode());
		assertEquals(404, TestServer.request("internal/resource/eclipse/%2e%2e/%2e%2e/index.html").statusCode());
		assertEquals(404, TestServer.request("internal/resource/missing.html").statusCode());
	}

	@Test
	void tocProviderExtensionKeepsTheFirstProviderAndSkipsFailingOnes() {
		TocManager manager = TocManager.getInstance();
		// Exactly two tocs, in this order; the providers named missing and bad/id are absent
		// because their creation fails.
		assertEquals(List.of("Test docs", "A user guide"), manager.getTocs().stream().map(Topic::getLabel).collect(Collectors.toList()));
		assertEquals("test.docs", manager.getTocProvider("test.docs").orElseThrow().getIdentifier());
		assertTrue(manager.getTocProvider("missing").isEmpty());
		assertTrue(manager.getTocProvider("bad/id").isEmpty());
	}

	@Test
	void eclipseTocResolvesItsFilesBesideThePluginXml() throws Exception {
		// No provider named extra exists, yet the Eclipse-style toc below still serves its files.
		assertTrue(TocManager.getInstance().getTocProvider("extra").isEmpty());
		String intro = TestServer.request("topic/user_guide/eclipse/intro.html").body();
		assertTrue(intro.contains("parent.TocFrame.syncTopic('8')"));
		assertTrue(intro.contains("Eclipse intro"));
	}

	@Test
	void bundleFilesAreServedWhenNoProviderHasTheirName() throws Exception {
		// test.bundle is the symbolic name of the jar TestServer writes, and docs/hello.txt is the
		// entry it puts in it.
		HttpResponse<String> hello = TestServer.request("topic/test.bundle/docs/hello.txt");
		assertEquals("text/plain", type(hello));
		assertEquals("hello from a bundle", hello.body());
	}

	@Test
	void modelGivesTopicsWithIdsInParseOrderAndPaths() {
		TocManagerImpl manager = manager();
		Topic child = topic("test.docs/sub/b.html");
		assertEquals("Alpha child", child.getLabel());
		assertEquals("Alpha", child.getParent().orElseThrow().getLabel());
		assertEquals("3", manager.getId(child));
		// assertSame shows that lookup by id returns the very topic instance, not an equal copy.
		assertSame(child, manager.getTopicById("3").orElseThrow());
		Topic folder = manager.getTopicById("4").orElseThrow();
		assertEquals("Folder <1>", folder.getLabel());
		// A folder topic without a file of its own has a null full path.
		assertEquals(null, folder.getFullPath());
		assertEquals(List.of("Latin", "No head"), folder.getChildren().stream().map(Topic::getLabel).collect(Collectors.toList()));
		assertEquals("7", manager.getId(topic("user_guide/eclipse/intro.html").getParent().orElseThrow()));
	}
}
