package pcloud.device.service;

/**
 * The job of PUT /device/shutdown: waits the seconds asked, then ends the program through its
 * terminate listener.
 */
class DelayedShutdown implements Runnable
{
	private final int seconds;

	DelayedShutdown(DeviceService service, int seconds)
	{
		this.seconds = seconds;
	}

	public void run()
	{
		try
		{
			Thread.sleep(seconds * 1000L);
		}
		catch (InterruptedException e)
		{
			return;
		}
		pcloud.a.c.a_2.terminate(0);
	}
}
