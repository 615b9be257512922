/*
 * Follows a download whose bytes the source device pushes to this PC through an upload session of
 * its own. A fresh start stores the source's session id and file list, and a resume POSTs to the
 * source to restart that session. The thread then polls the source's session every 500 ms and
 * copies its status and counters into the local download session until the status leaves SENDING
 * and INIT. cancel() and the static stop() end the poll by interrupting the thread: a cancelled
 * download is deleted at the source, and any other is paused there so it can be resumed.
 */
package pcloud.a.e;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import pcloud.a.n.DownloadSessions;

/**
 * A download: the source device sends the files to this PC as an upload session of its own; this
 * thread resumes that session when asked and mirrors its progress into the download session.
 */
public class DownloadThread extends Thread
{
	/**
	 * Keyed by local session id. run() removes only its own entry, so a newer thread registered
	 * for the same id keeps its entry.
	 */
	static final Map<String, DownloadThread> threads = new ConcurrentHashMap<String, DownloadThread>();
	private final JSONObject files;
	private final String sid, remoteSid, sourceId, port, peer;
	private final boolean resume;
	/**
	 * Set before the interrupt, so the catch block can tell a cancel from the plain interrupt that
	 * stop() sends.
	 */
	private volatile boolean cancelled;

	/** files: the source's file list (null on resume); remoteSid: the source's upload session ("" on resume). */
	public DownloadThread(JSONObject files, String sid, boolean resume, String remoteSid, String sourceId, String relayPort, String peer)
	{
		this.files = files;
		this.sid = sid;
		this.resume = resume;
		this.remoteSid = remoteSid;
		this.sourceId = sourceId;
		this.port = relayPort;
		this.peer = peer;
	}

	public static DownloadThread get(String sid)
	{
		return threads.get(sid);
	}

	public static void register(String sid, DownloadThread th)
	{
		threads.put(sid, th);
	}

	/** Cancels the download: the source's upload is cancelled too. */
	public void cancel()
	{
		cancelled = true;
		interrupt();
	}

	/** Stops the account's downloads (paused at the source, so they stay resumable) and waits for them. */
	public static void stop(String acct) throws InterruptedException
	{
		// Iterates a copy, so threads that finish and remove themselves meanwhile do no harm. The
		// wait is at most 10 s per thread.
		for (DownloadThread th : new ArrayList<DownloadThread>(threads.values()))
			if (th.peer.equals(acct))
			{
				th.interrupt();
				th.join(10000);
			}
	}

	private String url(String uri)
	{
		return pcloud.e.a.a.PeerHttpClient.url(sourceId, peer, port, "/api/pCloud/transfer/upload/sessions/" + uri);
	}

	public void run()
	{
		JSONObject session = DownloadSessions.get(sid, peer);
		if (session == null)
			return;
		// On resume the source's session id comes from the stored session, because the constructor
		// was given "".
		String rsid = resume ? session.optString("remoteSessionId") : remoteSid;
		try
		{
			if (!resume)
			{
				session.put("remoteSessionId", rsid);
				DownloadSessions.setFiles(sid, files, peer);
			}
			session.put("status", "SENDING").put("stopReason", "NULL").put("stopReasonCode", "NULL");
			DownloadSessions.save(sid, peer);
			if (resume)
			{
				// Relay is ON when a relay port is set, e.g. a port of "" gives relay=OFF.
				HttpPost post = new HttpPost(url(rsid + pcloud.e.a.a.PeerHttpClient.query("sourceId", sourceId, "relay", port.isEmpty() ? "OFF" : "ON")));
				post.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
				pcloud.e.a.a.PeerHttpClient.json(post);
			}
			while (true)
			{
				JSONObject remote = pcloud.e.a.a.PeerHttpClient.json(new HttpGet(url(rsid)));
				// Only keys the source sends are copied, so an absent key keeps its last local
				// value.
				for (String key : new String[] { "status", "stopReason", "stopReasonCode", "noOfTotalFiles", "totalBytes", "totalBytesSent",
						"remainingTime" })
					if (remote.has(key))
						session.put(key, remote.get(key));
				DownloadSessions.save(sid, peer);
				// Any other status, e.g. COMPLETED or STOPPED set by the source, ends the loop.
				if (!"SENDING".equals(session.optString("status")) && !"INIT".equals(session.optString("status")))
					return;
				// An interrupt during this sleep raises InterruptedException and leads to the
				// pause or cancel branch below.
				Thread.sleep(500);
			}
		}
		catch (InterruptedException e)
		{
			try
			{
				HttpPut pause = new HttpPut(url(rsid));
				pause.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
				// A PUT with an empty JSON body pauses the source's session and a DELETE cancels
				// it. The PUT is built in both cases but sent only when not cancelled.
				pcloud.e.a.a.PeerHttpClient.json(cancelled ? new HttpDelete(url(rsid)) : pause);
			}
			catch (Exception e2)
			{
				// If the request to the source fails, the session is still marked STOPPED below.
				a.h.a_2.a("-910512", e2.getMessage(), e2.getCause());
			}
			session.put("status", "STOPPED").put("stopReason", cancelled ? "CANCEL" : "PAUSE").put("stopReasonCode", cancelled ? "NULL" : "-910511");
			DownloadSessions.save(sid, peer);
		}
		catch (Exception e)
		{
			// An IllegalStateException's message becomes the stop code as it stands; any other
			// exception takes the value returned by a.h.a_2.a.
			session.put("status", "STOPPED").put("stopReason", "NETWORK").put("stopReasonCode",
					e instanceof IllegalStateException ? e.getMessage() : a.h.a_2.a("-910512", e.getMessage(), e.getCause()));
			DownloadSessions.save(sid, peer);
		}
		finally
		{
			threads.remove(sid, this);
		}
	}
}
