package pcloud.a.n;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.g.Settings;

/**
 * Device-to-device transfer sessions of each account: upload sessions (this PC sends, type 1)
 * and save sessions (this PC receives, type 2), with their file lists.
 */
public class t
{
	static final SessionStore upload = new SessionStore("upload");
	static final SessionStore save = new SessionStore("save");
	static final SessionStore files = new SessionStore("files");

	private static SessionStore of(boolean upload)
	{
		return upload ? t.upload : save;
	}

	/** A new session id. */
	public static String a()
	{
		return UUID.randomUUID().toString();
	}

	/** Creates a session with status INIT; type 1 is an upload, 2 a save. */
	public static void a(String sid, String controllerId, String sourceId, String targetId, String cName, String sName,
			String tName, int type, String tab, String deleteAfterUpload, String peer)
	{
		of(type == 1).put(sid, session(sid, controllerId, sourceId, targetId, cName, sName, tName, tab, deleteAfterUpload), peer);
	}

	static JSONObject session(String sid, String controllerId, String sourceId, String targetId, String cName, String sName,
			String tName, String tab, String deleteAfterUpload)
	{
		JSONObject o = new JSONObject();
		o.put("sessionId", sid);
		o.put("controllerId", controllerId);
		o.put("sourceId", sourceId);
		o.put("targetId", targetId);
		JSONArray names = new JSONArray();
		names.put(new JSONObject().put("controllerName", cName == null ? "" : cName));
		names.put(new JSONObject().put("sourceName", sName == null ? "" : sName));
		names.put(new JSONObject().put("targetName", tName == null ? "" : tName));
		o.put("displayName", names);
		o.put("currentTab", tab);
		o.put("deleteAfterUpload", deleteAfterUpload);
		o.put("status", "INIT");
		o.put("stopReason", "");
		o.put("stopReasonCode", "");
		o.put("noOfTotalFiles", 0);
		o.put("totalBytes", 0L);
		o.put("totalBytesSent", 0L);
		o.put("remainingTime", 0L);
		return o;
	}

	/** Stores the session's file list. */
	public static void a(String sid, ArrayList<String> list, int type, String peer)
	{
		files.put((type == 1 ? "u:" : "s:") + sid, new JSONObject().put("files", new JSONArray(list)), peer);
	}

	/** The session's file list, or null. */
	public static JSONObject c(String sid, boolean upload, String peer)
	{
		return files.get((upload ? "u:" : "s:") + sid, peer);
	}

	/** Deletes the session's file list. */
	public static void e(String sid, boolean upload, String peer)
	{
		files.remove((upload ? "u:" : "s:") + sid, peer);
	}

	/** The session, or null. */
	public static JSONObject a(String sid, boolean upload, String peer)
	{
		return of(upload).get(sid, peer);
	}

	/** Deletes the session. */
	public static void d(String sid, boolean upload, String peer)
	{
		of(upload).remove(sid, peer);
	}

	/** One field of the session, or null. */
	public static String b(String sid, String key, boolean upload, String peer)
	{
		JSONObject o = a(sid, upload, peer);
		return o == null || !o.has(key) ? null : String.valueOf(o.get(key));
	}

	/** Ids of the upload sessions. */
	public static JSONArray b(String status, String controllerId, String peer)
	{
		return upload.ids(status, controllerId, peer);
	}

	/** The upload sessions. */
	public static JSONArray c(String status, String controllerId, String peer)
	{
		return upload.list(status, controllerId, peer);
	}

	/** The save sessions. */
	public static JSONArray d(String status, String controllerId, String peer)
	{
		return save.list(status, controllerId, peer);
	}

	/** Persists the upload session after a change. */
	public static void a(String sid, String peer)
	{
		upload.touch(sid);
		upload.save(peer);
	}

	/** Persists the save session after a change. */
	public static void b(String sid, String peer)
	{
		save.touch(sid);
		save.save(peer);
	}

	/**
	 * The save session for the polling sender; with realSize "true" it also gives receivedBytes,
	 * the bytes of the file in progress really written (resume buffer or temp file).
	 */
	public static JSONObject a(String sid, String realSize, String forceStop, String peer)
	{
		JSONObject o = a(sid, false, peer);
		if (o != null && "true".equalsIgnoreCase(realSize))
		{
			File buffer = new File(Settings.tempFolder, a.h.a_2.n("resume_" + sid + ".res"));
			File temp = new File(Settings.tempFolder, o.optString("interTempFile", "-"));
			o.put("receivedBytes", buffer.isFile() ? buffer.length() : temp.isFile() ? temp.length() : 0L);
		}
		return o;
	}

	/** The account's sessions: device-to-device (uploads and downloads), device-to-storage and DLNA downloads. */
	public static JSONObject a(String status, String controllerId, String peer)
	{
		JSONObject o = new JSONObject();
		JSONArray d2d = c(status, controllerId, peer);
		d2d.putAll(DownloadSessions.list(status, controllerId, peer));
		o.put("d2dSessions", d2d);
		o.put("d2sSessions", StorageSessions.list(status, controllerId, peer));
		o.put("dmsSessions", DmsDownloadSessions.store.list(status, controllerId, peer));
		return o;
	}

	/** The save sessions receiving now. */
	public static JSONArray receiving(String peer)
	{
		return save.list("SENDING", null, peer);
	}
}
