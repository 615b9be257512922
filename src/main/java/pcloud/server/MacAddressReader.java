package pcloud.server;

/**
 * Reads the MAC addresses of this machine.
 */
public class MacAddressReader implements Runnable
{
	public void run()
	{
		pcloud.g.ProgramInfo.readMacs();
	}
}
