package pcloud.a.n;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transfer sessions between this PC and a user's storage provider (through the storage gateway),
 * with their file lists, per account.
 */
public class StorageSessions
{
	static final SessionStore sessions = new SessionStore("storage");
	static final SessionStore files = new SessionStore("storageFiles");

	/** A new session (status INIT) with its files: {id (local path or provider's file id), name, size}. */
	public static JSONObject create(String sid, String controllerId, String sourceId, String targetId, String cName, String sName, String tName,
			String deleteAfterUpload, JSONArray list, String account)
	{
		JSONObject o = t.session(sid, controllerId, sourceId, targetId, cName, sName, tName, null, deleteAfterUpload);
		files.put(sid, new JSONObject().put("files", list), account);
		sessions.put(sid, o, account);
		return o;
	}

	/** The session, or null. */
	public static JSONObject get(String sid, String account)
	{
		return sessions.get(sid, account);
	}

	/** Persists the session after a change. */
	public static void save(String sid, String account)
	{
		sessions.touch(sid);
		sessions.save(account);
	}

	/** The ids of the sessions with that status and controller, or null when there are none. */
	public static JSONArray ids(String status, String controllerId, String account)
	{
		JSONArray ids = sessions.ids(status, controllerId, account);
		return ids.length() == 0 ? null : ids;
	}

	/** The sessions with that status and controller (null or "" for any). */
	public static JSONArray list(String status, String controllerId, String account)
	{
		return sessions.list(status, controllerId, account);
	}

	/** The session's file list {"files":[...]}, or null. */
	public static JSONObject getFiles(String sid, String account)
	{
		return files.get(sid, account);
	}

	/** Deletes the session and its file list. */
	public static void delete(String sid, String account)
	{
		sessions.remove(sid, account);
		files.remove(sid, account);
	}
}
