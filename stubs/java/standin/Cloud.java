package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the cloud servers the program signs in to: one HTTP server on loopback, port 8080
 * (the relay port the program uses) unless given as the first argument. It serves
 * /presence/peers (the presence and peer directory: POST registers a form, GET /{peerId} or
 * ?field=value looks up, DELETE /{peerId} unregisters) and /relay/{peerId}/... (forwards the request
 * to the address the peer registered). Relay bandwidth in bytes/s: system property standin.relayBps.
 * Also the version server (/version: the version file naming the latest version, system property
 * standin.latest, and /version/installer/{name}: the file standin.installer), the codec server
 * (/codec: the file standin.codec) and the remote wake-up registration (/wakeup/registrations: POST
 * peerId and mac gives a RegistrationID, DELETE /{id} removes it).
 */
public class Cloud
{
	static final Map<String, Map<String, String>> peers = new ConcurrentHashMap<String, Map<String, String>>();
	public static volatile long relayBps = Long.getLong("standin.relayBps", 0);

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/presence/peers", Cloud::presence);
		server.createContext("/relay/", Cloud::relay);
		server.createContext("/version", Cloud::version);
		server.createContext("/codec", Cloud::codec);
		server.createContext("/wakeup/registrations", Cloud::wakeup);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("cloud stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "8080"));
	}

	static String json(Map<String, String> m)
	{
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet())
			b.append(b.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"")
					.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return b.append('}').toString();
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static Map<String, String> form(String text)
	{
		Map<String, String> m = new TreeMap<String, String>();
		if (text != null)
			for (String kv : text.split("&"))
				if (kv.indexOf('=') > 0)
					m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return m;
	}

	static void presence(HttpExchange ex) throws IOException
	{
		String id = ex.getRequestURI().getPath().substring("/presence/peers".length()).replaceFirst("^/", "");
		String method = ex.getRequestMethod();
		if (method.equals("POST"))
		{
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!p.containsKey("peerId"))
				reply(ex, 400, "{\"result\":\"FAIL\"}");
			else
			{
				peers.put(p.get("peerId"), p);
				reply(ex, 200, "{\"result\":\"OK\"}");
			}
		}
		else if (method.equals("DELETE"))
			reply(ex, peers.remove(id) == null ? 404 : 200, "{}");
		else if (!id.isEmpty())
			reply(ex, peers.containsKey(id) ? 200 : 404, peers.containsKey(id) ? json(peers.get(id)) : "{}");
		else
		{
			Map<String, String> filter = form(ex.getRequestURI().getRawQuery());
			StringBuilder b = new StringBuilder();
			for (Map<String, String> p : peers.values())
				if (p.entrySet().containsAll(filter.entrySet()))
					b.append(b.length() > 0 ? "," : "").append(json(p));
			reply(ex, 200, "{\"peers\":[" + b + "]}");
		}
	}

	static void relay(HttpExchange ex) throws IOException
	{
		String rest = ex.getRequestURI().getRawPath().substring("/relay/".length());
		int slash = rest.indexOf('/');
		Map<String, String> peer = peers.get(URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), StandardCharsets.UTF_8));
		if (peer == null || slash < 0)
		{
			reply(ex, 502, "{\"result\":\"peer not reachable\"}");
			return;
		}
		String query = ex.getRequestURI().getRawQuery();
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL("http://" + peer.get("address") + rest.substring(slash)
					+ (query == null ? "" : "?" + query)).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			c.setInstanceFollowRedirects(false);
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				if (!h.getKey().equalsIgnoreCase("Expect"))
					for (String v : h.getValue())
						c.addRequestProperty(h.getKey(), v);
			String len = ex.getRequestHeaders().getFirst("Content-Length");
			if (len != null && Long.parseLong(len) > 0 || ex.getRequestHeaders().containsKey("Transfer-Encoding"))
			{
				c.setDoOutput(true);
				if (len != null)
					c.setFixedLengthStreamingMode(Long.parseLong(len));
				else
					c.setChunkedStreamingMode(0);
				try (OutputStream out = c.getOutputStream())
				{
					copy(ex.getRequestBody(), out);
				}
			}
			int status = c.getResponseCode();
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
				if (h.getKey() != null && !h.getKey().matches("(?i)Transfer-Encoding|Content-Length|Connection"))
					ex.getResponseHeaders().put(h.getKey(), h.getValue());
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			long length = c.getContentLengthLong();
			boolean none = in == null || length == 0 || ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(status, none ? -1 : Math.max(length, 0));
			if (!none)
				copy(in, ex.getResponseBody());
			ex.close();
		}
		catch (IOException e)
		{
			if (c != null)
				c.disconnect();
			try
			{
				reply(ex, 502, "{\"result\":\"peer not reachable\"}");
			}
			catch (Exception ignored)
			{
				ex.close();
			}
		}
	}

	/** Copies at the relay's bandwidth. */
	static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[16384];
		long start = System.currentTimeMillis(), sent = 0;
		for (int n; (n = in.read(buf)) != -1; sent += n)
		{
			out.write(buf, 0, n);
			long wait = relayBps > 0 ? (sent + n) * 1000 / relayBps - (System.currentTimeMillis() - start) : 0;
			if (wait > 0)
				try
				{
					Thread.sleep(wait);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
		}
	}

	public static volatile String latest = System.getProperty("standin.latest", "1.7.00");
	public static volatile String installer = System.getProperty("standin.installer", ""), codec = System.getProperty("standin.codec", "");
	public static final Map<String, Map<String, String>> wakeups = new ConcurrentHashMap<String, Map<String, String>>();

	static void file(HttpExchange ex, String path) throws IOException
	{
		java.io.File f = new java.io.File(path);
		if (!f.isFile())
		{
			reply(ex, 404, "{}");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, f.length());
		java.nio.file.Files.copy(f.toPath(), ex.getResponseBody());
		ex.close();
	}

	static void version(HttpExchange ex) throws IOException
	{
		if (ex.getRequestURI().getPath().startsWith("/version/installer/"))
		{
			file(ex, installer);
			return;
		}
		String name = new java.io.File(installer).getName(), host = ex.getRequestHeaders().getFirst("Host");
		byte[] b = ("<version><latest>" + latest + "</latest><installer>http://" + host + "/version/installer/" + name
				+ "</installer></version>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static void codec(HttpExchange ex) throws IOException
	{
		file(ex, codec);
	}

	static void wakeup(HttpExchange ex) throws IOException
	{
		String id = ex.getRequestURI().getPath().substring("/wakeup/registrations".length()).replaceFirst("^/", "");
		if (ex.getRequestMethod().equals("POST"))
		{
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (p.getOrDefault("peerId", "").isEmpty() || p.getOrDefault("mac", "").isEmpty())
				reply(ex, 400, "{\"error\":4001}");
			else
			{
				id = java.util.UUID.randomUUID().toString();
				wakeups.put(id, p);
				reply(ex, 200, "{\"RegistrationID\":\"" + id + "\"}");
			}
		}
		else if (ex.getRequestMethod().equals("DELETE"))
		{
			boolean had = wakeups.remove(id) != null;
			reply(ex, had ? 200 : 404, had ? "{}" : "{\"error\":4004}");
		}
		else
			reply(ex, 405, "{\"error\":4000}");
	}
}
