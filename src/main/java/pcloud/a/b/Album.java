package pcloud.a.b;

/**
 * An album: the songs with one album title.
 */
public class Album extends p
{
	public Album(String id, String title)
	{
		super(EntryKind.e, id, title);
	}

	public String a()
	{
		return title;
	}

	/** The artist of its first song. */
	public String c()
	{
		synchronized (items)
		{
			return items.isEmpty() ? "" : ((o) items.get(0)).y();
		}
	}

	public String d()
	{
		return letter(title);
	}

	public String f()
	{
		return art();
	}

	public int g()
	{
		return items.size();
	}
}
