package pcloud.core;

import java.io.File;

/**
 * Work folders of the music transcoder: the temp folder, and <data folder>/transcoded/music for the
 * finished transcodes.
 */
public class AppPaths
{
	public static String inputDir = pcloud.g.c_2.i;
	public static String outputDir = pcloud.g.c_2.f + File.separator + "transcoded" + File.separator + "music";
}
