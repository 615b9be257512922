package standin;

import java.io.File;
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
 * /storage/{provider}/{user}/files[/{id}]?token= is the storage gateway over a folder of files per
 * provider and user (system property standin.storage).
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
		server.createContext("/storage/", Cloud::storage);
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
				if (h.getKey() != null && !h.getKey().matches("(?i)Transfer-Encoding|Connection" + (ex.getRequestMethod().equals("HEAD") ? "" : "|Content-Length")))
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

	// ---- storage gateway

	public static volatile File storage = new File(System.getProperty("standin.storage", System.getProperty("java.io.tmpdir") + "/standin-storage"));

	/**
	 * GET .../files lists the folder {"files":[{id,name,size}]}; GET or HEAD .../files/{id} sends
	 * the file with its byte ranges; PUT .../files/{id}?offset=n writes the body from byte n (0 or the
	 * size it has). A missing token is refused (401).
	 */
	static void storage(HttpExchange ex) throws IOException
	{
		String[] p = ex.getRequestURI().getPath().substring("/storage/".length()).split("/", 4);
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if (p.length < 3 || !p[2].equals("files") || q.getOrDefault("token", "").isEmpty())
		{
			reply(ex, p.length < 3 ? 404 : 401, "{}");
			return;
		}
		File dir = new File(new File(storage, p[0]), p[1]);
		if (p.length < 4)
		{
			StringBuilder b = new StringBuilder();
			File[] files = dir.listFiles(File::isFile);
			for (int i = 0; files != null && i < files.length; i++)
			{
				String name = files[i].getName().replace("\\", "\\\\").replace("\"", "\\\"");
				b.append(i > 0 ? "," : "").append("{\"id\":\"").append(name).append("\",\"name\":\"").append(name).append("\",\"size\":")
						.append(files[i].length()).append('}');
			}
			reply(ex, 200, "{\"files\":[" + b + "]}");
			return;
		}
		File file = new File(dir, p[3]);
		if (p[3].contains("/") || p[3].startsWith("."))
			reply(ex, 404, "{}");
		else if (ex.getRequestMethod().equals("PUT"))
		{
			long offset = Long.parseLong(q.getOrDefault("offset", "0"));
			if (offset != 0 && offset != file.length())
			{
				reply(ex, 409, "{\"size\":" + file.length() + "}");
				return;
			}
			dir.mkdirs();
			try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw"))
			{
				out.setLength(offset);
				out.seek(offset);
				byte[] buf = new byte[65536];
				InputStream in = ex.getRequestBody();
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
			}
			reply(ex, 200, "{\"size\":" + file.length() + "}");
		}
		else if (!file.isFile())
			reply(ex, 404, "{}");
		else
		{
			long length = file.length(), start = 0, end = length - 1;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null && range.matches("bytes=\\d*-\\d*"))
			{
				String[] se = range.substring(6).split("-", -1);
				start = se[0].isEmpty() ? Math.max(0, length - Long.parseLong(se[1])) : Long.parseLong(se[0]);
				end = se[0].isEmpty() || se[1].isEmpty() ? end : Math.min(end, Long.parseLong(se[1]));
				if (start > end)
				{
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					reply(ex, 416, "");
					return;
				}
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
			ex.getResponseHeaders().set("Content-Type", mime == null ? "application/octet-stream" : mime);
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			boolean head = ex.getRequestMethod().equals("HEAD");
			if (head)
				ex.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
			ex.sendResponseHeaders(range != null && ex.getResponseHeaders().containsKey("Content-Range") ? 206 : 200, head ? -1 : end - start + 1);
			if (!head)
				try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody())
				{
					in.seek(start);
					byte[] buf = new byte[65536];
					for (long left = end - start + 1; left > 0;)
					{
						int n = in.read(buf, 0, (int) Math.min(buf.length, left));
						out.write(buf, 0, n);
						left -= n;
					}
				}
			ex.close();
		}
	}
}
