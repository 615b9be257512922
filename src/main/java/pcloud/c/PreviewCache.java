package pcloud.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Cache of the large previews of media files, kept in the temp folder by the MD5 of the file path.
 */
public class PreviewCache
{
	private static PreviewCache instance;

	public static synchronized PreviewCache instance()
	{
		if (instance == null)
			instance = new PreviewCache();
		return instance;
	}

	/** The cached large preview of the file, or null when there is none. */
	public InputStream preview(String filePath)
	{
		File cached = new File(pcloud.g.Settings.tempFolder, "preview_" + org.apache.commons.codec.digest.DigestUtils.md5Hex(filePath) + ".jpg");
		try
		{
			return cached.isFile() ? new FileInputStream(cached) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
