package pcloud.a.p;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import pcloud.a.n.t;
import pcloud.a.n.SessionStatus;

/**
 * The running transfer threads of device-to-device sessions (senders, resumed senders, receivers)
 * by session id, and the requests handed on to the device that holds the files.
 */
public class TransferThreads
{
	/** transfers toward one device at a time, per account */
	static final int MAX = 5;
	static final Map<String, UploadSender> senders = new ConcurrentHashMap<String, UploadSender>();
	static final Map<String, ResumeSender> resumers = new ConcurrentHashMap<String, ResumeSender>();
	static final Map<String, pcloud.a.i.a.UploadReceiver> receivers = new ConcurrentHashMap<String, pcloud.a.i.a.UploadReceiver>();

	/** Whether the account already runs the most transfers allowed toward the target. */
	public static boolean atLimit(String targetId, String peer)
	{
		ArrayList<UploadSender> all = new ArrayList<UploadSender>(senders.values());
		all.addAll(resumers.values());
		int n = 0;
		for (UploadSender th : all)
			if (th.isAlive() && th.targetId.equals(targetId) && th.peer.equals(peer))
				n++;
		return n >= MAX;
	}

	public static void addSender(String sid, UploadSender th)
	{
		senders.put(sid, th);
	}

	public static void addResumer(String sid, ResumeSender th)
	{
		resumers.put(sid, th);
	}

	public static void addReceiver(String sid, pcloud.a.i.a.UploadReceiver receiver)
	{
		receivers.put(sid, receiver);
	}

	/** Removes and gives the sender of the session, or null. */
	public static UploadSender removeSender(String sid)
	{
		return senders.remove(sid);
	}

	/** Removes and gives the resumed sender of the session, or null. */
	public static ResumeSender removeResumer(String sid)
	{
		return resumers.remove(sid);
	}

	/** Removes and gives the receiver of the session, or null. */
	public static pcloud.a.i.a.UploadReceiver removeReceiver(String sid)
	{
		return receivers.remove(sid);
	}

	static void done(String sid, UploadSender th)
	{
		senders.remove(sid, th);
		resumers.remove(sid, th);
	}

	/** Hands the upload request on to the source device and gives its answer. */
	public static Response forwardUpload(String tab, String controllerId, String sourceId, String targetId, String body, String cName, String sName,
			String tName, String deleteAfterUpload, String relay, HttpServletRequest req, HttpServletResponse res, String deviceProgress,
			int maxLimitCount)
	{
		return forward(sourceId, relay, "/api/pCloud/transfer/upload" + pcloud.e.a.a.PeerHttpClient.query("currentTab", tab, "controllerId", controllerId,
				"sourceId", sourceId, "targetId", targetId, "deleteAfterUpload", deleteAfterUpload, "cName", cName, "sName", sName, "tName", tName,
				"relay", relay, "deviceProgress", deviceProgress, "maxLimitCount", String.valueOf(maxLimitCount)), body, pcloud.a.c.a_2.a(req));
	}

	/** Hands the resume request on to the source device and gives its answer. */
	public static Response forwardResume(String sid, String sourceId, String relay, HttpServletRequest req, HttpServletResponse res, String deviceProgress,
			int maxLimitCount)
	{
		return forward(sourceId, relay, "/api/pCloud/transfer/upload/sessions/" + sid + pcloud.e.a.a.PeerHttpClient.query("sourceId", sourceId, "relay", relay,
				"deviceProgress", deviceProgress, "maxLimitCount", String.valueOf(maxLimitCount)), "{}", pcloud.a.c.a_2.a(req));
	}

	static Response forward(String peerId, String relay, String uri, String body, String acct)
	{
		pcloud.e.a.a.PeerHttpClient client = new pcloud.e.a.a.PeerHttpClient();
		try
		{
			HttpPost post = new HttpPost(pcloud.e.a.a.PeerHttpClient.url(peerId, acct, "ON".equalsIgnoreCase(relay) ? ":8080" : "", uri));
			post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
			HttpResponse r = client.execute(post);
			String text = r.getEntity() == null ? "" : EntityUtils.toString(r.getEntity(), "UTF-8");
			Response.ResponseBuilder rb = Response.status(r.getStatusLine().getStatusCode());
			return (text.isEmpty() ? rb : rb.entity(new JSONObject(text)).type(MediaType.APPLICATION_JSON)).build();
		}
		catch (Exception e)
		{
			JSONObject o = new JSONObject().put("result", a.h.a_2.a("-70A31B", e.getMessage(), e.getCause()));
			return Response.status(Response.Status.NOT_FOUND).entity(o).type(MediaType.APPLICATION_JSON).build();
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	/** The target's save session with the bytes it really holds, or null when it has none. */
	public static JSONObject targetSession(String sid, String relay, String peer)
	{
		String target = t.b(sid, "targetId", true, peer);
		try
		{
			return pcloud.e.a.a.PeerHttpClient.json(new HttpGet(pcloud.e.a.a.PeerHttpClient.url(target, peer, "ON".equalsIgnoreCase(relay) ? ":8080" : "",
					"/api/pCloud/transfer/save/sessions/" + sid + "?realSize=true")));
		}
		catch (Exception e)
		{
			a.h.a_2.a("-910512", e.getMessage(), e.getCause());
			return null;
		}
	}

	/** Pauses the local sender of the session: it stops and the session is STOPPED/PAUSE. */
	public static boolean pause(String sid, boolean upload, String peer)
	{
		if (t.a(sid, upload, peer) == null)
			return false;
		UploadSender th = removeSender(sid);
		if (th != null)
			th.halt();
		th = removeResumer(sid);
		if (th != null)
			th.halt();
		SessionStatus.setStatus(sid, "STOPPED", "PAUSE", "-910511", upload, peer);
		return true;
	}

	/** Stops the account's transfers (all accounts' when null): senders, receivers, downloads. */
	public static void stop(String acct) throws InterruptedException
	{
		if (acct == null)
		{
			for (String one : pcloud.a.c.a_2.g())
				stop(one);
			return;
		}
		for (String sid : new ArrayList<String>(senders.keySet()))
			if (t.a(sid, true, acct) != null)
				pause(sid, true, acct);
		for (String sid : new ArrayList<String>(resumers.keySet()))
			if (t.a(sid, true, acct) != null)
				pause(sid, true, acct);
		for (String sid : new ArrayList<String>(receivers.keySet()))
			if (t.a(sid, false, acct) != null)
			{
				pcloud.a.i.a.UploadReceiver receiver = removeReceiver(sid);
				if (receiver != null)
					receiver.forceStop(acct);
			}
		pcloud.a.e.DownloadThread.stop(acct);
	}
}
