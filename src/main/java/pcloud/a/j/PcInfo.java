package pcloud.a.j;

import org.json.JSONObject;

import sconnect.system.OS;

/**
 * Information about this PC.
 */
public class PcInfo
{
	/** This PC for the account: "store" is a JSON text of the drive letter of each save folder (Windows). */
	public static JSONObject info(String acct)
	{
		JSONObject store = new JSONObject();
		for (String tab : new String[] { "video", "photo", "music", "file" })
		{
			String dir = pcloud.a.c.a_2.saveFolder(tab, acct);
			store.put(tab, OS.getType() == OS.OSType.Windows && dir != null && dir.length() > 1 && dir.charAt(1) == ':' ? dir.substring(0, 1) : "");
		}
		return new JSONObject().put("store", store.toString()).put("name", name()).put("peerId", pcloud.a.c.a_2.d())
				.put("MAC", pcloud.g.ProgramInfo.mac()).put("version", pcloud.g.ProgramInfo.version()).put("os", OS.getType().name());
	}

	/** This PC's name, as registered with the presence server. */
	public static String name()
	{
		return pcloud.g.Settings.get("name", System.getProperty("user.name", ""));
	}

	/** What this PC can do: transcode video (the codec pack, Windows), remote wake-up. */
	public static JSONObject capabilities()
	{
		return new JSONObject().put("transcoding", !pcloud.g.c.CodecPack.codecFolder(false).isEmpty()).put("remoteWakeup", c.a.a.WakeUpClient.instance().hasMacAddress());
	}
}
