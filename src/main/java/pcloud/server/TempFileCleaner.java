package pcloud.server;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the program's temporary files: all of them at start, then every hour those older than a day.
 */
public class TempFileCleaner implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger(TempFileCleaner.class);
	static final long DAY = 24 * 3600 * 1000L;

	public void run()
	{
		long maxAge = 0;
		while (true)
		{
			File[] files = new File(pcloud.g.Settings.tempFolder).listFiles();
			long now = System.currentTimeMillis();
			if (files != null)
				for (File f : files)
					if (now - f.lastModified() >= maxAge && FileUtils.deleteQuietly(f))
						log.info("deleted " + f);
			maxAge = DAY;
			try
			{
				Thread.sleep(3600 * 1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
