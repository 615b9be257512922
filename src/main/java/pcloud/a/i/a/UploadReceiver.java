package pcloud.a.i.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import pcloud.a.n.SessionStatus;
import pcloud.g.Settings;
import sconnect.system.OS;

/**
 * Receiver of a device-to-device upload: streams the files of the multipart request through temp
 * files into the save folder; on resume the first file continues in the resume buffer.
 */
public class UploadReceiver extends ServletFileUpload
{
	private final String sid;
	private final boolean resume;
	private String drive;
	private volatile boolean stopped, cancelled;

	public UploadReceiver(TempFileItemFactory factory, String sid, boolean resume)
	{
		super(factory);
		this.sid = sid;
		this.resume = resume;
		setHeaderEncoding("UTF-8");
	}

	/** The drive letter of the save folder, for the free-space check. */
	public void setDrive(String driveLetter)
	{
		drive = driveLetter;
	}

	public void setListener(SaveProgressListener listener)
	{
		setProgressListener(listener);
	}

	/** Receives the files of the request into saveDir. */
	public void receive(HttpServletRequest req, String saveDir, String peer) throws FileUploadException
	{
		JSONObject session = pcloud.a.n.t.a(sid, false, peer);
		if (session == null)
			throw new FileUploadException("no session " + sid);
		File dir = new File(saveDir);
		dir.mkdirs();
		if ((drive == null ? dir : new File(drive + ":" + File.separator)).getUsableSpace() < req.getContentLengthLong())
			throw new FileUploadException("DiskFull");
		session.put("status", "SENDING").put("stopReason", "NULL").put("stopReasonCode", "NULL");
		pcloud.a.n.t.b(sid, peer);
		int received = resume ? session.optInt("receivedFiles") : 0;
		boolean append = resume;
		File temp = null;
		try
		{
			FileItemIterator it = getItemIterator(req);
			while (it.hasNext())
			{
				FileItemStream item = it.next();
				if (item.isFormField())
					continue;
				String name = FilenameUtils.getName(item.getName());
				File dest = new File(dir, name);
				if (name.getBytes(StandardCharsets.UTF_8).length > 255 || OS.getType() == OS.OSType.Windows && dest.getAbsolutePath().length() >= 260)
					throw new FileUploadException("FilePath Length is Too Long");
				String tempName = a.h.a_2.n(append ? "resume_" + sid + ".res" : sid + "_" + received);
				temp = new File(Settings.tempFolder, tempName);
				session.put("interTempFile", tempName);
				pcloud.a.n.t.b(sid, peer);
				// left open on a stop: closing it would read the rest of the part
				InputStream in = item.openStream();
				try (OutputStream out = new FileOutputStream(temp, append))
				{
					byte[] buf = new byte[65536];
					for (int n; (n = in.read(buf)) != -1;)
					{
						if (stopped |= "STOPPED".equals(session.optString("status")))
							throw new IOException("stopped");
						out.write(buf, 0, n);
					}
				}
				FileUtils.moveFile(temp, a.h.a_2.l(dest.getPath()));
				session.put("receivedFiles", ++received);
				pcloud.a.n.t.b(sid, peer);
				append = false;
			}
		}
		catch (FileUploadException e)
		{
			if ("FilePath Length is Too Long".equals(e.getMessage()))
				throw e;
			failed(e, temp, peer);
		}
		catch (IOException e)
		{
			failed(e, temp, peer);
		}
	}

	/** A broken transfer: kept as it is when it was stopped on purpose, else a network failure. */
	private void failed(Exception e, File temp, String peer) throws FileUploadException
	{
		if (cancelled && temp != null)
			temp.delete();
		JSONObject now = pcloud.a.n.t.a(sid, false, peer);
		if (stopped || now != null && "STOPPED".equals(now.optString("status")))
			return;
		throw new FileUploadException("NTCLIoException", e);
	}

	/** Force stop: the sender asked, the partial file stays for a resume. */
	public void forceStop(String peer)
	{
		stopped = true;
		SessionStatus.setStatus(sid, "STOPPED", "NETWORK", "-910512", false, peer);
	}

	/** Cancel: stops and drops the partial file. */
	public void cancel(String peer)
	{
		cancelled = true;
		stopped = true;
		SessionStatus.setStatus(sid, "STOPPED", "CANCEL", "NULL", false, peer);
	}
}
