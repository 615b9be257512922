package a.c;

/** A DIDL-Lite value with its attribute (album art URI and profile, artist and role). */
public class AttributedValue
{
	public String a;
	public String attribute;

	public AttributedValue(String value, String attribute)
	{
		a = value;
		this.attribute = attribute;
	}
}
