package pcloud.g;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sec.allshare.ERROR;
import com.sec.allshare.local.ClientInfo;
import com.sec.allshare.local.MediaServer;

/**
 * Manager of this PC's own DLNA media server: visible (serving, answering SSDP search) or hidden,
 * its shared folders, friendly name and clients. Settings: dmsHost (address it serves on,
 * 127.0.0.1 by default), dmsPort (0 = any), dmsSsdp (where it answers SSDP search; by default the
 * multicast group when dmsHost is a LAN address, none on loopback), dmsName, dmsFolders (the account's folders until changed), dmsVisible.
 */
public class MediaServerManager
{
	private static final Logger log = LoggerFactory.getLogger(MediaServerManager.class);
	private static MediaServerManager instance;
	private final MediaServer server;
	private volatile boolean visible;

	private MediaServerManager()
	{
		String udn = Settings.get("dmsUdn", "");
		if (udn.isEmpty())
			Settings.set("dmsUdn", udn = "uuid:" + UUID.randomUUID());
		String name = Settings.get("dmsName", "");
		if (name.isEmpty())
		{
			try
			{
				name = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				name = "PC";
			}
			name += " media server";
		}
		server = new MediaServer(udn, name)
		{
			@Override
			protected boolean admit(ClientInfo c)
			{
				return !pcloud.a.c.a_2.c();
			}
		};
	}

	public static synchronized MediaServerManager instance()
	{
		if (instance == null)
			instance = new MediaServerManager();
		return instance;
	}

	/** Starts the media server: reads the shared folders and serves when it is visible. */
	public void launch()
	{
		for (String f : folders())
			server.a(new File(f));
		if (Boolean.parseBoolean(Settings.get("dmsVisible", "true")))
			show();
	}

	private synchronized void start()
	{
		if (visible)
			return;
		try
		{
			String host = Settings.get("dmsHost", "127.0.0.1");
			boolean lan = !InetAddress.getByName(host).isLoopbackAddress();
			server.start(host, Integer.parseInt(Settings.get("dmsPort", "0")), Settings.get("dmsSsdp", lan ? "239.255.255.250:1900" : ""));
			visible = true;
			log.info("Media server " + server.udn() + " serves at " + server.base());
		}
		catch (Exception e)
		{
			server.stop();
			throw new IllegalStateException("media server: " + e.getMessage(), e);
		}
	}

	private synchronized void stop()
	{
		server.stop();
		visible = false;
	}

	/** Whether the server is visible. */
	public boolean isVisible()
	{
		return visible;
	}

	/** Makes it visible. */
	public void show()
	{
		start();
		Settings.set("dmsVisible", "true");
	}

	/** Hides it. */
	public void hide()
	{
		stop();
		Settings.set("dmsVisible", "false");
	}

	/** Serves again (after a change of the network). */
	public void restart()
	{
		if (visible)
		{
			stop();
			start();
		}
	}

	/** The shared folders: at first the folders of the account signed in. */
	public synchronized ArrayList<String> folders()
	{
		String kept = Settings.get("dmsFolders", "");
		if (kept.isEmpty())
			return pcloud.a.c.a_2.j(pcloud.a.c.a_2.f());
		ArrayList<String> l = new ArrayList<String>();
		JSONArray a = new JSONArray(kept);
		for (int i = 0; i < a.length(); i++)
			l.add(a.getString(i));
		return l;
	}

	private void keep(ArrayList<String> folders)
	{
		Settings.set("dmsFolders", new JSONArray(folders).toString());
	}

	/** Shares a folder. */
	public synchronized void addFolder(String path)
	{
		ArrayList<String> l = folders();
		if (path == null || path.trim().isEmpty() || l.contains(path.trim()))
			return;
		l.add(path.trim());
		keep(l);
		server.a(new File(path.trim()));
	}

	/** Stops sharing a folder. */
	public synchronized void removeFolder(String path)
	{
		ArrayList<String> l = folders();
		if (path != null && l.remove(path.trim()))
		{
			keep(l);
			server.b(new File(path.trim()));
		}
	}

	/** Reads the shared folders again. */
	public void rescan(String path)
	{
		server.scan();
	}

	/** Stops sharing every folder. */
	public synchronized void clearFolders()
	{
		keep(new ArrayList<String>());
		server.c();
	}

	public String status()
	{
		return visible ? "STARTED" : "STOPPED";
	}

	public String scanStatus()
	{
		return server.scanning() ? "SCANNING" : "IDLE";
	}

	/** id: the UDN without "uuid:" */
	public String id()
	{
		return server.udn().substring(5);
	}

	public String udn()
	{
		return server.udn();
	}

	/** friendly name */
	public String name()
	{
		return server.name();
	}

	/** Renames the server. */
	public void rename(String name)
	{
		if (name == null || name.trim().isEmpty())
			return;
		Settings.set("dmsName", name.trim());
		server.name(name.trim());
	}

	public ArrayList<ClientInfo> clients()
	{
		return new ArrayList<ClientInfo>(server.clients());
	}

	/** The number of allowed clients. */
	public int allowedCount()
	{
		int n = 0;
		for (ClientInfo c : server.clients())
			if (c.isAllowed())
				n++;
		return n;
	}

	/** Allows a client. */
	public ERROR allow(String mac)
	{
		return server.allow(mac, true) ? ERROR.SUCCESS : ERROR.INVALID_ARGUMENT;
	}

	/** Denies a client. */
	public void deny(String mac)
	{
		server.allow(mac, false);
	}

	/** Denies every client. */
	public void denyAll()
	{
		server.allow(null, false);
	}

	/** Forgets a client. */
	public void forget(String mac)
	{
		server.forget(mac);
	}

	/** Forgets every client. */
	public void forgetAll()
	{
		server.forget(null);
	}
}
