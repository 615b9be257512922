package pcloud.server;

import org.apache.wink.server.internal.servlet.RestServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded Jetty server: one context "/" with a Wink servlet for the device API, one for the
 * rest of the API and one for the contents, on the port of the settings.
 */
public class WebServer
{
	private static final Logger log = LoggerFactory.getLogger(WebServer.class);
	private static WebServer instance;
	private Server server;

	public static synchronized WebServer instance()
	{
		if (instance == null)
			instance = new WebServer();
		return instance;
	}

	private static ServletHolder servlet(Class<?> application)
	{
		ServletHolder holder = new ServletHolder(application.getName(), new RestServlet());
		holder.setInitParameter("javax.ws.rs.Application", application.getName());
		holder.setInitParameter("requestProcessorAttribute", application.getName());
		holder.setInitOrder(1);
		return holder;
	}

	/** Starts the server and returns once it listens. */
	public synchronized void start() throws Exception
	{
		server = new Server(pcloud.g.Settings.port());
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addServlet(servlet(DeviceApiApplication.class), "/api/pCloud/device/*");
		context.addServlet(servlet(ApiApplication.class), "/api/pCloud/*");
		ServletHolder contents = servlet(ContentsApplication.class);
		contents.setInitParameter("propertiesLocation", "contents-wink.properties");
		context.addServlet(contents, "/contents/*");
		server.setHandler(context);
		server.setStopAtShutdown(false);
		server.start();
		log.info("Jetty listens on " + pcloud.g.Settings.port());
	}

	/** Stops the server. */
	public synchronized void stop()
	{
		try
		{
			if (server != null)
				server.stop();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		server = null;
	}
}
