package pcloud.server;

/**
 * Shutdown hook: stops the transfers, the modules and the server, as Program.a(int) does.
 */
public class ShutdownHook extends Thread
{
	public ShutdownHook()
	{
		super("ShutdownHook");
	}

	@Override
	public void run()
	{
		asp.d.DesktopAgent.stopTransfers();
		pcloud.g.b.UsageLog.stop();
		pcloud.a.c.a_2.stop();
		WebServer.instance().stop();
	}
}
