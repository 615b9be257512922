package pcloud.g;

import java.text.SimpleDateFormat;

/**
 * Dates as the API writes them ("yyyy-MM-dd HH:mm:ss", local time).
 */
public class ApiDates
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The date of the milliseconds, "" for 0. */
	public static String format(long millis)
	{
		return millis <= 0 ? "" : new SimpleDateFormat(FORMAT).format(millis);
	}

	/** The milliseconds of a date written by a(long) or as a DLNA date ("2013-05-01T10:20:30", "2013-05-01"), 0 when it is none. */
	public static long parse(String date)
	{
		try
		{
			return new SimpleDateFormat(FORMAT).parse((date + " 00:00:00").replace('T', ' ').substring(0, 19)).getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
