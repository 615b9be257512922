package pcloud.a.j;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The registry of the media servers and renderers that the UPnP control point found: SSDP search
 * (M-SEARCH to the address of the setting "ssdp", a comma list of host:port), description fetch,
 * look-up by UDN, expiry and forgetting.
 */
public class a_2
{
	private static final Logger log = LoggerFactory.getLogger(a_2.class);
	private static a_2 instance;
	private final Map<String, a.e.b> devices = new ConcurrentHashMap<String, a.e.b>();
	private final Map<String, Long> expiry = new ConcurrentHashMap<String, Long>();
	private final ArrayList<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
	private DatagramSocket socket;
	private volatile long lastAnswer;

	public static synchronized a_2 a()
	{
		if (instance == null)
		{
			instance = new a_2();
		}
		return instance;
	}

	/** Opens the search socket and the thread that takes the answers (at the first search). */
	private synchronized void start()
	{
		if (socket != null)
			return;
		try
		{
			targets.clear();
			boolean loopback = true;
			for (String t : pcloud.g.c_2.a("ssdp", "239.255.255.250:1900").split(","))
			{
				String[] hp = t.trim().split(":");
				InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(hp[0]), Integer.parseInt(hp[1]));
				loopback &= addr.getAddress().isLoopbackAddress();
				targets.add(addr);
			}
			socket = loopback ? new DatagramSocket(0, InetAddress.getLoopbackAddress()) : new DatagramSocket();
			Thread t = new Thread(this::receive, "SsdpSearch");
			t.setDaemon(true);
			t.start();
		}
		catch (Exception e)
		{
			log.error("SSDP: " + e.getMessage(), e);
		}
	}

	private void receive()
	{
		byte[] buf = new byte[4096];
		while (true)
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				String location = null, usn = "", age = "1800";
				for (String line : new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\r?\n"))
				{
					int c = line.indexOf(':');
					String h = c < 0 ? "" : line.substring(0, c).trim().toUpperCase(), v = c < 0 ? "" : line.substring(c + 1).trim();
					if (h.equals("LOCATION"))
						location = v;
					else if (h.equals("USN"))
						usn = v.replaceFirst("::.*", "");
					else if (h.equals("CACHE-CONTROL"))
						age = v.replaceFirst(".*max-age\\s*=\\s*", "").replaceFirst("\\D.*", "");
				}
				if (location != null)
				{
					a.e.b d = devices.get(usn);
					if (d == null || !location.equals(d.location))
						add(location);
					expiry.put(usn, System.currentTimeMillis() + 1000L * Long.parseLong(age.isEmpty() ? "1800" : age));
				}
				lastAnswer = System.currentTimeMillis();
			}
			catch (Exception e)
			{
				if (socket.isClosed())
					return;
				log.error("SSDP answer: " + e.getMessage());
			}
		}
	}

	/** Reads a device description and keeps the media server or renderer it describes. */
	private void add(String location) throws Exception
	{
		URLConnection c = new URL(location).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		Element root;
		try (InputStream in = c.getInputStream())
		{
			root = a.e_2.x(in).getDocumentElement();
		}
		String base = a.e_2.t(root, "URLBase");
		URL url = new URL(base.isEmpty() ? location : base);
		Element dev = a.e_2.c(root, "device");
		String type = a.e_2.t(dev, "deviceType");
		a.e.b d;
		if (type.contains(":MediaServer:"))
			d = new a.a.a.c(url, dev);
		else if (type.contains(":MediaRenderer:"))
			d = a.e_2.c(dev, "sec:ProductCap") != null ? new a.a.a.a_2(url, dev) : new a.d.a_2(url, dev);
		else
			return;
		d.location = location;
		devices.put(d.d(), d);
		log.info("UPnP device " + d.e() + " (" + d.d() + ") at " + location);
	}

	/** Sends an M-SEARCH and waits until the answers have stopped coming (at most 1.5 s). */
	private void search(String st)
	{
		start();
		if (socket == null)
			return;
		long sent = System.currentTimeMillis();
		for (InetSocketAddress t : targets)
		{
			byte[] m = ("M-SEARCH * HTTP/1.1\r\nHOST: " + t.getAddress().getHostAddress() + ":" + t.getPort() + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
					+ st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
			try
			{
				socket.send(new DatagramPacket(m, m.length, t));
			}
			catch (Exception e)
			{
				log.error("M-SEARCH to " + t + ": " + e.getMessage());
			}
		}
		try
		{
			while (System.currentTimeMillis() - Math.max(sent, lastAnswer) < 300 && System.currentTimeMillis() - sent < 1500)
				Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}
	}

	private Collection<a.e_2> list(Class<?> kind)
	{
		ArrayList<a.e_2> l = new ArrayList<a.e_2>();
		for (a.e.b d : devices.values())
		{
			Long until = expiry.get(d.d());
			if (until != null && until < System.currentTimeMillis())
				j(d.d());
			else if (kind.isInstance(d))
				l.add(d);
		}
		return l;
	}

	/** Searches the media servers. */
	public void d()
	{
		search("urn:schemas-upnp-org:device:MediaServer:1");
	}

	/** Searches the renderers. */
	public void c()
	{
		search("urn:schemas-upnp-org:device:MediaRenderer:1");
	}

	/** The media servers known (a.a.a.c). */
	public Collection<a.e_2> f()
	{
		return list(a.a.a.c.class);
	}

	/** The renderers known (a.d.a_2). */
	public Collection<a.e_2> e()
	{
		return list(a.d.a_2.class);
	}

	/** The device of this UDN, or null. */
	public a.e.b c(String udn)
	{
		return udn == null ? null : devices.get(udn);
	}

	/** Forgets a device. */
	public void j(String udn)
	{
		devices.remove(udn);
		expiry.remove(udn);
	}
}
