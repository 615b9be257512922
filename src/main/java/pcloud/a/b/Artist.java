package pcloud.a.b;

/**
 * An artist: the songs of one artist.
 */
public class Artist extends p
{
	public Artist(String id, String name)
	{
		super(EntryKind.f, id, name);
	}

	public String a()
	{
		return title;
	}

	public String c()
	{
		return letter(title);
	}

	public int d()
	{
		return albums();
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
