package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the desktop agent (the player and tray program of the PC): an HTTP server on loopback
 * that takes POST /MEDIA_PLAY (body: the play-list file, which it reads), /FILE_PLAY (a file path)
 * and /COPY_LINK (a text), answers {"result":"OK"} or {"result":"ERROR"}, and records each request
 * (GET /requests lists them). Run: Agent [port]; the program learns the port from /device/setAgentPort.
 */
public class Agent
{
	/** Each request: command, argument, and for MEDIA_PLAY the play list read. */
	public static final List<String[]> requests = new CopyOnWriteArrayList<String[]>();

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		server.createContext("/", Agent::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("agent stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	static String quote(String s)
	{
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
	}

	static void handle(HttpExchange ex) throws IOException
	{
		String command = ex.getRequestURI().getPath().substring(1), body;
		if (ex.getRequestMethod().equals("GET") && command.equals("requests"))
		{
			StringBuilder b = new StringBuilder();
			for (String[] r : requests)
				b.append(b.length() > 0 ? "," : "").append("{\"command\":").append(quote(r[0])).append(",\"arg\":").append(quote(r[1]))
						.append(",\"playList\":").append(quote(r[2])).append('}');
			body = "[" + b + "]";
		}
		else
		{
			String arg = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), list = "";
			boolean ok;
			if (command.equals("MEDIA_PLAY") || command.equals("FILE_PLAY"))
			{
				File file = new File(arg);
				ok = file.isFile();
				if (ok && command.equals("MEDIA_PLAY"))
				{
					list = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					ok = !list.trim().isEmpty();
				}
			}
			else
				ok = command.equals("COPY_LINK");
			requests.add(new String[] { command, arg, list });
			body = "{\"result\":\"" + (ok ? "OK" : "ERROR") + "\"}";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
