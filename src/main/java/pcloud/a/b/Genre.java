package pcloud.a.b;

/**
 * A genre: the songs of one genre.
 */
public class Genre extends p
{
	public Genre(String id, String name)
	{
		super(EntryKind.g, id, name);
	}

	public String name()
	{
		return title;
	}

	public String thumbnail()
	{
		return art();
	}

	/** The number of albums. */
	public int albumCount()
	{
		return albums();
	}

	/** The number of songs. */
	public int songCount()
	{
		return items.size();
	}
}
