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

	/** The error codes of each media list: its base, then 0 maxItems 0, 1 maxItems past 300, 2 unknown sort, 3 bad jumpIndex. */
	private static final String[] LISTS = { "document -60441", "images -6043A", "clips -6043C", "songs -60432",
			"albums -60434", "artists -60436", "genres -60438" };

	/** Checks the parameters of a media list: "OK" or the list's error code. */
	public static String a(String list, int maxItems, String sort, String jumpIndex, String search, String searchAll)
	{
		String base = "-6043";
		for (String l : LISTS)
			if (l.startsWith(list + " "))
				base = l.substring(l.indexOf(' ') + 1);
		boolean groups = list.equals("albums") || list.equals("artists") || list.equals("genres");
		if (maxItems == 0)
			return base + "0";
		if (maxItems < -300 || maxItems > 300)
			return base + "1";
		if (sort != null && !sort.isEmpty() && !"ATOZ".equalsIgnoreCase(sort) && !"ZTOA".equalsIgnoreCase(sort)
				&& (groups || !"RECENT".equalsIgnoreCase(sort)))
			return base + "2";
		if (jumpIndex != null && jumpIndex.codePointCount(0, jumpIndex.length()) > 1)
			return base + "3";
		return "OK";
	}

	/** Whether a sort code orders downwards (RECENT: newest first, ZTOA). */
	public static boolean e(String sort)
	{
		return "RECENT".equalsIgnoreCase(sort) || "ZTOA".equalsIgnoreCase(sort);
	}

	/** The library's order key of a sort code: "Date" for RECENT, else "Title". */
	public static String f(String sort)
	{
		return "RECENT".equalsIgnoreCase(sort) ? "Date" : "Title";
	}

	/** The image format (for ImageIO) of a mime type. */
	public static String r(String mime)
	{
		String m = mime == null ? "" : mime.toLowerCase();
		return m.contains("png") ? "png" : m.contains("gif") ? "gif" : m.contains("bmp") ? "bmp" : "jpg";
	}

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

	/** The API result code of a UPnP fault: "-608" and the UPnP error code (701 gives "-608701"). */
	public static String a(int upnpErrorCode, String context)
	{
		return "-608" + upnpErrorCode;
	}

	/** Milliseconds of a UPnP time "H+:MM:SS[.F+]", -1 when it is none. */
	public static long millis(String time)
	{
		if (time == null || !time.trim().matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?"))
			return -1;
		String[] t = time.trim().split(":");
		return (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60) * 1000 + Math.round(Double.parseDouble(t[2]) * 1000);
	}

	/** The UPnP time "H:MM:SS" of milliseconds. */
	public static String upnpTime(long millis)
	{
		long sec = millis / 1000;
		return String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	// ---- device

	/** Whether a value is allowed for a parameter of an API: the sorts of "files", the statuses of "files.info". */
	public static boolean a(String api, String value)
	{
		String allowed = api.equals("files") ? "RECENT|OLD|FILE_TYPE|ATOZ|ZTOA|ASC_SIZE|DESC_SIZE" : api.equals("files.info") ? "INCLUDE|EXCLUDE" : "";
		return value != null && value.toUpperCase().matches(allowed);
	}

	/** The version file of the version server: {@code <version><latest>1.7.01</latest><installer>URL</installer></version>}. */
	public static org.w3c.dom.Element versionFile(String versionServerUrl) throws Exception
	{
		java.net.URLConnection c = new java.net.URL(versionServerUrl).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try (java.io.InputStream in = c.getInputStream())
		{
			return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	/** Whether this program is as new as the latest version the version server names; throws when it cannot be read. */
	public static boolean o(String versionServerUrl) throws Exception
	{
		String[] latest = versionFile(versionServerUrl).getElementsByTagName("latest").item(0).getTextContent().trim().split("\\.");
		String[] mine = pcloud.g.ProgramInfo.version().split("\\.");
		for (int i = 0; i < Math.max(latest.length, mine.length); i++)
		{
			int l = i < latest.length ? Integer.parseInt(latest[i]) : 0, m = i < mine.length ? Integer.parseInt(mine[i]) : 0;
			if (l != m)
				return m > l;
		}
		return true;
	}
}
