package pcloud.a.p;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.n.t;
import pcloud.a.n.SessionStatus;

/**
 * Sender of a device-to-device upload: posts the files as one multipart body to the target's
 * /transfer/save, keeps the upload session's progress, and deletes the sources when asked.
 */
public class UploadSender extends Thread
{
	private static final Logger log = LoggerFactory.getLogger(UploadSender.class);

	final String targetId, sid, tab, deleteAfterUpload, cName, sName, tName, relay, peer;
	final ArrayList<String> files;
	final int maxLimitCount;
	/** on resume: the first file to send, from which byte */
	int first;
	long offset;
	boolean resume;
	private volatile Object lock;
	/** set under the lock once the waiting request may go on */
	private boolean released;
	volatile boolean stopped;
	private volatile HttpPost post;

	public UploadSender(String targetId, ArrayList<String> files, String sid, String tab, String deleteAfterUpload, String cName, String sName,
			String tName, String relay, String deviceProgress, int maxLimitCount, String peer, boolean isPersonal)
	{
		this.targetId = targetId;
		this.files = files;
		this.sid = sid;
		this.tab = tab;
		this.deleteAfterUpload = deleteAfterUpload;
		this.cName = cName;
		this.sName = sName;
		this.tName = tName;
		this.relay = relay;
		this.maxLimitCount = maxLimitCount;
		this.peer = peer;
	}

	/** The monitor the request waits on until the target has the transfer, or it failed. */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/** Whether the request may go on; read under the lock, and wait on it while false. */
	public boolean released()
	{
		return released;
	}

	/** Stops the transfer. */
	public void halt()
	{
		stopped = true;
		HttpPost p = post;
		if (p != null)
			p.abort();
	}

	/** Lets the request go on: wakes it if it waits, or it finds released() true before it waits. */
	void release()
	{
		Object l = lock;
		lock = null;
		if (l != null)
			synchronized (l)
			{
				released = true;
				l.notifyAll();
			}
	}

	/** A file, from a byte offset on, as a part of the body. */
	static class Part extends AbstractContentBody
	{
		final File file;
		final long from;

		Part(File file, long from)
		{
			super(ContentType.APPLICATION_OCTET_STREAM);
			this.file = file;
			this.from = from;
		}

		public String getFilename()
		{
			return file.getName();
		}

		public String getTransferEncoding()
		{
			return "binary";
		}

		public long getContentLength()
		{
			return Math.max(file.length() - from, 0);
		}

		public void writeTo(OutputStream out) throws IOException
		{
			try (RandomAccessFile f = new RandomAccessFile(file, "r"))
			{
				f.seek(Math.min(from, f.length()));
				InputStream in = Channels.newInputStream(f.getChannel());
				in.transferTo(out);
			}
		}
	}

	public void run()
	{
		JSONObject session = t.a(sid, true, peer);
		try
		{
			if (session == null)
				return;
			if (files.size() > maxLimitCount)
			{
				SessionStatus.setStatus(sid, "STOPPED", "FILEOPERATION", "-60A317", true, peer);
				return;
			}
			long total = 0, done = 0;
			for (int i = 0; i < files.size(); i++)
			{
				long len = new File(files.get(i)).length();
				total += len;
				done += i < first ? len : i == first ? Math.min(offset, len) : 0;
			}
			session.put("noOfTotalFiles", files.size()).put("totalBytes", total).put("totalBytesSent", done).put("status", "SENDING");
			t.a(sid, peer);
			String url = pcloud.e.a.a.PeerHttpClient.url(targetId, peer, "ON".equalsIgnoreCase(relay) ? ":8080" : "",
					"/api/pCloud/transfer/save" + pcloud.e.a.a.PeerHttpClient.query("files", resume ? "0" : String.valueOf(files.size()), "sessionId", sid,
							"currentTab", tab, "cName", cName, "sName", sName, "tName", tName, "relay", relay));
			MultipartEntityBuilder body = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532).setCharset(StandardCharsets.UTF_8);
			for (int i = first; i < files.size(); i++)
				body.addPart("file", new Part(new File(files.get(i)), i == first ? offset : 0));
			final long base = done, all = total;
			final long start = System.currentTimeMillis();
			post = new HttpPost(url);
			post.setEntity(new HttpEntityWrapper(body.build())
			{
				public void writeTo(OutputStream out) throws IOException
				{
					release();
					super.writeTo(new FilterOutputStream(out)
					{
						long sent, saved;

						public void write(byte[] b, int off, int len) throws IOException
						{
							if (stopped)
								throw new IOException("stopped");
							out.write(b, off, len);
							sent += len;
							long now = System.currentTimeMillis();
							if (now - saved >= 1000)
							{
								saved = now;
								long bytes = Math.min(base + sent, all);
								session.put("totalBytesSent", bytes).put("remainingTime", (all - bytes) * (now - start) / Math.max(sent, 1) / 1000);
								t.a(sid, peer);
							}
						}
					});
				}
			});
			if (stopped)
				return;
			pcloud.e.a.a.PeerHttpClient client = new pcloud.e.a.a.PeerHttpClient();
			try
			{
				// a relay without a route to the target answers 502 (j) here, before the body wakes the request
				EntityUtils.consume(client.execute(new org.apache.http.client.methods.HttpHead(url)).getEntity());
				HttpResponse res = client.execute(post);
				String text = res.getEntity() == null ? "" : EntityUtils.toString(res.getEntity());
				String result = text.trim().startsWith("{") ? new JSONObject(text).optString("result", null) : null;
				if (res.getStatusLine().getStatusCode() == 200 && result == null)
				{
					session.put("totalBytesSent", total).put("remainingTime", 0).put("status", "COMPLETED");
					t.a(sid, peer);
					if ("YES".equalsIgnoreCase(deleteAfterUpload))
						for (String f : files)
							if (!new File(f).delete())
								log.error("could not delete " + f);
				}
				else if (!stopped)
					SessionStatus.setStatus(sid, "STOPPED", "-70A371".equals(result) ? "STORAGEFULL" : "NETWORK", result == null ? "-910512" : result, true, peer);
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
		}
		catch (Exception e)
		{
			if (!stopped)
				SessionStatus.setStatus(sid, "STOPPED", "NETWORK", a.h.a_2.a("-910512", e.getMessage(), e.getCause()), true, peer);
		}
		finally
		{
			release();
			TransferThreads.done(sid, this);
		}
	}
}
