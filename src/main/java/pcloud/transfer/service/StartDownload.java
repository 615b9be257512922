/*
 * Starts a download in three steps. It reads the local download session, then POSTs the selection
 * as JSON to the source device's upload endpoint. It then fetches the file list of the upload
 * session the source reports and hands both to a registered DownloadThread. Any exception marks
 * the local session STOPPED for a network reason and saves it.
 */
package pcloud.transfer.service;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import pcloud.a.n.DownloadSessions;

/**
 * Starts a download: asks the source device to upload the selection to the download's target,
 * then runs the download thread on that upload session.
 */
class StartDownload implements Runnable
{
	private final String sourceId, relay, body, tab, peer, sid;

	StartDownload(FileTransferService outer, String sourceId, String relay, String body, String tab, String peer, String sid)
	{
		this.sourceId = sourceId;
		this.relay = relay;
		this.body = body;
		this.tab = tab;
		this.peer = peer;
		this.sid = sid;
	}

	public void run()
	{
		JSONObject session = DownloadSessions.get(sid, peer);
		// When relay is "ON" in any case, the peer is addressed on port 8080; otherwise the URL
		// gets no port suffix.
		String port = "ON".equalsIgnoreCase(relay) ? ":8080" : "";
		try
		{
			// displayName must hold entries 0, 1 and 2 with controllerName, sourceName and
			// targetName. A missing name becomes "" through optString, but a missing entry throws
			// and stops the session.
			HttpPost post = new HttpPost(pcloud.e.a.a.PeerHttpClient.url(sourceId, peer, port, "/api/pCloud/transfer/upload" + pcloud.e.a.a.PeerHttpClient.query(
					"currentTab", tab, "controllerId", session.getString("controllerId"), "sourceId", sourceId, "targetId", session.getString("targetId"),
					"deleteAfterUpload", "NO", "cName", session.getJSONArray("displayName").getJSONObject(0).optString("controllerName"), "sName",
					session.getJSONArray("displayName").getJSONObject(1).optString("sourceName"), "tName",
					session.getJSONArray("displayName").getJSONObject(2).optString("targetName"), "relay", relay)));
			post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
			// The source's own session id is distinct from the local sid and names the upload
			// session whose files are fetched next.
			String remoteSid = pcloud.e.a.a.PeerHttpClient.json(post).getString("sessionId");
			JSONObject files = pcloud.e.a.a.PeerHttpClient.json(new HttpGet(pcloud.e.a.a.PeerHttpClient.url(sourceId, peer, port,
					"/api/pCloud/transfer/upload/sessions/" + remoteSid + "/files")));
			pcloud.a.e.DownloadThread th = new pcloud.a.e.DownloadThread(files, sid, false, remoteSid, sourceId, port, peer);
			th.setName("NtsDownThread");
			th.setDaemon(true);
			// The thread is registered under the local sid before it starts, so it can be found by
			// that id while it runs.
			pcloud.a.e.DownloadThread.register(sid, th);
			th.start();
		}
		catch (Exception e)
		{
			session.put("status", "STOPPED").put("stopReason", "NETWORK").put("stopReasonCode",
					e instanceof IllegalStateException ? e.getMessage() : a.h.a_2.a("-910512", e.getMessage(), e.getCause()));
			DownloadSessions.save(sid, peer);
		}
	}
}
