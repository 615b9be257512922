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
	public static String f;
	/** log folder */
	public static String g;
	/** download-and-action cache folder */
	public static String h;
	/** temporary files */
	public static String i;
	/** live log4j.properties */
	public static String p;
	/** log level code: 2 error, 4 info, 5 debug */
	public static int q = 2;
	/** default folder of the installer */
	public static String z;
	/** play-list file handed to the desktop agent for local media */
	public static String A;
	/** play-list file handed to the desktop agent for remote media */
	public static String B;

	private static final Properties settings = new Properties();

	static
	{
		f = System.getProperty("pcloud.data", System.getProperty("user.home") + File.separator + ".pcloud");
		new File(f).mkdirs();
		File file = new File(f, "settings.properties");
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
		g = f + File.separator + "log";
		i = f + File.separator + "temp";
		h = f + File.separator + "download";
		z = f + File.separator + "installer";
		A = i + File.separator + "localPlayList.m3u";
		B = i + File.separator + "remotePlayList.m3u";
		new File(g).mkdirs();
		new File(i).mkdirs();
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
			try (OutputStream out = new FileOutputStream(new File(f, "settings.properties")))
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
	public static String l()
	{
		return get("logLevel", "");
	}

	/** The HTTP port of this program. */
	public static int port()
	{
		return Integer.parseInt(get("port", "16720"));
	}
}
