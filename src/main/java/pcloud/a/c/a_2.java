package pcloud.a.c;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.c_2;

/**
 * Accounts of this PC and their settings, and the state of the connection with the cloud.
 * Each account keeps its settings in <data folder>/accounts/<account>/settings.json; the account
 * signed in last is the one requests belong to ("local" before any sign-in).
 */
public class a_2
{
	private static final Logger log = LoggerFactory.getLogger(a_2.class);
	static final String LOCAL = "local";
	private static l listener;

	// ---- accounts

	private static File accountsDir()
	{
		return new File(c_2.f, "accounts");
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
		return c_2.a("account", LOCAL);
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

	// ---- connection

	private static JSONObject connection;

	private static File connectionFile()
	{
		return new File(c_2.f, "connection.json");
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

	/** Signs in with what the client hands over; keeps it for the next start. Returns OK, FAIL or IO_FAIL. */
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
		c_2.b("account", userId);
		JSONObject s = settings(userId);
		if (!s.has("name"))
			saveSettings(userId, s.put("name", userId));
		signedIn = true;
		return "OK";
	}

	private static boolean signedIn;

	/** Whether this PC is signed in. */
	public static boolean a()
	{
		return signedIn;
	}

	/** Starts the connection work, with the listener that ends the program. */
	public static void a(l terminator)
	{
		listener = terminator;
	}

	/** Stops the connection work. */
	public static void j()
	{
		signedIn = false;
	}

	// ---- device settings

	/** Keeps whether a new client of this PC's media server waits to be allowed (the popup). */
	public static void b(boolean popup)
	{
		c_2.b("dmsPopup", String.valueOf(popup));
	}

	/** Whether a new client of this PC's media server waits to be allowed. */
	public static boolean c()
	{
		return Boolean.parseBoolean(c_2.a("dmsPopup", "false"));
	}
}
