package pcloud.core;

import java.io.File;

/**
 * Work folders of the music transcoder: the temp folder, and <data folder>/transcoded/music for the
 * finished transcodes.
 */
public class AppPaths
{
	public static String inputDir = pcloud.g.Settings.tempFolder;
	public static String outputDir = pcloud.g.Settings.dataFolder + File.separator + "transcoded" + File.separator + "music";
}
