package a.c;

/** A DIDL-Lite value with its attribute (album art URI and profile, artist and role). */
public class AttributedValue
{
	public String value;
	public String attribute;

	public AttributedValue(String value, String attribute)
	{
		this.value = value;
		this.attribute = attribute;
	}
}
