package pcloud.d.c;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.transcode.TranscodeConfig;

/**
 * Queue of music transcodes (Windows): the transcoder of the installation's utils folder turns the
 * song into an HE-AAC m4a with its profile, one song at a time.
 */
public class MusicTranscodeQueue
{
	private static final Logger log = LoggerFactory.getLogger(MusicTranscodeQueue.class);
	private static MusicTranscodeQueue instance;
	private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MusicTranscoder");
		t.setDaemon(true);
		return t;
	});

	public static synchronized MusicTranscodeQueue instance()
	{
		if (instance == null)
			instance = new MusicTranscodeQueue();
		return instance;
	}

	/** Queues the transcode of song id of the player's library. */
	public void enqueue(final String id, final String playerId)
	{
		queue.submit(() -> {
			File out = pcloud.d.a.TranscodedMusic.instance().file(id);
			Object item = pcloud.c.b_2.a(playerId).e(id);
			if (item == null || out.isFile())
				return;
			File tmp = new File(TranscodeConfig.getInputDir(), id + ".m4a");
			out.getParentFile().mkdirs();
			try
			{
				Process p = new ProcessBuilder(TranscodeConfig.getTranscoderPath(),
						TranscodeConfig.getProfilePath(), ((pcloud.a.b.o) item).r(), tmp.getPath())
						.redirectErrorStream(true).redirectOutput(new File(TranscodeConfig.getInputDir(), "music_transcode.log")).start();
				if (p.waitFor() == 0 && tmp.isFile())
					tmp.renameTo(out);
			}
			catch (Exception e)
			{
				log.error("transcode of " + id + ": " + e.getMessage());
			}
		});
	}
}
