package pcloud.c;

/**
 * Adds a file just received to the media library of the folders holding it.
 */
public class a_2 implements Runnable
{
	private final String path;

	public a_2(String path)
	{
		this.path = path;
	}

	public void run()
	{
		b_2.fileAdded(path);
	}
}
