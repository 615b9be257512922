package a.c;

/** A DIDL-Lite value with its attribute (album art URI and profile, artist and role). */
public class d
{
	public String a;
	public String b;

	public d(String value, String attribute)
	{
		a = value;
		b = attribute;
	}
}
