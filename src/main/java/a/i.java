package a;

/** An icon of a UPnP device: its absolute URL. */
public class i
{
	public String url;

	public i(String url)
	{
		this.url = url;
	}
}
