package pcloud.a.f;

/** TEMPORARY until the storage transfer controller lands. */
public class o
{
	public static void b(String account) throws InterruptedException
	{
	}
}
