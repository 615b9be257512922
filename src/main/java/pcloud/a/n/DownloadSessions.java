package pcloud.a.n;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download sessions of each account (this PC fetches files from another device), with their file lists.
 */
public class DownloadSessions
{
	static final SessionStore download = new SessionStore("download");
	static final SessionStore files = new SessionStore("downloadFiles");

	/** Creates a download session with status INIT and gives its id. */
	public static String create(String peer, String controllerId, String sourceId, String targetId, String cName, String sName,
			String tName, int type, String tab)
	{
		String sid = UUID.randomUUID().toString();
		download.put(sid, t.session(sid, controllerId, sourceId, targetId, cName, sName, tName, tab, "NO"), peer);
		return sid;
	}

	/** Ids of the download sessions. */
	public static JSONArray ids(String status, String controllerId, String peer)
	{
		return download.ids(status, controllerId, peer);
	}

	/** The download sessions. */
	public static JSONArray list(String status, String controllerId, String peer)
	{
		return download.list(status, controllerId, peer);
	}

	/** The session, or null. */
	public static JSONObject get(String sid, String peer)
	{
		return download.get(sid, peer);
	}

	/** Persists the session after a change. */
	public static void save(String sid, String peer)
	{
		download.touch(sid);
		download.save(peer);
	}

	/** Stores the session's file list. */
	public static void setFiles(String sid, JSONObject list, String peer)
	{
		files.put(sid, list, peer);
	}

	/** The session's file list, or null. */
	public static JSONObject getFiles(String sid, String peer)
	{
		return files.get(sid, peer);
	}

	/** Deletes the session and its file list; true if it existed. */
	public static boolean delete(String sid, String peer)
	{
		files.remove(sid, peer);
		return download.remove(sid, peer) != null;
	}
}
