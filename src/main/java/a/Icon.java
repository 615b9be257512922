package a;

/** An icon of a UPnP device: its absolute URL. */
public class Icon
{
	public String url;

	public Icon(String url)
	{
		this.url = url;
	}
}
