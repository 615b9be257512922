package a;

/** An icon of a UPnP device: its absolute URL. */
public class i
{
	public String a;

	public i(String url)
	{
		a = url;
	}
}
