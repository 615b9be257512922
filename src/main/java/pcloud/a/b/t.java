package pcloud.a.b;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.io.FileUtils;

/**
 * The key that allows a local update (PUT /device/install): made once at random and kept in
 * <data folder>/install.key, where the local updater reads it.
 */
public class t
{
	public static synchronized long a()
	{
		File file = new File(pcloud.g.Settings.dataFolder, "install.key");
		try
		{
			if (file.isFile())
				return Long.parseLong(FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim());
			long key = new SecureRandom().nextLong();
			FileUtils.writeStringToFile(file, String.valueOf(key), StandardCharsets.UTF_8);
			return key;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("install key: " + e.getMessage());
		}
	}
}
