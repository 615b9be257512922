package pcloud.g;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings: data, log and temp folders, and the settings file
 * (<data folder>/settings.properties). A system property "pcloud.<key>" overrides a key; the data
 * folder itself comes from the system property "pcloud.data".
 */
public class Settings
{
	/** data folder: settings, the lock file, log4j.properties */
	public static String dataFolder;
	/** log folder */
	public static String logFolder;
	/** download-and-action cache folder */
	public static String downloadFolder;
	/** temporary files */
	public static String tempFolder;
	/** live log4j.properties */
	public static String log4jFile;
	/** log level code: 2 error, 4 info, 5 debug */
	public static int logLevel = 2;
	/** default folder of the installer */
	public static String installerFolder;
	/** play-list file handed to the desktop agent for local media */
	public static String A;
	/** play-list file handed to the desktop agent for remote media */
	public static String B;

	private static final Properties settings = new Properties();

	static
	{
		dataFolder = System.getProperty("pcloud.data", System.getProperty("user.home") + File.separator + ".pcloud");
		new File(dataFolder).mkdirs();
		File file = new File(dataFolder, "settings.properties");
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
			catch (Exception e)
			{
				System.err.println("settings: " + e.getMessage());
			}
		}
		logFolder = dataFolder + File.separator + "log";
		tempFolder = dataFolder + File.separator + "temp";
		downloadFolder = dataFolder + File.separator + "download";
		installerFolder = dataFolder + File.separator + "installer";
		A = tempFolder + File.separator + "localPlayList.m3u";
		B = tempFolder + File.separator + "remotePlayList.m3u";
		new File(logFolder).mkdirs();
		new File(tempFolder).mkdirs();
	}

	/** One setting: the system property pcloud.key, else the settings file, else def. */
	public static String get(String key, String def)
	{
		String v = System.getProperty("pcloud." + key);
		if (v != null)
			return v;
		synchronized (settings)
		{
			return settings.getProperty(key, def);
		}
	}

	/** Stores one setting in the settings file. */
	public static void set(String key, String value)
	{
		synchronized (settings)
		{
			settings.setProperty(key, value);
			try (OutputStream out = new FileOutputStream(new File(dataFolder, "settings.properties")))
			{
				settings.store(out, "");
			}
			catch (Exception e)
			{
				System.err.println("settings: " + e.getMessage());
			}
		}
	}

	/** Log level named in the settings: "error", "info", "debug" or "". */
	public static String logLevelName()
	{
		return get("logLevel", "");
	}

	/** The HTTP port of this program. */
	public static int port()
	{
		return Integer.parseInt(get("port", "16720"));
	}
}
