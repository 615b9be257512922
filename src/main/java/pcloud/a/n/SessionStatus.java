package pcloud.a.n;

import org.json.JSONObject;

/**
 * Status changes of the device-to-device sessions.
 */
public class SessionStatus
{
	/** Sets status, stop reason and code of the upload (or save) session and persists it. */
	public static void setStatus(String sid, String status, String stopReason, String stopReasonCode, boolean upload, String peer)
	{
		JSONObject o = t.a(sid, upload, peer);
		if (o == null)
			return;
		o.put("status", status).put("stopReason", stopReason).put("stopReasonCode", stopReasonCode);
		if (upload)
			t.a(sid, peer);
		else
			t.b(sid, peer);
	}
}
