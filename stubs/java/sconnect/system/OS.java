package sconnect.system;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the outside OS helper library: the OS type from os.name, the tick count from the
 * OS uptime, and an information line in the log.
 */
public class OS
{
	private static final Logger log = LoggerFactory.getLogger(OS.class);

	public enum OSType
	{
		Windows, MAC_OS_X, Linux, Unknown
	}

	public static OSType getType()
	{
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows"))
			return OSType.Windows;
		if (name.startsWith("mac"))
			return OSType.MAC_OS_X;
		if (name.contains("linux"))
			return OSType.Linux;
		return OSType.Unknown;
	}

	/** Milliseconds since the OS booted; the JVM's uptime where the OS gives none. */
	public static long getTickCount()
	{
		File uptime = new File("/proc/uptime");
		if (uptime.isFile())
		{
			try
			{
				String first = new String(Files.readAllBytes(uptime.toPath()), StandardCharsets.US_ASCII).trim().split("\\s+")[0];
				return (long) (Double.parseDouble(first) * 1000);
			}
			catch (Exception e)
			{
				log.debug(e.getMessage());
			}
		}
		return java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public static void info()
	{
		Runtime rt = Runtime.getRuntime();
		log.error("OS : " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
				+ ", Java " + System.getProperty("java.version") + ", max memory " + (rt.maxMemory() >> 20) + "MB, processors "
				+ rt.availableProcessors());
	}
}
