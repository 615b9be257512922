package pcloud.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The installation folder, and the install folder of the codec pack that the video transcoding
 * needs, read from the Windows registry.
 */
public class SystemUtils
{
	public static String getUploaderDir()
	{
		return pcloud.g.SystemFolders.installFolder();
	}

	/** The codec pack's install folder, or "" when it is not installed. */
	public static String getWindowsPath()
	{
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
								return dir;
						}
					}
				}
				p.waitFor();
			}
			catch (Exception e)
			{
			}
		}
		return "";
	}
}
