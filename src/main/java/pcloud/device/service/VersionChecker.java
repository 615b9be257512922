package pcloud.device.service;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VersionChecker job of GET /device/versioncheck: downloads the installer of the latest version
 * that the version server names into the installer folder (pcloud.g.Settings.installerFolder), where PUT /device/install
 * runs it.
 */
class VersionChecker implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(VersionChecker.class);
	private final String sender;

	VersionChecker(DeviceService service, String sender)
	{
		this.sender = sender;
	}

	public void run()
	{
		try
		{
			String url = a.h.a_2.versionFile(pcloud.a.c.a_2.k()).getElementsByTagName("installer").item(0).getTextContent().trim();
			File dir = new File(pcloud.g.Settings.installerFolder);
			FileUtils.deleteQuietly(dir);
			File file = new File(dir, FilenameUtils.getName(new URL(url).getPath()));
			FileUtils.copyURLToFile(new URL(url), file, 5000, 60000);
			logger.info("new version for " + sender + ": " + file);
		}
		catch (Exception e)
		{
			logger.error("*** Fail to download the installer *** " + e.getMessage());
		}
	}
}
