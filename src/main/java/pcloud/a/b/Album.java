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

	public String title()
	{
		return title;
	}

	/** The artist of its first song. */
	public String artist()
	{
		synchronized (items)
		{
			return items.isEmpty() ? "" : ((o) items.get(0)).y();
		}
	}

	public String indexLetter()
	{
		return letter(title);
	}

	public String thumbnail()
	{
		return art();
	}

	public int songCount()
	{
		return items.size();
	}
}
