package pcloud.a.g;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File selections of the FILE tab.
 */
public class FileSelections
{
	/**
	 * The files of a selection {path (Base64), status, items[names]}: INCLUDE gives the named entries
	 * of the folder, EXCLUDE every file of the folder but those.
	 */
	public static ArrayList<File> files(JSONObject selection)
	{
		File dir = new File(new String(Base64.decodeBase64(selection.getString("path")), StandardCharsets.UTF_8).trim());
		JSONArray items = selection.getJSONArray("items");
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < items.length(); i++)
			names.add(items.getString(i));
		ArrayList<File> list = new ArrayList<File>();
		if ("INCLUDE".equalsIgnoreCase(selection.getString("status")))
		{
			for (String name : names)
				if (new File(dir, name).exists())
					list.add(new File(dir, name));
		}
		else
		{
			File[] all = dir.listFiles();
			for (int i = 0; all != null && i < all.length; i++)
				if (all[i].isFile() && !names.contains(all[i].getName()))
					list.add(all[i]);
		}
		return list;
	}

	/** Every file in the account's FILE save folder and below. */
	public static ArrayList<File> savedFiles(String acct)
	{
		String dir = saveFolder(acct);
		return dir == null || !new File(dir).isDirectory() ? new ArrayList<File>()
				: new ArrayList<File>(org.apache.commons.io.FileUtils.listFiles(new File(dir), null, true));
	}

	/** The account's FILE save folder, or null. */
	public static String saveFolder(String acct)
	{
		return pcloud.a.c.a_2.saveFolder("FILE", acct);
	}
}
