/*
 * Keeps the session record's totalBytesSent and remainingTime current while a request is received,
 * updating at most once a second.
 */
package pcloud.a.i.a;

import org.apache.commons.fileupload.ProgressListener;
import org.json.JSONObject;

import pcloud.a.n.t;

/**
 * Progress of a save session: bytes received and the time left, stored about once a second.
 */
public class SaveProgressListener implements ProgressListener
{
	private final String sid, peer;
	private final long base, start = System.currentTimeMillis();
	private long saved;

	public SaveProgressListener(String sid, String peer)
	{
		this.sid = sid;
		this.peer = peer;
		JSONObject o = t.a(sid, false, peer);
		// Bytes counted before this request (zero without a session), so a resumed transfer keeps
		// counting from there.
		base = o == null ? 0 : o.optLong("totalBytesSent");
	}

	public void update(long bytesRead, long contentLength, int items)
	{
		long now = System.currentTimeMillis();
		JSONObject o = t.a(sid, false, peer);
		if (o == null || now - saved < 1000)
			return;
		saved = now;
		long total = o.optLong("totalBytes"), sent = Math.min(base + bytesRead, total);
		// Seconds left at the rate of this request: with total 1000, sent 400, 200 bytes read in
		// 2000 ms, 600*2000/200/1000 = 6; Math.max avoids dividing by zero.
		o.put("totalBytesSent", sent).put("remainingTime", (total - sent) * (now - start) / Math.max(bytesRead, 1) / 1000);
		t.b(sid, peer);
	}
}
