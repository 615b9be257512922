package pcloud.a.n;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download-and-action sessions of each account, in memory, with the worker thread of each.
 */
public class DownloadActionSessions
{
	private static final Map<String, Object[]> sessions = new LinkedHashMap<String, Object[]>();
	private static final Map<String, Object> workers = new LinkedHashMap<String, Object>();

	/** Adds a session of the account, run by the worker thread. */
	public static synchronized void add(String sid, JSONObject session, Object worker, String acct)
	{
		sessions.put(sid, new Object[] { session, acct });
		workers.put(sid, worker);
	}

	/** The worker thread of the session (also once the session is removed), or null; it is let go. */
	public static synchronized Object takeWorker(String sid)
	{
		return workers.remove(sid);
	}

	/** Removes the session bound to the cache file and returns it, or null. */
	public static synchronized Object removeByCacheFile(String cacheFileName)
	{
		for (Map.Entry<String, Object[]> e : sessions.entrySet())
			if (cacheFileName.equals(((JSONObject) e.getValue()[0]).optString("cacheFileName")))
				return sessions.remove(e.getKey())[0];
		return null;
	}

	/** The session of the account, or null. */
	public static synchronized JSONObject get(String sid, String acct)
	{
		Object[] e = sessions.get(sid);
		return e == null || !e[1].equals(acct) ? null : (JSONObject) e[0];
	}

	/** Removes the session. */
	public static synchronized void remove(String sid, String acct)
	{
		if (get(sid, acct) != null)
			sessions.remove(sid);
	}

	/** The account's sessions with that status (null: all). */
	public static synchronized JSONArray list(String status, String acct)
	{
		JSONArray arr = new JSONArray();
		for (Object[] e : sessions.values())
			if (e[1].equals(acct) && SessionStore.matches((JSONObject) e[0], status, null))
				arr.put(e[0]);
		return arr;
	}
}
