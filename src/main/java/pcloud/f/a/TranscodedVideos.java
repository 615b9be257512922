package pcloud.f.a;

import java.io.File;

/**
 * Videos already transcoded to a resolution, kept in <data folder>/transcoded.
 */
public class TranscodedVideos
{
	private static TranscodedVideos instance;

	public static synchronized TranscodedVideos instance()
	{
		if (instance == null)
			instance = new TranscodedVideos();
		return instance;
	}

	public File file(String id, String resolution)
	{
		return new File(pcloud.g.Settings.dataFolder + File.separator + "transcoded", id + "_" + resolution + ".mp4");
	}

	/** Path of the transcoded copy of the video at the resolution, or null. */
	public String path(String id, String resolution)
	{
		File f = file(id, resolution);
		return f.isFile() ? f.getPath() : null;
	}
}
