/*
 * Runs one storage transfer session: it walks the session's file list from currentFile, uploading
 * each local file to the gateway with a PUT at a byte offset, or fetching each remote file into a
 * temp part file and then moving it into the save folder of its kind. copy() updates
 * totalBytesSent and fileBytesSent in the session after every buffer, and the session is saved
 * after each file. halt() sets a flag that every loop checks; a stopped worker then neither sets a
 * status nor saves, leaving that to the caller. When the worker ends, it removes its own entry
 * from StorageTransfers.workers.
 */
package pcloud.a.f;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.n.StorageSessions;

/**
 * The worker of one storage transfer session: sends its files to the storage provider, or fetches
 * them into the account's save folders, from the file and byte where it stopped.
 */
public class StorageTransferWorker extends Thread
{
	private static final Logger log = LoggerFactory.getLogger(StorageTransferWorker.class);
	final String sid, account;
	private volatile boolean stop;

	StorageTransferWorker(String sid, String account)
	{
		super("StorageTransfer");
		// A daemon thread, so a running transfer doesn't keep the JVM alive.
		setDaemon(true);
		this.sid = sid;
		this.account = account;
	}

	/** Stops the transfer; the one who stops it sets the session's status. */
	public void halt()
	{
		stop = true;
	}

	/** The file a download fills before it is complete. */
	static File part(String sid, int index)
	{
		// The same session id and index always give the same part file, so a resumed download and
		// StorageTransfers.delete find it.
		return new File(pcloud.g.Settings.tempFolder, a.h.a_2.n("storage_" + sid + "_" + index));
	}

	static StorageRequest info(JSONObject session, String fileId)
	{
		// Only the fields StorageStream.url reads are set. fileId is the provider's id for a
		// download and the file name for an upload.
		StorageRequest info = new StorageRequest(null);
		info.setSpName(session.getString("SPName"));
		info.setUserId(session.getString("UserID"));
		info.E(session.optString("token"));
		info.A(fileId);
		return info;
	}

	@Override
	public void run()
	{
		JSONObject session = StorageSessions.get(sid, account);
		JSONArray files = StorageSessions.getFiles(sid, account).getJSONArray("files");
		// currentFile exists only once a run has reached a file, so its presence marks this run as
		// a resume.
		boolean upload = "Upload".equals(session.getString("direction")), resumed = session.has("currentFile");
		session.put("status", upload ? "SENDING" : "RECEIVING").put("stopReason", "").put("stopReasonCode", "");
		StorageSessions.save(sid, account);
		try
		{
			// Resumed holds only for the first file of this run. E.g. after a stop in file 3, file
			// 3 continues from its stored bytes and file 4 starts fresh.
			for (int i = session.optInt("currentFile"); i < files.length() && !stop; i++, resumed = false)
			{
				session.put("currentFile", i);
				JSONObject f = files.getJSONObject(i);
				if (upload)
					upload(session, f, resumed);
				else
					download(session, f, i, resumed);
				if (!stop)
					StorageSessions.save(sid, account);
			}
			if (!stop)
				session.put("status", "COMPLETED").put("currentFile", files.length());
		}
		catch (Exception e)
		{
			log.error("storage session " + sid + ": " + e);
			// After a stop, an exception from the broken stream doesn't overwrite the status the
			// caller sets. A Code carries the gateway's HTTP status as its stop code.
			if (!stop)
				session.put("status", "STOPPED").put("stopReason", e instanceof IOException ? "NETWORK" : "FILEOPERATION")
						.put("stopReasonCode", e instanceof Code ? e.getMessage() : "-80B360");
		}
		finally
		{
			if (!stop)
				StorageSessions.save(sid, account);
			StorageTransfers.workers.remove(sid, this);
		}
	}

	private void upload(JSONObject session, JSONObject f, boolean resumed) throws Exception
	{
		// For uploads, id holds the local absolute path.
		File file = new File(f.getString("id"));
		String url = StorageStream.url(info(session, f.getString("name")), null);
		long offset = 0;
		if (resumed)
		{
			HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
			head.setRequestMethod("HEAD");
			// HEAD tells how many bytes the gateway already has, capped at the local length; any
			// answer but 200 restarts at 0. E.g. with 4 MB at the gateway and a 10 MB file, the
			// PUT sends the last 6 MB.
			offset = head.getResponseCode() == 200 ? Math.min(head.getContentLengthLong(), file.length()) : 0;
			// Replaces the earlier run's count for this file with the offset, e.g. 50 − 7 + 4 =
			// 47.
			session.put("totalBytesSent", session.optLong("totalBytesSent") - session.optLong("fileBytesSent") + offset);
		}
		session.put("fileBytesSent", offset);
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&offset=" + offset).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(file.length() - offset);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = c.getOutputStream())
		{
			in.seek(offset);
			copy(in::read, out::write, session);
		}
		// On a stop the response is not read and the local file is kept.
		if (stop)
			return;
		if (c.getResponseCode() != 200)
			throw new Code(String.valueOf(c.getResponseCode()));
		// The source is deleted only after the gateway answered 200.
		if ("YES".equalsIgnoreCase(session.optString("deleteAfterUpload")))
			FileUtils.deleteQuietly(file);
	}

	private void download(JSONObject session, JSONObject f, int index, boolean resumed) throws Exception
	{
		File part = part(sid, index);
		// Takes the bytes counted for this file in an earlier run back out of the total and adds
		// the part file's current length instead.
		session.put("totalBytesSent", session.optLong("totalBytesSent") - (resumed ? session.optLong("fileBytesSent") : 0) + part.length()).put("fileBytesSent", part.length());
		if (!get(StorageStream.url(info(session, f.getString("id")), null), part, session) || stop)
			return;
		String mime = pcloud.a.b.o.mimeOf(f.getString("name"));
		String tab = mime.startsWith("image/") ? "PHOTO" : mime.startsWith("video/") ? "VIDEO" : mime.startsWith("audio/") ? "MUSIC" : "FILE";
		// Only the last path element of the file's name is used under the save folder.
		File target = a.h.a_2.l(new File(pcloud.a.c.a_2.saveFolder(tab, account), new File(f.getString("name")).getName()).getPath());
		FileUtils.moveFile(part, target);
	}

	/** Fetches url into file, from the bytes it already holds; counts them in the session when given. False when stopped. */
	boolean get(String url, File file, JSONObject session) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (file.length() > 0)
			c.setRequestProperty("Range", "bytes=" + file.length() + "-");
		int status = c.getResponseCode();
		if (status != 200 && status != 206)
			throw new Code(String.valueOf(status));
		// A 200 sends the whole file again, so this file's counted bytes are taken back out of the
		// total and fileBytesSent restarts at 0.
		if (status == 200 && session != null)
			session.put("totalBytesSent", session.optLong("totalBytesSent") - session.optLong("fileBytesSent")).put("fileBytesSent", 0L);
		try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// On a 206 the bytes held are kept and appended to; on a 200 the file is truncated to
			// 0.
			out.setLength(status == 206 ? file.length() : 0);
			out.seek(out.length());
			copy(in::read, out::write, session);
		}
		return !stop;
	}

	/**
	 * Reader and Writer let copy take method references of either a stream or a RandomAccessFile.
	 */
	interface Reader
	{
		int read(byte[] b) throws IOException;
	}

	interface Writer
	{
		void write(byte[] b, int off, int len) throws IOException;
	}

	private void copy(Reader in, Writer out, JSONObject session) throws IOException
	{
		byte[] buf = new byte[65536];
		// Ends on a stop, or when read returns −1 at the end of the stream.
		for (int k; !stop && (k = in.read(buf)) > 0;)
		{
			out.write(buf, 0, k);
			if (session != null)
				session.put("totalBytesSent", session.optLong("totalBytesSent") + k).put("fileBytesSent", session.optLong("fileBytesSent") + k);
		}
	}

	/** A failure with the code the session keeps (the gateway's HTTP status). */
	static class Code extends IOException
	{
		/**
		 * A Code is an IOException, so run records it as NETWORK with the HTTP status as its stop
		 * code.
		 */
		Code(String code)
		{
			super(code);
		}
	}
}
