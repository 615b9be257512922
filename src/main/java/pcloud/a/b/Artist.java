/*
 * A library node for one artist's songs: name, index letter, thumbnail and counts all come from
 * the inherited title and entries.
 */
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

	public String name()
	{
		return title;
	}

	public String indexLetter()
	{
		return letter(title);
	}

	public int albumCount()
	{
		return albums();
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
