package a.e;

/** The BrowseFlag of ContentDirectory Browse: a = the object itself, b = its children. */
public enum BrowseFlag
{
	a("BrowseMetadata"), b("BrowseDirectChildren");

	public final String value;

	BrowseFlag(String flag)
	{
		value = flag;
	}
}
