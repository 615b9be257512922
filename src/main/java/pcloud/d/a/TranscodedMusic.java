package pcloud.d.a;

import java.io.File;

/**
 * Finished music transcodes (HE-AAC m4a) in the output folder of TranscodeConfig.
 */
public class TranscodedMusic
{
	private static TranscodedMusic instance;

	public static synchronized TranscodedMusic instance()
	{
		if (instance == null)
			instance = new TranscodedMusic();
		return instance;
	}

	public File file(String id)
	{
		return new File(pcloud.transcode.TranscodeConfig.getOutputDir(), id + ".m4a");
	}

	/** Path of the finished transcode of the song, or null. */
	public String path(String id)
	{
		File f = file(id);
		return f.isFile() ? f.getPath() : null;
	}
}
