package pcloud.device.service;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The InstallCodec job of GET /device/installcodec (Windows): downloads the codec pack installer
 * from the codec server of the sign-in, runs it silently and, once the pack is found, tells the agent.
 */
class InstallCodec implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(InstallCodec.class);
	private final String sender;

	InstallCodec(DeviceService service, String sender)
	{
		this.sender = sender;
	}

	public void run()
	{
		try
		{
			File setup = new File(pcloud.g.Settings.tempFolder, "codec_setup.exe");
			FileUtils.copyURLToFile(new URL(pcloud.a.c.a_2.l()), setup, 5000, 300000);
			int exit = new ProcessBuilder(setup.getAbsolutePath(), "/VERYSILENT", "/NORESTART").start().waitFor();
			setup.delete();
			logger.info("codec installer for " + sender + " ended: " + exit);
			if (!pcloud.g.c.CodecPack.codecFolder(true).isEmpty())
				asp.d.DesktopAgent.enableCodec();
		}
		catch (Exception e)
		{
			logger.error("codec install: " + e.getMessage());
		}
	}
}
