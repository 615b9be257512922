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
		asp.d.a_2.a();
		pcloud.g.b.a_2.b();
		pcloud.a.c.a_2.j();
		WebServer.a().c();
	}
}
