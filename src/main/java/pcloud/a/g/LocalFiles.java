package pcloud.a.g;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes files for the FILE tab, and lists the roots of this PC ("my computer").
 */
public class LocalFiles
{
	private static final Logger log = LoggerFactory.getLogger(LocalFiles.class);
	private static final LocalFiles instance = new LocalFiles();

	public static LocalFiles instance()
	{
		return instance;
	}

	/** Deletes the file or folder with all it holds; the libraries sharing it read their folders again. */
	public boolean delete(File file)
	{
		boolean done = file.isDirectory() ? FileUtils.deleteQuietly(file) : file.delete();
		if (done)
			pcloud.c.b_2.fileAdded(file.getPath());
		else
			log.error("cannot delete " + file);
		return done;
	}

	/** The name reported for a file that could not be deleted. */
	public String failedName(File file)
	{
		return file.getName();
	}

	/**
	 * The roots of this PC as folder entries {name, isDirectory, uri, mtime, fileSize}: the user's home
	 * folder when home is set, then the drives or volumes (those that cannot be read only when unready).
	 */
	public static List<JSONObject> roots(boolean home, boolean unready)
	{
		List<File> roots = new ArrayList<File>();
		if (home)
			roots.add(new File(System.getProperty("user.home")));
		File volumes = new File("/Volumes");
		File[] drives = volumes.isDirectory() ? volumes.listFiles() : File.listRoots();
		for (int k = 0; drives != null && k < drives.length; k++)
			if (unready || drives[k].canRead())
				roots.add(drives[k]);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (File f : roots)
			list.add(new JSONObject().put("name", f.getName().isEmpty() ? f.getPath() : f.getName()).put("isDirectory", true)
					.put("uri", Base64.encodeBase64URLSafeString(f.getPath().getBytes(StandardCharsets.UTF_8))).put("mtime", f.lastModified())
					.put("fileSize", 0));
		return list;
	}
}
