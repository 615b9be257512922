package pcloud.a.j;

/**
 * The registry of the media servers and renderers that the UPnP control point found.
 */
public class a_2
{
	private static a_2 instance;

	public static synchronized a_2 a()
	{
		if (instance == null)
			instance = new a_2();
		return instance;
	}
}
