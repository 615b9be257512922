package pcloud.g;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;

import sconnect.system.OS;

/**
 * Whether this PC has an application that opens a type of file: the file associations of Windows,
 * the known media types on macOS, the desktop entries (MimeType=) of Linux.
 */
public class FileAssociations
{
	public static boolean canOpen(String fileName)
	{
		String ext = FilenameUtils.getExtension(fileName).toLowerCase();
		String mime = pcloud.a.b.o.mimeOf(fileName);
		if (ext.isEmpty())
			return false;
		try
		{
			if (OS.getType() == OS.OSType.Windows)
				return new ProcessBuilder("cmd", "/c", "assoc", "." + ext).start().waitFor() == 0;
			if (OS.getType() == OS.OSType.MAC_OS_X || mime.isEmpty())
				return !mime.isEmpty();
			String home = System.getenv("XDG_DATA_HOME"), dirs = System.getenv("XDG_DATA_DIRS");
			home = home == null || home.isEmpty() ? System.getProperty("user.home") + "/.local/share" : home;
			for (String dir : (home + ":" + (dirs == null || dirs.isEmpty() ? "/usr/local/share:/usr/share" : dirs)).split(":"))
			{
				File[] entries = new File(dir, "applications").listFiles((d, n) -> n.endsWith(".desktop"));
				for (int i = 0; entries != null && i < entries.length; i++)
					for (String line : Files.readAllLines(entries[i].toPath(), StandardCharsets.UTF_8))
						if (line.startsWith("MimeType=") && (";" + line.substring(9) + ";").contains(";" + mime + ";"))
							return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
