package a.e;

/** The BrowseFlag of ContentDirectory Browse: a = the object itself, b = its children. */
public enum a_2
{
	a("BrowseMetadata"), b("BrowseDirectChildren");

	public final String value;

	a_2(String flag)
	{
		value = flag;
	}
}
