package pcloud.g;

/**
 * Manager of this PC's own DLNA media server.
 */
public class a_2
{
	private static a_2 instance;

	public static synchronized a_2 b()
	{
		if (instance == null)
			instance = new a_2();
		return instance;
	}

	/** Starts the media server. */
	public void a()
	{
	}
}
