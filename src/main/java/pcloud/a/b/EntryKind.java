package pcloud.a.b;

/**
 * Kinds of library entries: a unknown, b photo, c video, d song, e album, f artist, g genre, h document.
 */
public enum EntryKind
{
	a, b, c, d, e, f, g, h
}
