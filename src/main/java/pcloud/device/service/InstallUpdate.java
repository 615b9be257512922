package pcloud.device.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.OS;

/**
 * The job of PUT /device/install: runs the update installer at the path, or the one in that folder
 * (where the version check put it), silently when asked: an .exe or .msi on Windows, a .pkg on macOS,
 * a shell script elsewhere.
 */
class InstallUpdate implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(InstallUpdate.class);
	private final String path;
	private final boolean silent;

	InstallUpdate(DeviceService service, String path, Boolean silent)
	{
		this.path = path;
		this.silent = Boolean.TRUE.equals(silent);
	}

	public void run()
	{
		File file = new File(path);
		File[] inside = file.isDirectory() ? file.listFiles(File::isFile) : null;
		if (inside != null)
			file = inside.length == 0 ? null : inside[0];
		if (file == null || !file.isFile())
		{
			logger.error("no installer at " + path);
			return;
		}
		String installer = file.getAbsolutePath();
		List<String> cmd = new ArrayList<String>();
		if (OS.getType() == OS.OSType.Windows)
			cmd.addAll(installer.toLowerCase().endsWith(".msi") ? List.of("msiexec", "/i", installer) : List.of(installer));
		else if (OS.getType() == OS.OSType.MAC_OS_X)
			cmd.addAll(silent ? List.of("/usr/sbin/installer", "-pkg", installer, "-target", "/") : List.of("/usr/bin/open", installer));
		else
			cmd.addAll(List.of("/bin/sh", installer));
		if (silent && OS.getType() != OS.OSType.MAC_OS_X)
			cmd.add(OS.getType() == OS.OSType.Windows ? (installer.toLowerCase().endsWith(".msi") ? "/qn" : "/S") : "--silent");
		try
		{
			logger.info("installer: " + cmd);
			new ProcessBuilder(cmd).directory(file.getParentFile()).redirectErrorStream(true)
					.redirectOutput(new File(pcloud.g.Settings.logFolder, "installer.log")).start();
		}
		catch (Exception e)
		{
			logger.error("installer " + installer + ": " + e.getMessage());
		}
	}
}
