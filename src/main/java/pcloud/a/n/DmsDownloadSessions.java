package pcloud.a.n;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download sessions of items from remote media servers (DMS) into this PC, per account:
 * status INIT, SENDING, COMPLETED or STOPPED (stopReason, stopReasonCode), the items and their progress.
 */
public class DmsDownloadSessions
{
	static final SessionStore store = new SessionStore("dms");

	/** Creates a session and gives its id. */
	public static String create(String account, String controllerId, String sourceId, String targetId, String cName, String sName, String tName, int type, String tab)
	{
		String sid = UUID.randomUUID().toString();
		JSONObject o = t.session(sid, controllerId, sourceId, targetId, cName, sName, tName, tab.toUpperCase(), null);
		o.put("type", type);
		o.put("noOfFilesSent", 0);
		store.put(sid, o, account);
		return sid;
	}

	/** Stores the items asked for, with their count and bytes. */
	public static void setItems(String sid, JSONArray items, String account)
	{
		JSONObject o = get(sid, account);
		if (o == null)
			return;
		long bytes = 0;
		int n = 0;
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).optLong("size") > 0)
			{
				bytes += items.getJSONObject(i).optLong("size");
				n++;
			}
		o.put("items", items).put("noOfTotalFiles", n).put("totalBytes", bytes);
		store.save(account);
	}

	/** The live session, or null. */
	public static JSONObject get(String sid, String account)
	{
		return sid == null ? null : store.get(sid, account);
	}

	/** Deletes a session; false when there is none. */
	public static boolean delete(String sid, String account)
	{
		return sid != null && store.remove(sid, account) != null;
	}

	/** Keeps a change made to the live session. */
	public static void save(String sid, String account)
	{
		if (get(sid, account) != null)
		{
			store.touch(sid);
			store.save(account);
		}
	}
}
