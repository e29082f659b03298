package com.dorlenex.solstice.server.help;

import com.dorlenex.solstice.server.help.internal.osgi.HelpActivator;
import com.dorlenex.solstice.server.help.services.HelpServices;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The start: an OSGi framework whose system bundle starts {@link HelpActivator}, and an HTTP
 * server that serves {@link HelpServices} under /help.
 */
public class HelpServer {

	private final Framework framework;
	private final Server server;

	private HelpServer(Framework framework, Server server) {
		this.framework = framework;
		this.server = server;
	}

	/**
	 * Starts the framework, installs and starts the given bundle jars, then serves the help on the
	 * given port (0 for a free one).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static HelpServer start(int port, String... bundleFiles) throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("solstice-help-osgi").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.systembundle.activators", List.of(new HelpActivator()));
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework((Map) config);
		framework.start();
		for (String bundleFile : bundleFiles) {
			framework.getBundleContext().installBundle(new File(bundleFile).toURI().toString()).start();
		}

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(new HelpServices()))), "/*");
		// A %-encoded ".." segment reaches HelpServices, which answers it with a 404, as it does a raw one.
		context.getServletHandler().setDecodeAmbiguousURIs(true);
		HttpConfiguration http = new HttpConfiguration();
		http.setUriCompliance(UriCompliance.DEFAULT.with("help", UriCompliance.Violation.AMBIGUOUS_PATH_SEGMENT));
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		return new HelpServer(framework, server);
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Arguments: bundle jars to install. The port is the system property help.port (8080).
	 */
	public static void main(String[] args) throws Exception {
		HelpServer helpServer = start(Integer.getInteger("help.port", 8080), args);
		System.out.println("Help served at http://localhost:" + helpServer.getPort() + "/help/");
		helpServer.server.join();
	}
}
