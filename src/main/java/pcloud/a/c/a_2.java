package pcloud.a.c;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.Settings;

/**
 * Accounts of this PC and their settings, and the state of the connection with the cloud.
 * Each account keeps its settings in <data folder>/accounts/<account>/settings.json; the account
 * signed in last is the one requests belong to ("local" before any sign-in).
 */
public class a_2
{
	private static final Logger log = LoggerFactory.getLogger(a_2.class);
	static final String LOCAL = "local";
	private static TerminateListener listener;

	// ---- accounts

	private static File accountsDir()
	{
		return new File(Settings.dataFolder, "accounts");
	}

	static synchronized JSONObject settings(String account)
	{
		File file = new File(new File(accountsDir(), account), "settings.json");
		try
		{
			if (file.isFile())
				return new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			log.error("settings of " + account + ": " + e.getMessage());
		}
		return new JSONObject();
	}

	static synchronized void saveSettings(String account, JSONObject settings)
	{
		File file = new File(new File(accountsDir(), account), "settings.json");
		try
		{
			FileUtils.writeStringToFile(file, settings.toString(2), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			log.error("settings of " + account + ": " + e.getMessage());
		}
	}

	/** The account the request belongs to: the account signed in last, or "local". */
	public static String a(HttpServletRequest request)
	{
		return Settings.get("account", LOCAL);
	}

	/** Display name of an account. */
	public static String d(String account)
	{
		if (account == null)
			return null;
		String name = settings(account).optString("name", "");
		if (name.isEmpty())
			name = LOCAL.equals(account) ? System.getProperty("user.name", LOCAL) : account;
		return name;
	}

	/** Every account known to this PC. */
	public static ArrayList<String> g()
	{
		ArrayList<String> all = new ArrayList<String>();
		String[] names = accountsDir().list();
		if (names != null)
			for (String n : names)
				if (new File(accountsDir(), n).isDirectory())
					all.add(n);
		String cur = a((HttpServletRequest) null);
		if (!all.contains(cur))
			all.add(cur);
		return all;
	}

	/** Accounts signed in now. */
	public static ArrayList<String> h()
	{
		ArrayList<String> active = new ArrayList<String>();
		if (a())
			active.add(a((HttpServletRequest) null));
		return active;
	}

	/** Accounts known but not signed in. */
	public static ArrayList<String> i()
	{
		ArrayList<String> inactive = g();
		inactive.removeAll(h());
		return inactive;
	}

	// ---- folders (library)

	private static final String[] SAVE_FOLDERS = { "video", "music", "photo", "file" };

	/** The default save folder of a kind, <data folder>/media/<kind>, made when missing. */
	private static String defaultFolder(String kind)
	{
		File dir = new File(new File(Settings.dataFolder, "media"), kind);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The folders of an account: {folders:{savefolders:{video,music,photo,file}, sharedfolders:{folder:[...]}}}. */
	public static JSONObject b(String account)
	{
		JSONObject folders = settings(account).optJSONObject("folders");
		if (folders == null)
		{
			JSONObject save = new JSONObject();
			for (String kind : SAVE_FOLDERS)
				save.put(kind, defaultFolder(kind));
			folders = new JSONObject().put("savefolders", save).put("sharedfolders", new JSONObject().put("folder", new JSONArray()));
		}
		return new JSONObject().put("folders", folders);
	}

	/** Keeps the folders of an account. */
	public static void saveFolders(JSONObject preference, String account)
	{
		saveSettings(account, settings(account).put("folders", preference.getJSONObject("folders")));
	}

	/** Drops the shared folders that are gone and puts the default in place of a save folder that is gone; true when so. */
	public static boolean g(String account)
	{
		JSONObject preference = b(account);
		JSONObject folders = preference.getJSONObject("folders");
		JSONObject save = folders.getJSONObject("savefolders");
		boolean changed = false;
		for (String kind : SAVE_FOLDERS)
			if (!new File(save.optString(kind)).isDirectory())
			{
				save.put(kind, defaultFolder(kind));
				changed = true;
			}
		JSONArray shared = folders.optJSONObject("sharedfolders") == null ? null
				: folders.getJSONObject("sharedfolders").optJSONArray("folder");
		for (int i = shared == null ? 0 : shared.length() - 1; i >= 0; i--)
			if (!new File(shared.optString(i)).isDirectory())
			{
				shared.remove(i);
				changed = true;
			}
		if (changed)
		{
			log.info("folders of " + account + " changed: " + folders);
			saveFolders(preference, account);
			pcloud.c.b_2.a(account).d();
		}
		return changed;
	}

	/** Every folder the library of an account reads: the save folders and the shared folders. */
	public static ArrayList<String> j(String account)
	{
		JSONObject folders = b(account).getJSONObject("folders");
		ArrayList<String> all = new ArrayList<String>();
		for (String kind : SAVE_FOLDERS)
			all.add(folders.getJSONObject("savefolders").optString(kind));
		JSONArray shared = folders.optJSONObject("sharedfolders") == null ? null
				: folders.getJSONObject("sharedfolders").optJSONArray("folder");
		for (int i = 0; shared != null && i < shared.length(); i++)
			all.add(shared.optString(i));
		ArrayList<String> paths = new ArrayList<String>();
		for (String folder : all)
			if (!folder.isEmpty() && !paths.contains(new File(folder).getAbsolutePath()))
				paths.add(new File(folder).getAbsolutePath());
		return paths;
	}

	/** The account signed in now ("local" before any sign-in). */
	public static String f()
	{
		return a((HttpServletRequest) null);
	}

	/** The save folder of a tab (PHOTO, VIDEO, MUSIC, FILE) for the account. */
	public static String saveFolder(String tab, String account)
	{
		return b(account).getJSONObject("folders").getJSONObject("savefolders").optString(tab.toLowerCase(), null);
	}

	/** The folder path (relative to the tab's save folder, or inside it) made ready to receive; null when outside. */
	public static File a(String tab, String path, String account)
	{
		try
		{
			File save = new File(saveFolder(tab, account)).getCanonicalFile();
			File dir = (new File(path).isAbsolute() ? new File(path) : new File(save, path)).getCanonicalFile();
			if (!dir.toPath().startsWith(save.toPath()) || !dir.isDirectory() && !dir.mkdirs())
				return null;
			return dir;
		}
		catch (Exception e)
		{
			log.error("save folder " + path + ": " + e.getMessage());
			return null;
		}
	}

	// ---- connection

	private static JSONObject connection;
	private static volatile boolean signedIn;
	private static Thread keeper;
	private static final java.util.concurrent.atomic.AtomicInteger active = new java.util.concurrent.atomic.AtomicInteger();

	private static File connectionFile()
	{
		return new File(Settings.dataFolder, "connection.json");
	}

	/** The connection information of the last sign-in, or null. */
	public static synchronized JSONObject v()
	{
		if (connection == null && connectionFile().isFile())
		{
			try
			{
				connection = new JSONObject(FileUtils.readFileToString(connectionFile(), StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				log.error("connection: " + e.getMessage());
			}
		}
		return connection;
	}

	/**
	 * Signs in with what the client hands over, keeps it for the next start and registers this PC
	 * with the presence server. Returns OK, FAIL or IO_FAIL.
	 */
	public static synchronized String a(JSONObject info, boolean natState)
	{
		String userId = info.optString("userId", "");
		if (userId.isEmpty())
			return "FAIL";
		info.put("natState", natState);
		try
		{
			FileUtils.writeStringToFile(connectionFile(), info.toString(2), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			log.error("connection: " + e.getMessage());
			return "IO_FAIL";
		}
		connection = info;
		Settings.set("account", userId);
		JSONObject s = settings(userId);
		if (!s.has("name"))
			saveSettings(userId, s.put("name", userId));
		signedIn = register();
		return signedIn ? "OK" : "FAIL";
	}

	/** Whether this PC is signed in. */
	public static boolean a()
	{
		return signedIn;
	}

	/** Starts the connection work (keeping the presence registration), with the listener that ends the program. */
	public static synchronized void start(TerminateListener terminator)
	{
		listener = terminator;
		if (keeper != null)
			return;
		keeper = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
					Thread.sleep(60 * 1000L);
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (connection != null && register())
					signedIn = true;
			}
		}, "PresenceKeeper");
		keeper.setDaemon(true);
		keeper.start();
	}

	/** Stops the connection work: this PC leaves the presence server. */
	public static synchronized void stop()
	{
		if (keeper != null)
			keeper.interrupt();
		keeper = null;
		if (signedIn)
			presence("DELETE", "/" + enc(d()), null);
		signedIn = false;
	}

	private static String get(String key)
	{
		JSONObject c = signedIn ? connection : null;
		return c == null || c.isNull(key) ? null : c.optString(key, null);
	}

	/** This PC's peer id; null when signed out. */
	public static String d()
	{
		return get("peerId");
	}

	/** The signed-in user. */
	public static String e()
	{
		return get("userId");
	}

	/** VersionServer */
	public static String k()
	{
		return get("VersionServer");
	}

	/** CodecServer */
	public static String l()
	{
		return get("CodecServer");
	}

	/** CodecIniUrl */
	public static String m()
	{
		return get("CodecIniUrl");
	}

	/** StorageGateway */
	public static String n()
	{
		return get("StorageGateway");
	}

	/** UserPortal */
	public static String o()
	{
		return get("UserPortal");
	}

	/** A transfer or stream begins: counted in the presence registration. */
	public static void t()
	{
		active.incrementAndGet();
	}

	/** A transfer or stream ends. */
	public static void u()
	{
		active.decrementAndGet();
	}

	/** The other devices of the user signed in as the account: peer id to name, from the presence server. */
	public static java.util.HashMap<String, String> f(String account)
	{
		java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
		JSONObject list = presence("GET", "?userId=" + enc(account), null);
		org.json.JSONArray arr = list == null ? new org.json.JSONArray() : list.optJSONArray("peers");
		for (int i = 0; arr != null && i < arr.length(); i++)
			if (!arr.getJSONObject(i).optString("peerId").equals(d()))
				map.put(arr.getJSONObject(i).optString("peerId"), arr.getJSONObject(i).optString("name"));
		return map;
	}

	/** The presence entry of a peer (its address), or null. */
	public static JSONObject peer(String peerId)
	{
		return presence("GET", "/" + enc(peerId), null);
	}

	/** Host of the relay: the TURN server of the sign-in. */
	public static String relayHost()
	{
		JSONObject c = v();
		String turn = c == null ? "" : c.optString("TURNServer", "").replaceFirst("^\\w+://", "");
		return turn.replaceFirst("[:/].*$", "");
	}

	private static boolean register()
	{
		JSONObject c = connection;
		if (c.optString("presenceServer", "").isEmpty())
			return true;
		String address = Settings.get("host", java.net.InetAddress.getLoopbackAddress().getHostAddress()) + ":" + Settings.port();
		String form = "peerId=" + enc(c.optString("peerId")) + "&groupId=" + enc(c.optString("groupId")) + "&userId="
				+ enc(c.optString("userId")) + "&name=" + enc(Settings.get("name", System.getProperty("user.name", ""))) + "&address="
				+ enc(address) + "&active=" + active.get();
		return presence("POST", "", form) != null;
	}

	private static String enc(String s)
	{
		return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** Calls the presence server of the sign-in; the JSON answer, or null on failure. */
	private static JSONObject presence(String method, String path, String form)
	{
		JSONObject c = v();
		String server = c == null ? "" : c.optString("presenceServer", "");
		if (server.isEmpty())
			return null;
		try
		{
			java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL((server.contains("://") ? "" : "http://") + server + "/presence/peers" + path)
					.openConnection();
			h.setConnectTimeout(3000);
			h.setReadTimeout(5000);
			h.setRequestMethod(method);
			if (form != null)
			{
				h.setDoOutput(true);
				h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				h.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			if (h.getResponseCode() != 200)
				return null;
			return new JSONObject(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			log.error("presence " + server + ": " + e.getMessage());
			return null;
		}
	}

	// ---- device settings

	/** Keeps whether a new client of this PC's media server waits to be allowed (the popup). */
	public static void b(boolean popup)
	{
		Settings.set("dmsPopup", String.valueOf(popup));
	}

	/** Whether a new client of this PC's media server waits to be allowed. */
	public static boolean c()
	{
		return Boolean.parseBoolean(Settings.get("dmsPopup", "false"));
	}

	/** Keeps whether a client's MAC list named this PC (POST /device/info). */
	public static void a(boolean matched)
	{
		Settings.set("macMatched", String.valueOf(matched));
	}

	/** The account of a request when signed in, else null. */
	public static String b(HttpServletRequest request)
	{
		return a() ? a(request) : null;
	}

	/** Folder traversal of the account, "ON" (any folder may be listed) or "OFF" (only its FILE folder). */
	public static String c(String account)
	{
		return settings(account).optString("folderTraversal", "ON");
	}

	public static void b(String mode, String account)
	{
		saveSettings(account, settings(account).put("folderTraversal", mode.toUpperCase()));
	}

	/** Whether a listing of the location is a root the client cannot go above: its FILE folder while traversal is OFF. */
	public static boolean c(String location, String account)
	{
		String file = saveFolder("FILE", account);
		return "OFF".equalsIgnoreCase(c(account)) && file != null && new File(file).getAbsoluteFile().equals(new File(location).getAbsoluteFile());
	}

	/** Keeps the power-save mode, ON or OFF. */
	public static void i(String mode)
	{
		Settings.set("powerSave", mode.toUpperCase());
	}

	/** Whether this PC is of the maker's own PC type. */
	public static boolean p()
	{
		return Boolean.parseBoolean(Settings.get("spc", "false"));
	}

	public static void c(boolean spc)
	{
		Settings.set("spc", String.valueOf(spc));
	}

	/** Whether the update popup shows at that time: it is hidden until the time last stored. */
	public static boolean b(long millis, String account)
	{
		return millis >= settings(account).optLong("updatePopupHidden", 0);
	}

	/** Hides the update popup until that time. */
	public static void a(long millis, String account)
	{
		saveSettings(account, settings(account).put("updatePopupHidden", millis));
	}

	/** Remote wake-up mode, ON or OFF. */
	public static String r()
	{
		return Settings.get("remoteWakeup", "OFF");
	}

	/** Registers (ON) or unregisters (OFF) this PC for remote wake-up and keeps the mode: 1000, or the failure code. */
	public static int h(String mode)
	{
		int ret = c.a.a.WakeUpClient.instance().setRegistration(mode);
		if (ret == 1000)
			Settings.set("remoteWakeup", mode.toUpperCase());
		return ret;
	}

	/** Signs out: leaves the presence server and forgets the connection, also for the next start. */
	public static synchronized void signOut()
	{
		if (signedIn)
			presence("DELETE", "/" + enc(d()), null);
		signedIn = false;
		connection = null;
		connectionFile().delete();
	}

	/** Ends the program through the listener it registered (exit status reason). */
	public static void terminate(int reason)
	{
		if (listener != null)
			listener.a(reason);
	}
}
