/*
 * Downloads each item of a session's list over HTTP into the account's save folder for the
 * session's current tab, keeping progress per item URI in the session JSON and saving the session
 * through DmsDownloadSessions.save after each step. A partly written file is continued with a
 * Range request, so a later run picks up where this one stopped. Callers register the thread in
 * the static map under its session id, halt() sets a flag that the item loop and the copy loop
 * both check, and run() takes itself out of the map when it ends.
 */
package pcloud.a.d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The download of items from a remote media server into this PC's save folder of their kind
 * (PHOTO, MUSIC, VIDEO, FILE), kept in the session pcloud.a.n.DmsDownloadSessions; a resumed download goes on
 * from where each file stopped, by byte range.
 */
public class DmsDownloadThread extends Thread
{
	private static final Logger log = LoggerFactory.getLogger(DmsDownloadThread.class);
	/**
	 * Shared by all threads and guarded by synchronizing on the map itself, in register, remove
	 * and run's finally block.
	 */
	private static final Map<String, DmsDownloadThread> running = new HashMap<String, DmsDownloadThread>();
	private final JSONObject body;
	private final String sid, account;
	/**
	 * Set from another thread by halt(). It is checked between items and between buffers, so a
	 * stop takes effect after the current buffer is written.
	 */
	private volatile boolean stop;

	public DmsDownloadThread(JSONObject body, String sid, boolean resume, String account)
	{
		this.body = body;
		this.sid = sid;
		this.account = account;
	}

	/** Registers the download of a session. */
	public static void register(String sid, DmsDownloadThread t)
	{
		if (sid != null)
			synchronized (running)
			{
				running.put(sid, t);
			}
	}

	/** Takes out the download of a session, or null. */
	public static DmsDownloadThread remove(String sid)
	{
		if (sid == null)
			return null;
		synchronized (running)
		{
			return running.remove(sid);
		}
	}

	/** Asks the download to stop. */
	public void halt()
	{
		stop = true;
	}

	/**
	 * Sets the three stop fields together and saves the whole session, progress included.
	 */
	private void status(JSONObject session, String status, String reason, String code)
	{
		session.put("stopReason", reason).put("stopReasonCode", code).put("status", status);
		pcloud.a.n.DmsDownloadSessions.save(sid, account);
	}

	/** The account's save folder of a kind. */
	private File folder(String tab)
	{
		File dir = new File(pcloud.a.c.a_2.b(account).getJSONObject("folders").getJSONObject("savefolders").getString(tab.toLowerCase()));
		dir.mkdirs();
		return dir;
	}

	/** A file name for the item: fileName, else title and the extension of its MIME type, else the end of its URL. */
	static String name(JSONObject item)
	{
		String n = item.optString("fileName", "");
		if (n.isEmpty() && !item.optString("title", "").isEmpty())
		{
			String ext = pcloud.g.FileNames.extensionOf(item.optString("mimeType", ""));
			n = item.getString("title") + (ext.isEmpty() ? "" : "." + ext);
		}
		if (n.isEmpty())
			n = item.getString("uri").replaceFirst("[?#].*", "").replaceFirst(".*/", "");
		return n;
	}

	@Override
	public void run()
	{
		JSONObject session = pcloud.a.n.DmsDownloadSessions.get(sid, account);
		if (session == null)
			return;
		try
		{
			// A fresh start brings the items in the body; with no body the list already stored in
			// the session is used.
			JSONArray items = body != null ? body.getJSONArray("items") : session.getJSONArray("items");
			JSONObject progress = session.optJSONObject("progress");
			if (progress == null)
				session.put("progress", progress = new JSONObject());
			File dir = folder(session.getString("currentTab"));
			status(session, "SENDING", "", "");
			long sent = 0;
			int files = 0;
			byte[] buf = new byte[65536];
			for (int k = 0; k < items.length() && !stop; k++)
			{
				JSONObject item = items.getJSONObject(k);
				// Items with no size or a size of zero or less are skipped and count in neither
				// noOfFilesSent nor totalBytesSent.
				if (item.optLong("size") <= 0)
					continue;
				String uri = item.getString("uri");
				JSONObject p = progress.optJSONObject(uri);
				if (p == null)
				{
					File target = new File(dir, name(item));
					// Picks a free name, e.g. "a.mp3", then "a (1).mp3", then "a (2).mp3";
					// "README" becomes "README (1)". Each try starts again from name(item), so the
					// numbers don't stack.
					for (int n = 1; target.exists(); n++)
						target = new File(dir, name(item).replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
					// The path is fixed and saved before any byte is fetched, so a resumed run
					// writes to the same file instead of choosing a new numbered name.
					progress.put(uri, p = new JSONObject().put("path", target.getPath()).put("done", false));
					pcloud.a.n.DmsDownloadSessions.save(sid, account);
				}
				File target = new File(p.getString("path"));
				if (!p.getBoolean("done"))
				{
					long have = target.isFile() ? target.length() : 0;
					HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(30000);
					if (have > 0)
						c.setRequestProperty("Range", "bytes=" + have + "-");
					int code = c.getResponseCode();
					// A 416 answer to the Range request means nothing remains past the bytes on
					// disk, so nothing is written and the file is marked done.
					if (code != 416)
					{
						if (code != 200 && code != 206)
							throw new IOException(uri + ": HTTP " + code);
						// A 200 means the server ignored the range and sends the whole body, so
						// the file is rewritten from its start.
						if (code == 200)
							have = 0;
						try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target, have > 0))
						{
							for (int r; !stop && (r = in.read(buf)) > 0;)
							{
								out.write(buf, 0, r);
								have += r;
								// The running total is the earlier files plus this file's bytes so
								// far, e.g. 1000 + 300 = 1300. It is only saved with the next save
								// call.
								session.put("totalBytesSent", sent + have);
							}
						}
					}
					// A stop leaves done false, so a resume continues from the partial file's
					// length.
					if (stop)
						break;
					p.put("done", true);
				}
				// Adds the file's length on disk, so files finished in an earlier run also count
				// toward the totals.
				sent += target.length();
				session.put("noOfFilesSent", ++files).put("totalBytesSent", sent);
				pcloud.a.n.DmsDownloadSessions.save(sid, account);
			}
			if (stop)
				status(session, "STOPPED", "USER", "");
			else
				status(session, "COMPLETED", "", "");
		}
		catch (IOException e)
		{
			// Network failures and the IOException thrown for an unexpected HTTP status end here
			// as NETWORK.
			log.error("DMS download " + sid + ": " + e.getMessage());
			status(session, "STOPPED", "NETWORK", "-708334");
		}
		catch (Exception e)
		{
			log.error("DMS download " + sid + ": " + e.getMessage(), e);
			status(session, "STOPPED", "ERROR", "-708304");
		}
		finally
		{
			// Removes the entry only while it still maps to this thread, so a newer thread
			// registered for the same session keeps its entry.
			synchronized (running)
			{
				if (running.get(sid) == this)
					running.remove(sid);
			}
		}
	}
}
