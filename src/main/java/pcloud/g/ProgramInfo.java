package pcloud.g;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;

/**
 * Program version and the MAC addresses of this machine; the chosen MAC is kept in the settings.
 */
public class ProgramInfo
{
	private static final HashSet<String> macs = new HashSet<String>();

	/** The program version. */
	public static String version()
	{
		Package p = ProgramInfo.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		return v == null ? "1.7.00" : v;
	}

	/** Reads every hardware address of the network interfaces (lowercase hex, ':' separated). */
	public static void readMacs()
	{
		HashSet<String> found = new HashSet<String>();
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
				{
					if (sb.length() > 0)
						sb.append(':');
					sb.append(String.format("%02x", b));
				}
				found.add(sb.toString());
			}
		}
		catch (Exception e)
		{
		}
		synchronized (macs)
		{
			macs.clear();
			macs.addAll(found);
		}
		String cur = mac();
		if ((cur == null || cur.isEmpty() || !found.contains(cur)) && !found.isEmpty())
			setMac(Collections.min(found));
	}

	/** All MAC addresses of this machine. */
	public static HashSet macs()
	{
		synchronized (macs)
		{
			return new HashSet<String>(macs);
		}
	}

	/** The MAC address that identifies this PC. */
	public static String mac()
	{
		return Settings.get("mac", "");
	}

	public static void setMac(String mac)
	{
		Settings.set("mac", mac);
	}
}
