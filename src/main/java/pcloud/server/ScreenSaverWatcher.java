/*
 * Checks every ten seconds whether a screen saver process runs and keeps the answer in
 * screenSaverRuns for the package. running lists processes with tasklist on Windows or ps on macOS
 * and searches the output for a marker; on any other OS it answers false.
 */
package pcloud.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.OS;

/**
 * Watches whether the screen saver runs (a running *.scr on Windows, ScreenSaverEngine on macOS)
 * and keeps the state in screenSaverRuns.
 */
public class ScreenSaverWatcher implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger(ScreenSaverWatcher.class);
	/** the screen saver runs */
	static volatile boolean screenSaverRuns;

	static boolean running()
	{
		String[] cmd;
		String marker;
		if (OS.getType() == OS.OSType.Windows)
		{
			cmd = new String[] { "tasklist", "/FO", "CSV", "/NH" };
			// tasklist's CSV output quotes each image name, so the marker requires a name ending
			// in .scr right before the closing quote.
			marker = ".scr\"";
		}
		else if (OS.getType() == OS.OSType.MAC_OS_X)
		{
			cmd = new String[] { "ps", "-A", "-o", "comm" };
			marker = "ScreenSaverEngine";
		}
		else
			return false;
		try
		{
			Process p = Runtime.getRuntime().exec(cmd);
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				String line;
				while ((line = r.readLine()) != null)
					if (line.toLowerCase().contains(marker.toLowerCase()))
						return true;
			}
		}
		catch (Exception e)
		{
			// A command that cannot run or be read counts as no screen saver.
			log.debug(e.getMessage());
		}
		return false;
	}

	public void run()
	{
		while (true)
		{
			boolean now = running();
			// Only a change is logged, and since the field starts false, the first poll that finds
			// a saver logs "started".
			if (now != screenSaverRuns)
				log.info("screen saver " + (now ? "started" : "ended"));
			screenSaverRuns = now;
			try
			{
				Thread.sleep(10000);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the watcher.
				return;
			}
		}
	}
}
