package pcloud.a.a;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The worker of a download-and-action session: reads the answer of the source into the download
 * cache (pcloud.g.Settings.downloadFolder), keeping the session's status (RECEIVING, COMPLETED, STOPPED, FAILED) and
 * bytes, then has the desktop agent open the file.
 */
public class DownloadActionWorker extends Thread
{
	private static final Logger log = LoggerFactory.getLogger(DownloadActionWorker.class);
	private final JSONObject session;
	private final CloseableHttpResponse source;
	private final File target;
	private volatile boolean stop;

	public DownloadActionWorker(JSONObject session, CloseableHttpResponse source, File target)
	{
		super("DownloadAndAction");
		setDaemon(true);
		this.session = session;
		this.source = source;
		this.target = target;
	}

	/** Stops the download; the part read so far is dropped. */
	public void halt()
	{
		stop = true;
		try
		{
			source.close();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void run()
	{
		File part = new File(target.getPath() + ".part");
		try (InputStream in = source.getEntity().getContent(); OutputStream out = Files.newOutputStream(part.toPath()))
		{
			byte[] buf = new byte[65536];
			long got = 0;
			for (int n; !stop && (n = in.read(buf)) != -1; )
			{
				out.write(buf, 0, n);
				synchronized (session)
				{
					session.put("receivedBytes", got += n);
				}
			}
			out.close();
			if (!stop)
			{
				Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				session.put("status", "COMPLETED");
				asp.d.DesktopAgent.send("FILE_PLAY", target.getPath());
			}
		}
		catch (Exception e)
		{
			if (!stop)
			{
				log.error("download " + session.optString("id") + ": " + e);
				session.put("status", "FAILED").put("result", "-70637A");
			}
		}
		finally
		{
			part.delete();
			halt();
		}
	}
}
