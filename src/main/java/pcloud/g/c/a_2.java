package pcloud.g.c;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import sconnect.system.OS;

/**
 * Install folder of the codec pack that the video transcoding needs, read from the Windows
 * registry; "" when it is not installed or on another OS.
 */
public class a_2
{
	private static String cached;

	public static synchronized String a(boolean force)
	{
		if (cached != null && !force)
			return cached;
		cached = "";
		if (OS.getType() != OS.OSType.Windows)
			return cached;
		for (String key : new String[] { "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\KLiteCodecPack_is1",
				"HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\KLiteCodecPack_is1" })
		{
			try
			{
				Process p = new ProcessBuilder("reg", "query", key, "/v", "InstallLocation").redirectErrorStream(true).start();
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
				{
					String line;
					while ((line = r.readLine()) != null)
					{
						int i = line.indexOf("REG_SZ");
						if (line.trim().startsWith("InstallLocation") && i > 0)
						{
							String dir = line.substring(i + 6).trim();
							if (new File(dir).isDirectory())
								return cached = dir;
						}
					}
				}
				p.waitFor();
			}
			catch (Exception e)
			{
			}
		}
		return cached;
	}
}
