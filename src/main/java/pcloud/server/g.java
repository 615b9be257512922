package pcloud.server;

/**
 * Reads the MAC addresses of this machine.
 */
public class g implements Runnable
{
	public void run()
	{
		pcloud.g.g.b();
	}
}
