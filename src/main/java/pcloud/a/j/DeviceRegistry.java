package pcloud.a.j;

import java.io.IOException;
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
 * look-up by UDN, expiry and forgetting; and the control of the renderers: a playlist per renderer,
 * played on it item by item (the next one when a track has ended), and its commands.
 */
public class DeviceRegistry
{
	private static final Logger log = LoggerFactory.getLogger(DeviceRegistry.class);
	private static DeviceRegistry instance;
	private final Map<String, a.e.UpnpDevice> devices = new ConcurrentHashMap<String, a.e.UpnpDevice>();
	private final Map<String, Long> expiry = new ConcurrentHashMap<String, Long>();
	private final ArrayList<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
	private DatagramSocket socket;
	private volatile long lastAnswer;

	public static synchronized DeviceRegistry instance()
	{
		if (instance == null)
		{
			instance = new DeviceRegistry();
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
			for (String t : pcloud.g.Settings.get("ssdp", "239.255.255.250:1900").split(","))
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
					a.e.UpnpDevice d = devices.get(usn);
					lastAnswer = Long.MAX_VALUE;
					if (d == null || !location.equals(d.location))
						add(location);
					expiry.put(usn, System.currentTimeMillis() + 1000L * Long.parseLong(age.isEmpty() ? "1800" : age));
				}
				lastAnswer = System.currentTimeMillis();
			}
			catch (Exception e)
			{
				lastAnswer = System.currentTimeMillis();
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
			root = a.DeviceDescription.parse(in).getDocumentElement();
		}
		String base = a.DeviceDescription.childText(root, "URLBase");
		URL url = new URL(base.isEmpty() ? location : base);
		Element dev = a.DeviceDescription.child(root, "device");
		String type = a.DeviceDescription.childText(dev, "deviceType");
		a.e.UpnpDevice d;
		if (type.contains(":MediaServer:"))
			d = new a.a.a.RemoteMediaServer(url, dev);
		else if (type.contains(":MediaRenderer:"))
			d = a.DeviceDescription.child(dev, "sec:ProductCap") != null ? new a.a.a.ProductCapRenderer(url, dev) : new a.d.RemoteRenderer(url, dev);
		else
			return;
		d.location = location;
		devices.put(d.udn(), d);
		log.info("UPnP device " + d.name() + " (" + d.udn() + ") at " + location);
	}

	/** Sends an M-SEARCH and waits until the answers have stopped coming and the devices that answered are kept (at most 1.5 s). */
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

	private Collection<a.DeviceDescription> list(Class<?> kind)
	{
		ArrayList<a.DeviceDescription> l = new ArrayList<a.DeviceDescription>();
		for (a.e.UpnpDevice d : devices.values())
		{
			Long until = expiry.get(d.udn());
			if (until != null && until < System.currentTimeMillis())
				forget(d.udn());
			else if (kind.isInstance(d))
				l.add(d);
		}
		return l;
	}

	/** Searches the media servers. */
	public void searchServers()
	{
		search("urn:schemas-upnp-org:device:MediaServer:1");
	}

	/** Searches the renderers. */
	public void searchRenderers()
	{
		search("urn:schemas-upnp-org:device:MediaRenderer:1");
	}

	/** The media servers known (a.a.a.RemoteMediaServer). */
	public Collection<a.DeviceDescription> servers()
	{
		return list(a.a.a.RemoteMediaServer.class);
	}

	/** The renderers known (a.d.RemoteRenderer). */
	public Collection<a.DeviceDescription> renderers()
	{
		return list(a.d.RemoteRenderer.class);
	}

	/** The device of this UDN (searched for when it is not known), or null. */
	public a.e.UpnpDevice device(String udn)
	{
		if (udn != null && !devices.containsKey(udn))
			search(udn);
		return udn == null ? null : devices.get(udn);
	}

	/** Forgets a device. */
	public void forget(String udn)
	{
		devices.remove(udn);
		expiry.remove(udn);
	}

	// ---- renderers

	private final Map<String, pcloud.a.b.Playlist> lists = new ConcurrentHashMap<String, pcloud.a.b.Playlist>();
	/** per renderer: the transport state last seen or caused, and why it stopped (USER, END); state is also the lock that keeps commands and the watcher apart when a playlist is replaced */
	private final Map<String, String> state = new ConcurrentHashMap<String, String>(), stopped = new ConcurrentHashMap<String, String>();
	private Thread watcher;

	/** The renderer of this UDN (searched for when it is not known), or null. */
	public a.d.RemoteRenderer renderer(String udn)
	{
		a.e.UpnpDevice d = device(udn);
		return d instanceof a.d.RemoteRenderer ? (a.d.RemoteRenderer) d : null;
	}

	/** This PC's address as renderers reach it: the local address toward the first SSDP search address. */
	public static String localAddress()
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			String[] hp = pcloud.g.Settings.get("ssdp", "239.255.255.250:1900").split(",")[0].trim().split(":");
			s.connect(InetAddress.getByName(hp[0]), Integer.parseInt(hp[1]));
			if (!s.getLocalAddress().isAnyLocalAddress())
				return s.getLocalAddress().getHostAddress();
		}
		catch (Exception e)
		{
			log.error("local address: " + e.getMessage());
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** The playlist of a renderer (an empty one until one is set). */
	public pcloud.a.b.Playlist playlist(String udn)
	{
		return lists.computeIfAbsent(udn, u -> new pcloud.a.b.Playlist(new ArrayList<Object>(), pcloud.a.b.RepeatMode.a, pcloud.a.b.ShuffleMode.a, u));
	}

	public void setPlaylist(String udn, pcloud.a.b.Playlist list)
	{
		lists.put(udn, list);
	}

	/** Sets the playlist and plays its current item. */
	public void playPlaylist(String udn, pcloud.a.b.Playlist list) throws a.UpnpFault, IOException
	{
		lists.put(udn, list);
		play(udn, list, list.currentIndex());
	}

	/** Plays the item at index of the renderer's playlist. */
	public void playItem(String udn, String index) throws a.UpnpFault, IOException
	{
		play(udn, playlist(udn), Integer.parseInt(index));
	}

	private void play(String udn, pcloud.a.b.Playlist list, int index) throws a.UpnpFault, IOException
	{
		a.d.RemoteRenderer r = renderer(udn);
		synchronized (state)
		{
			list.setCurrent(index);
			a.f.c.a.AVTransport.setTransportUri(r, 0, list.itemUrl(index), list.itemMetadata(index));
			a.f.c.a.AVTransport.play(r, 0, 1);
			state.put(udn, "PLAYING");
			stopped.remove(udn);
		}
		watch();
	}

	/** Plays one URI (not of the playlist, which it replaces). */
	public void playUri(String udn, String uri, String meta) throws a.UpnpFault, IOException
	{
		lists.remove(udn);
		a.d.RemoteRenderer r = renderer(udn);
		synchronized (state)
		{
			a.f.c.a.AVTransport.setTransportUri(r, 0, uri, meta);
			a.f.c.a.AVTransport.play(r, 0, 1);
			state.put(udn, "PLAYING");
			stopped.remove(udn);
		}
		watch();
	}

	public void stop(String udn) throws a.UpnpFault, IOException
	{
		synchronized (state)
		{
			a.f.c.a.AVTransport.stop(renderer(udn), 0);
			state.put(udn, "STOPPED");
			stopped.put(udn, "USER");
		}
	}

	public void pause(String udn) throws a.UpnpFault, IOException
	{
		a.f.c.a.AVTransport.pause(renderer(udn), 0);
	}

	/** Seeks to a position in milliseconds. */
	public void seek(String udn, String position) throws a.UpnpFault, IOException
	{
		a.f.c.a.AVTransport.seek(renderer(udn), 0, a.h.a_2.upnpTime(Long.parseLong(position.trim())));
	}

	public void next(String udn) throws a.UpnpFault, IOException
	{
		pcloud.a.b.Playlist list = playlist(udn);
		play(udn, list, list.next(true));
	}

	public void previous(String udn) throws a.UpnpFault, IOException
	{
		pcloud.a.b.Playlist list = playlist(udn);
		play(udn, list, list.previous());
	}

	public void setMute(String udn, boolean mute) throws a.UpnpFault, IOException
	{
		renderer(udn).invoke("RenderingControl", "SetMute", "InstanceID", 0, "Channel", "Master", "DesiredMute", mute ? 1 : 0);
	}

	public void setVolume(String udn, int volume) throws a.UpnpFault, IOException
	{
		renderer(udn).invoke("RenderingControl", "SetVolume", "InstanceID", 0, "Channel", "Master", "DesiredVolume", volume);
	}

	/** The renderer's status, asked of it. */
	public RendererStatus status(String udn) throws a.UpnpFault, IOException
	{
		a.d.RemoteRenderer r = renderer(udn);
		Map<String, String> pos = a.f.c.a.AVTransport.positionInfo(r, 0);
		RendererStatus st = new RendererStatus();
		st.duration = seconds(pos.get("TrackDuration"));
		st.position = seconds(pos.get("RelTime"));
		st.state = a.f.c.a.AVTransport.transportInfo(r, 0).get("CurrentTransportState");
		st.volume = Integer.parseInt(r.invoke("RenderingControl", "GetVolume", "InstanceID", 0, "Channel", "Master").get("CurrentVolume").trim());
		String mute = r.invoke("RenderingControl", "GetMute", "InstanceID", 0, "Channel", "Master").get("CurrentMute");
		st.mute = "1".equals(mute) || "true".equalsIgnoreCase(mute);
		st.stoppedReason = "STOPPED".equals(st.state) ? stopped.getOrDefault(udn, "") : "";
		return st;
	}

	private static String seconds(String time)
	{
		long ms = a.h.a_2.millis(time);
		return ms < 0 ? String.valueOf(time) : String.valueOf(ms / 1000);
	}

	/** Starts the thread that follows the renderers played on, once a second. */
	private synchronized void watch()
	{
		if (watcher != null)
			return;
		watcher = new Thread(() -> {
			while (true)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				for (String udn : state.keySet())
					step(udn);
			}
		}, "RendererWatch");
		watcher.setDaemon(true);
		watcher.start();
	}

	/** When the renderer's track has ended by itself, plays the next item as repeat and shuffle say. */
	private void step(String udn)
	{
		pcloud.a.b.Playlist list = playlist(udn);
		try
		{
			synchronized (state)
			{
				a.e.UpnpDevice r = device(udn);
				if (!(r instanceof a.d.RemoteRenderer))
				{
					state.remove(udn);
					return;
				}
				String now = a.f.c.a.AVTransport.transportInfo((a.d.RemoteRenderer) r, 0).get("CurrentTransportState");
				if (!"PLAYING".equals(state.put(udn, now)) || !"STOPPED".equals(now))
					return;
				int next = list.next(false);
				if (next < 0)
					stopped.put(udn, "END");
				else
					play(udn, list, next);
			}
		}
		catch (Exception e)
		{
			log.debug("renderer " + udn + ": " + e);
		}
	}
}
