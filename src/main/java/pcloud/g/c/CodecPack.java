package pcloud.g.c;

/**
 * Install folder of the codec pack that the video transcoding needs (TranscodeConfig's look-up);
 * "" when it is not installed or on another OS.
 */
public class CodecPack
{
	public static synchronized String codecFolder(boolean force)
	{
		return pcloud.transcode.TranscodeConfig.getWindowsPath(force);
	}
}
