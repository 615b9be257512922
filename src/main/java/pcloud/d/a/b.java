package pcloud.d.a;

import java.io.File;

/**
 * Finished music transcodes (HE-AAC m4a) in <data folder>/transcoded/music.
 */
public class b
{
	private static b instance;

	public static synchronized b a()
	{
		if (instance == null)
			instance = new b();
		return instance;
	}

	public File a(String id)
	{
		return new File(pcloud.g.c_2.f + File.separator + "transcoded" + File.separator + "music", id + ".m4a");
	}

	/** Path of the finished transcode of the song, or null. */
	public String b(String id)
	{
		File f = a(id);
		return f.isFile() ? f.getPath() : null;
	}
}
