package pcloud.c;

/**
 * The media library of each account over its shared folders.
 */
public class b_2
{
	/** Starts the library: the first scan of the shared folders. */
	public static void a()
	{
	}
}
