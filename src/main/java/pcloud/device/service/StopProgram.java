package pcloud.device.service;

/**
 * The shutdown job of HEAD /device/stop: ends the program through its terminate listener.
 */
class StopProgram implements Runnable
{
	StopProgram(DeviceService service)
	{
	}

	public void run()
	{
		pcloud.a.c.a_2.terminate(0);
	}
}
