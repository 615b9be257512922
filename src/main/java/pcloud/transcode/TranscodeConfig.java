/*
 * Holds fixed settings for an external transcoder process in static state. Class loading derives
 * the utils, transcoder executable and profile paths from the uploader directory and creates the
 * input and output directories. The Windows path is looked up lazily, cached once found, and
 * re-queried at most hourly while empty.
 */
package pcloud.transcode;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.AppPaths;
import pcloud.core.SystemUtils;

import sconnect.system.OS;

public class TranscodeConfig {
    private static Logger logger = LoggerFactory.getLogger(TranscodeConfig.class);
    private static String utilsDir = "";
    private static String transcoderPath = "";
    private static String windowsPath = "";
    private static int level = 1;
    private static String profilePath = "";
    private static int bitrate = 64;
    private static int sampleRate = 44100;
    private static int channels = 2;
    private static String codec = "HE-AAC";
    private static int mode = 1;
    private static long windowsPathFetchTime = 0;

    static {
        // Paths are computed once at class load, so a later change to the uploader directory is
        // not reflected.
        String uploaderDir = SystemUtils.getUploaderDir();
        utilsDir = uploaderDir + File.separator + "utils";
        transcoderPath = utilsDir + File.separator + "SocketTranscoder.exe";
        profilePath = utilsDir + File.separator + "profile_pc_all_share_mpa.xml";
        try {
            File inputDir = new File(AppPaths.inputDir);
            if (!inputDir.exists()) {
                // mkdir creates only the last directory level, so the parent path must already
                // exist.
                inputDir.mkdir();
            }
            File outputDir = new File(AppPaths.outputDir);
            if (!outputDir.exists()) {
                outputDir.mkdir();
            }
        } catch (Exception e) {
            // Failures are only logged, and class loading still completes, so the getters stay
            // usable.
            logger.error(e.getMessage());
        }
    }

    public static String getUtilsDir() {
        return TranscodeConfig.utilsDir;
    }

    public static String getTranscoderPath() {
        return TranscodeConfig.transcoderPath;
    }

    public static String getInputDir() {
        return AppPaths.inputDir;
    }

    public static String getOutputDir() {
        return AppPaths.outputDir;
    }

    public static String getWorkListPath() {
        return AppPaths.outputDir + File.separator + "music_work_list.csv";
    }

    public static String getWindowsPath(boolean force) {
        if (OS.getType() != OS.OSType.Windows) {
            return "";
        }
        // A non-empty result stays cached for good. An empty one is retried, and since the fetch
        // time starts at 0, the first call always looks it up.
        if (TranscodeConfig.windowsPath == null || TranscodeConfig.windowsPath.isEmpty()) {
            // Unless forced, retry the lookup at most once per hour
            if (!force && System.currentTimeMillis() - TranscodeConfig.windowsPathFetchTime < 3600000) {
                return "";
            }
            TranscodeConfig.windowsPath = SystemUtils.getWindowsPath();
            windowsPathFetchTime = System.currentTimeMillis();
        }
        return TranscodeConfig.windowsPath;
    }

    /**
     * This and the following getters return defaults never reassigned in this class.
     */
    public static int getLevel() {
        return level;
    }

    public static String getProfilePath() {
        return profilePath;
    }

    public static int getBitrate() {
        return bitrate;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    public static int getChannels() {
        return channels;
    }

    public static String getCodec() {
        return codec;
    }

    public static int getMode() {
        return mode;
    }
}
