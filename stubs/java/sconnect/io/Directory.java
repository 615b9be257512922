package sconnect.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the outside directory-listing library: one page of a folder as JSON text,
 * {"files":[entry text...], totalCount, path, isRoot, dirRevision}, where each entry is the JSON text
 * of {name, isDirectory, uri (URL-safe Base64 of the path), mtime, fileSize}.
 */
public class Directory
{
	/** Folders with more entries than this are refused ("ManyFileList"). */
	static final int MAX_ENTRIES = 20000;

	/**
	 * Lists dir: entries whose name contains search, sorted, only folders if onlyDirs; a page of
	 * maxItems after the entry named fileName (before it when maxItems is negative). isRoot tells the
	 * client it cannot go above. "" when the folder cannot be read.
	 */
	public static String readDirectory(String dir, String fileName, int maxItems, String search, String sort, boolean isRoot,
			boolean onlyDirs) throws Exception
	{
		File folder = new File(dir);
		File[] all = folder.listFiles();
		if (all == null)
			return "";
		if (all.length > MAX_ENTRIES)
			throw new Exception("ManyFileList");
		List<File> files = new ArrayList<File>();
		for (File f : all)
			if (!f.isHidden() && (!onlyDirs || f.isDirectory())
					&& (search == null || search.isEmpty() || f.getName().toLowerCase().contains(search.toLowerCase())))
				files.add(f);
		files.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(order(sort)));
		int at = -1;
		for (int i = 0; fileName != null && !fileName.isEmpty() && i < files.size(); i++)
			if (files.get(i).getName().equals(fileName))
				at = i;
		int from = maxItems >= 0 ? at + 1 : Math.max(0, (at < 0 ? files.size() : at) + maxItems);
		int to = maxItems >= 0 ? (int) Math.min(files.size(), (long) from + maxItems) : (at < 0 ? files.size() : at);
		JSONArray page = new JSONArray();
		for (File f : files.subList(Math.min(from, to), to))
			page.put(new JSONObject().put("name", f.getName()).put("isDirectory", f.isDirectory()).put("uri", uri(f.getPath()))
					.put("mtime", f.lastModified()).put("fileSize", f.isDirectory() ? 0 : f.length()).toString());
		return new JSONObject().put("files", page).put("totalCount", files.size()).put("path", uri(folder.getPath()))
				.put("isRoot", String.valueOf(isRoot)).put("dirRevision", folder.lastModified()).toString();
	}

	static String uri(String path)
	{
		return Base64.encodeBase64URLSafeString(path.getBytes(StandardCharsets.UTF_8));
	}

	static Comparator<File> order(String sort)
	{
		Comparator<File> name = Comparator.comparing((File f) -> f.getName().toLowerCase());
		switch (sort == null ? "" : sort.toUpperCase())
		{
			case "OLD": return Comparator.comparingLong(File::lastModified).thenComparing(name);
			case "FILE_TYPE": return Comparator.comparing((File f) -> FilenameUtils.getExtension(f.getName()).toLowerCase()).thenComparing(name);
			case "ATOZ": return name;
			case "ZTOA": return name.reversed();
			case "ASC_SIZE": return Comparator.comparingLong(File::length).thenComparing(name);
			case "DESC_SIZE": return Comparator.comparingLong(File::length).reversed().thenComparing(name);
			default: return Comparator.comparingLong(File::lastModified).reversed().thenComparing(name);
		}
	}
}
