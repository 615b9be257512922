/*
 * Maps MIME types to file extensions through a flat table of type and extension pairs.
 */
package pcloud.g;

/**
 * File name helpers.
 */
public class FileNames
{
	/**
	 * Even indexes hold MIME types and the next index their extension; several types share one
	 * extension, as audio/wav and audio/x-wav both give wav.
	 */
	private static final String[] EXT = { "audio/mpeg", "mp3", "audio/mp4", "m4a", "audio/x-m4a", "m4a", "audio/wav", "wav", "audio/x-wav", "wav", "audio/flac",
			"flac", "audio/x-ms-wma", "wma", "audio/ogg", "ogg", "image/jpeg", "jpg", "image/png", "png", "image/gif", "gif", "image/bmp", "bmp", "video/mp4", "mp4",
			"video/mpeg", "mpg", "video/x-msvideo", "avi", "video/avi", "avi", "video/x-matroska", "mkv", "video/x-ms-wmv", "wmv", "video/quicktime", "mov",
			"video/3gpp", "3gp", "video/x-flv", "flv", "text/plain", "txt", "application/pdf", "pdf" };

	/** The file extension of a MIME type ("image/jpeg" gives "jpg"), "" when unknown. */
	public static String extensionOf(String mime)
	{
		// Steps over the pairs; the match ignores case and surrounding spaces, so " IMAGE/PNG "
		// gives png.
		for (int k = 0; mime != null && k < EXT.length; k += 2)
			if (EXT[k].equalsIgnoreCase(mime.trim()))
				return EXT[k + 1];
		// A null or unlisted type gives "".
		return "";
	}
}
