/*
 * Holds sessions per store and account in memory, loading an account's map from its JSON file on
 * first use through of() and rewriting that whole file on every save. Each store adds itself to
 * the static list all, which stopAll and the cleaner copy under that list's lock before walking
 * it. The touched map holds each session's last-change time: save stamps sessions that have none,
 * touch refreshes a stamp, and expire drops non-running sessions whose stamp is old enough. All
 * instance methods lock the store, so of, save and expire can call one another while holding it.
 */
package pcloud.a.n;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.Settings;

/**
 * A store of sessions (JSON objects by session id) kept per account, mirrored to
 * <data folder>/sessions/<store>/<account>.json so that stopped sessions survive a restart.
 */
public class SessionStore
{
	private static final Logger log = LoggerFactory.getLogger(SessionStore.class);
	static final ArrayList<SessionStore> all = new ArrayList<SessionStore>();

	private final String name;
	private final Map<String, Map<String, JSONObject>> byAccount = new LinkedHashMap<String, Map<String, JSONObject>>();
	/**
	 * Keyed by session id alone, not by account, so one stamp serves that id in every account of
	 * this store.
	 */
	private final Map<String, Long> touched = new LinkedHashMap<String, Long>();

	SessionStore(String name)
	{
		this.name = name;
		synchronized (all)
		{
			all.add(this);
		}
	}

	private File file(String account)
	{
		// For store "upload" and account "acct1" this gives
		// <dataFolder>/sessions/upload/acct1.json.
		return new File(new File(new File(Settings.dataFolder, "sessions"), name), account + ".json");
	}

	synchronized Map<String, JSONObject> of(String account)
	{
		// A null account and "" share one map and one file.
		if (account == null)
			account = "";
		Map<String, JSONObject> m = byAccount.get(account);
		if (m == null)
		{
			m = new LinkedHashMap<String, JSONObject>();
			File f = file(account);
			// With no file the account starts empty; on a read or parse failure the error is
			// logged, the sessions read so far are kept, and the map is still cached, so the file
			// is not read again.
			if (f.isFile())
			{
				try
				{
					JSONObject saved = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
					for (String sid : saved.keySet())
						m.put(sid, saved.getJSONObject(sid));
				}
				catch (Exception e)
				{
					log.error(name + " sessions of " + account + ": " + e.getMessage());
				}
			}
			byAccount.put(account, m);
		}
		return m;
	}

	synchronized JSONObject get(String sid, String account)
	{
		return of(account).get(sid);
	}

	synchronized void put(String sid, JSONObject session, String account)
	{
		of(account).put(sid, session);
		save(account);
	}

	synchronized JSONObject remove(String sid, String account)
	{
		JSONObject o = of(account).remove(sid);
		touched.remove(sid);
		save(account);
		return o;
	}

	/** Writes the account's sessions to its file. */
	synchronized void save(String account)
	{
		Map<String, JSONObject> m = of(account);
		// Only sessions without a stamp get the current time, so a plain save does not make an old
		// session look new; touch is what refreshes it.
		for (String sid : m.keySet())
			if (!touched.containsKey(sid))
				touched.put(sid, System.currentTimeMillis());
		try
		{
			JSONObject out = new JSONObject();
			for (Map.Entry<String, JSONObject> e : m.entrySet())
				out.put(e.getKey(), e.getValue());
			FileUtils.writeStringToFile(file(account == null ? "" : account), out.toString(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			log.error(name + " sessions of " + account + ": " + e.getMessage());
		}
	}

	synchronized void touch(String sid)
	{
		// The id is stamped even when no account holds it.
		touched.put(sid, System.currentTimeMillis());
	}

	/** The account's sessions whose status and controllerId match; null or "" matches any. */
	synchronized JSONArray list(String status, String controllerId, String account)
	{
		JSONArray arr = new JSONArray();
		for (JSONObject o : of(account).values())
			if (matches(o, status, controllerId))
				arr.put(o);
		return arr;
	}

	/** The ids of the account's sessions whose status and controllerId match. */
	synchronized JSONArray ids(String status, String controllerId, String account)
	{
		JSONArray ids = new JSONArray();
		for (JSONObject o : of(account).values())
			if (matches(o, status, controllerId))
				ids.put(o.getString("sessionId"));
		return ids;
	}

	static boolean matches(JSONObject o, String status, String controllerId)
	{
		// A status of "sending" matches a stored "SENDING", since status is compared ignoring
		// case; controllerId must match exactly.
		if (status != null && !status.isEmpty() && !status.equalsIgnoreCase(o.optString("status")))
			return false;
		if (controllerId != null && !controllerId.isEmpty() && !controllerId.equals(o.optString("controllerId")))
			return false;
		return true;
	}

	/** Marks every running session of every store STOPPED, as at shutdown. */
	public static void stopAll()
	{
		ArrayList<SessionStore> stores;
		synchronized (all)
		{
			stores = new ArrayList<SessionStore>(all);
		}
		for (SessionStore store : stores)
			synchronized (store)
			{
				// Only accounts already loaded into memory are walked; an account whose file was
				// never read keeps its running sessions as saved.
				for (String account : new ArrayList<String>(store.byAccount.keySet()))
				{
					for (JSONObject o : store.of(account).values())
						if ("SENDING".equalsIgnoreCase(o.optString("status")) || "INIT".equalsIgnoreCase(o.optString("status")))
							o.put("status", "STOPPED").put("stopReason", "SHUTDOWN");
					store.save(account);
				}
			}
	}

	/** Removes the finished or stopped sessions not changed for the given time, in every account. */
	synchronized void expire(long maxAgeMillis)
	{
		long now = System.currentTimeMillis();
		for (String account : new ArrayList<String>(byAccount.keySet()))
		{
			boolean changed = false;
			// A copy of the entries lets sessions be removed inside the loop.
			for (Map.Entry<String, JSONObject> e : new ArrayList<Map.Entry<String, JSONObject>>(of(account).entrySet()))
			{
				String st = e.getValue().optString("status");
				Long t0 = touched.get(e.getKey());
				// With 24 hours (86400000 ms), a STOPPED session stamped 25 hours ago goes, while
				// one loaded from file and never stamped since stays until a save stamps it.
				if (!"SENDING".equalsIgnoreCase(st) && !"INIT".equalsIgnoreCase(st) && t0 != null && now - t0 >= maxAgeMillis)
				{
					of(account).remove(e.getKey());
					touched.remove(e.getKey());
					changed = true;
				}
			}
			// The file is rewritten only when something was removed.
			if (changed)
				save(account);
		}
	}
}
