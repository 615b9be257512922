package pcloud.a.f;

/** TEMPORARY until the storage transfer worker lands. */
public class v extends Thread
{
	public void b()
	{
	}
}
