package pcloud;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

/** Test helper: starts the program in this JVM on a free port and a fresh data folder, and calls it over HTTP. */
public class Http
{
	public static int port;
	public static File data;

	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * A fresh folder for test files that the program must not take for system files: under target,
	 * or under the user's home when the project lies in a system folder (/tmp, /var, ...).
	 */
	public static File work(String name)
	{
		File dir = new File("target", name).getAbsoluteFile();
		if (dir.getPath().matches("/(opt|tmp|var|etc|private|usr)/.*"))
			dir = new File(System.getProperty("user.home"), ".pcloud-test/" + name);
		org.apache.commons.io.FileUtils.deleteQuietly(dir);
		dir.mkdirs();
		return dir;
	}

	/** Starts Program.main once per test JVM, its SSDP search on a loopback port unless the test named one. */
	public static synchronized void startProgram() throws Exception
	{
		if (port != 0)
			return;
		data = Files.createTempDirectory("pcloud").toFile();
		port = freePort();
		System.setProperty("pcloud.data", data.getPath());
		System.setProperty("pcloud.port", String.valueOf(port));
		if (System.getProperty("pcloud.ssdp") == null)
			System.setProperty("pcloud.ssdp", "127.0.0.1:" + freePort());
		pcloud.server.Program.main(new String[0]);
		waitForPort(port);
	}

	/** Starts the program in a child process on the data folder and port, with more "-Dkey=value"; its output goes beside the folder. */
	public static Process startChild(File data, int port, String... properties) throws Exception
	{
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dpcloud.data=" + data, "-Dpcloud.port=" + port, "-Dpcloud.ssdp=127.0.0.1:" + freePort()));
		cmd.addAll(java.util.Arrays.asList(properties));
		cmd.add("pcloud.server.Program");
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(data.getParentFile(), data.getName() + ".out")).start();
	}

	/** Starts the cloud stand-in on its port 8080, waiting while another test JVM still holds the port. */
	public static com.sun.net.httpserver.HttpServer startCloud() throws Exception
	{
		for (int i = 0;; i++)
			try
			{
				return standin.Cloud.start(8080);
			}
			catch (java.net.BindException e)
			{
				if (i > 120)
					throw e;
				Thread.sleep(1000);
			}
	}

	public static void waitForPort(int p) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			try (Socket s = new Socket("127.0.0.1", p))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("port " + p + " does not answer");
	}

	public static class Res
	{
		public int status;
		public String body;
		public Map<String, java.util.List<String>> headers;

		public JSONObject json()
		{
			return new JSONObject(body);
		}
	}

	public static Res call(String method, String path, String body) throws Exception
	{
		return call(method, "http://127.0.0.1:" + port + path, body, null);
	}

	public static Res call(String method, String url, String body, Map<String, String> headers) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
		if (body != null)
		{
			c.setDoOutput(true);
			if (c.getRequestProperty("Content-Type") == null)
				c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Res r = new Res();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return r;
	}
}
