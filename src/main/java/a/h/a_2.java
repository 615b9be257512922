package a.h;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small utilities shared by the resources: hashes, error codes, list-parameter checks.
 */
public class a_2
{
	private static final Logger log = LoggerFactory.getLogger(a_2.class);

	/** MD5 hex of the string (ETags, temp file names). */
	public static String n(String s)
	{
		return DigestUtils.md5Hex(s == null ? "" : s);
	}

	/** Logs a failure and gives the error code that the caller returns as its result. */
	public static String a(String code, String message, Throwable cause)
	{
		log.error(code + " : " + message + (cause == null ? "" : " (" + cause + ")"));
		return code;
	}

	// ---- library

	// ---- transfer

	/** The file of that path, or when it exists the first free "name (n).ext" beside it. */
	public static java.io.File l(String path)
	{
		java.io.File file = new java.io.File(path);
		String base = org.apache.commons.io.FilenameUtils.getBaseName(path), ext = org.apache.commons.io.FilenameUtils.getExtension(path);
		for (int i = 1; file.exists(); i++)
			file = new java.io.File(file.getParentFile(), base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
		return file;
	}

	// ---- UPnP

	// ---- device
}
