package pcloud.a.j;

import org.json.JSONObject;

import sconnect.system.OS;

/**
 * Information about this PC.
 */
public class g
{
	/** This PC for the account: "store" is a JSON text of the drive letter of each save folder (Windows). */
	public static JSONObject a(String acct)
	{
		JSONObject store = new JSONObject();
		for (String tab : new String[] { "video", "photo", "music", "file" })
		{
			String dir = pcloud.a.c.a_2.a(tab, acct);
			store.put(tab, OS.getType() == OS.OSType.Windows && dir != null && dir.length() > 1 && dir.charAt(1) == ':' ? dir.substring(0, 1) : "");
		}
		return new JSONObject().put("store", store.toString());
	}
}
