package pcloud.c;

/**
 * Adds a file just received to the media library of the folders holding it.
 */
public class ReceivedFileIndexer implements Runnable
{
	private final String path;

	public ReceivedFileIndexer(String path)
	{
		this.path = path;
	}

	public void run()
	{
		b_2.fileAdded(path);
	}
}
