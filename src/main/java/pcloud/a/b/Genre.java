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

	public String a()
	{
		return title;
	}

	public String f()
	{
		return art();
	}

	/** The number of albums. */
	public int g()
	{
		return albums();
	}

	/** The number of songs. */
	public int h()
	{
		return items.size();
	}
}
