package pcloud.g;

import java.io.File;

/**
 * System folders of the OS and of the installation, and the lazy-start threshold.
 */
public class SystemFolders
{
	private static String env(String name)
	{
		String v = System.getenv(name);
		return v == null ? "" : v;
	}

	/** SystemRoot */
	public static String systemRoot()
	{
		return env("SystemRoot");
	}

	/** ProgramFiles */
	public static String programFiles()
	{
		return env("ProgramFiles");
	}

	/** windir */
	public static String windowsFolder()
	{
		return env("windir");
	}

	/** ProgramFiles(x86) */
	public static String programFilesX86()
	{
		return env("ProgramFiles(x86)");
	}

	/** Installation folder: the setting "install", else the folder the program's classes are loaded from. */
	public static String installFolder()
	{
		String dir = Settings.get("install", null);
		if (dir != null)
			return dir;
		try
		{
			File code = new File(SystemFolders.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return code.isDirectory() ? code.getPath() : code.getParent();
		}
		catch (Exception e)
		{
			return System.getProperty("user.dir");
		}
	}

	/** Folder holding the default log4j.properties of the installation. */
	public static String log4jFolder()
	{
		return installFolder();
	}

	/** Milliseconds of OS uptime before the program starts (setting "lazyStart", default 0). */
	public static long lazyStart()
	{
		try
		{
			return Long.parseLong(Settings.get("lazyStart", "0"));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
