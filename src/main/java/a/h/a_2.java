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

	// ---- UPnP

	/** The API result code of a UPnP fault: "-608" and the UPnP error code (701 gives "-608701"). */
	public static String a(int upnpErrorCode, String context)
	{
		return "-608" + upnpErrorCode;
	}

	// ---- device
}
