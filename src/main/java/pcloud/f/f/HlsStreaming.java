/*
 * Runs at most one transcoder process at a time, which turns a library video into an HLS playlist
 * and numbered TS segments in a temp folder, and serves those files over HTTP. start keeps the
 * live stream when the video, resolution and peer match; otherwise it stops that stream and
 * launches a new one. playlist waits for the index and rewrites its segment names into
 * /contents/video URLs, and sendSegment reads segments from the current stream's folder. reset
 * turns the segments written so far into a bookmark, which a later start without stime resumes
 * from. The synchronized methods guard the shared current stream and the bookmarks map.
 */
package pcloud.f.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HLS streaming of library videos (Windows, with the codec pack): the transcoder of the
 * installation's utils folder cuts the video into TS segments in the temp folder, one transcode at
 * a time; the bookmark of a stopped stream is kept per video, resolution and account.
 */
public class HlsStreaming
{
	private static final Logger log = LoggerFactory.getLogger(HlsStreaming.class);
	/**
	 * Segment length in seconds: passed to the transcoder as -hls_time and used to turn a segment
	 * count into a bookmark offset.
	 */
	static final int SEGMENT = 10;

	/**
	 * One transcode; account holds what the caller passed as account, which on the sendPlaylist
	 * paths is the player id that busy compares against.
	 */
	static class Stream
	{
		String id, resolution, peerId, account;
		long start;
		File dir;
		Process process;
	}

	/**
	 * The single running stream; start destroys its process before launching another.
	 */
	private static Stream current;
	/**
	 * Resume positions in seconds, keyed by id, resolution and account joined without a separator.
	 */
	private static final Map<String, Long> bookmarks = new HashMap<String, Long>();

	static File transcoder()
	{
		return new File(pcloud.transcode.TranscodeConfig.getUtilsDir(), "ffmpeg.exe");
	}

	static String path(String id, String account)
	{
		// Looks the item up in the account's library; an unknown id gives null.
		Object item = pcloud.c.b_2.a(account).e(id);
		return item == null ? null : ((pcloud.a.b.o) item).r();
	}

	/** True when HLS can't serve this player now: no transcoder, or it works for another player. */
	public static synchronized boolean busy(String playerId)
	{
		// A player asking about its own live stream is not busy; any other player is busy while
		// that process is alive, and every player is busy when the transcoder file is missing.
		return !transcoder().isFile() || (current != null && current.process.isAlive() && !playerId.equals(current.account));
	}

	/** Starts (or keeps) the transcode and writes its playlist (clients of the ASP player). */
	public static void sendPlaylistAsp(String id, String type, String resolution, String stime, String peerId, String bitrate, boolean sameAP,
			String playerId, HttpServletResponse resp) throws Exception
	{
		// An explicit bitrate wins; otherwise 4000k on the same access point and 1500k elsewhere.
		String rate = bitrate != null && !bitrate.isEmpty() ? bitrate : sameAP ? "4000k" : "1500k";
		playlist(start(id, resolution, stime, peerId, rate, playerId), resp);
	}

	public static void sendPlaylist(String id, String type, String resolution, String stime, String peerId, String playerId,
			HttpServletResponse resp) throws Exception
	{
		playlist(start(id, resolution, stime, peerId, "2000k", playerId), resp);
	}

	static synchronized Stream start(String id, String resolution, String stime, String peerId, String bitrate, String account)
			throws IOException
	{
		if (current != null && current.process.isAlive() && current.id.equals(id) && current.resolution.equals(resolution)
				&& current.peerId.equals(peerId))
			return current;
		// Stops whatever runs before the new stream starts, so only one transcode exists at a
		// time.
		stop();
		String src = path(id, account);
		if (src == null)
			throw new IOException("unknown video " + id);
		Stream s = new Stream();
		s.id = id;
		s.resolution = resolution == null || resolution.isEmpty() ? "1280x720" : resolution;
		s.peerId = peerId == null ? "" : peerId;
		s.account = account;
		// Start in seconds: the given stime, else the bookmark, else 0; a bookmark of 120 makes
		// the transcoder seek to 120 s.
		s.start = stime == null || stime.isEmpty() ? bookmarks.getOrDefault(id + s.resolution + account, 0L) : Long.parseLong(stime);
		s.dir = new File(pcloud.g.Settings.tempFolder, "hls_" + a.h.a_2.n(s.peerId + id));
		// The per-peer, per-video folder is emptied first so segments of an earlier run don't end
		// up in the new playlist.
		FileUtils.deleteQuietly(s.dir);
		s.dir.mkdirs();
		// -hls_list_size 0 keeps every segment in the playlist; segments are named 00000.ts,
		// 00001.ts and so on, and the transcoder's output goes to transcoder.log.
		s.process = new ProcessBuilder(transcoder().getPath(), "-ss", String.valueOf(s.start), "-i", src, "-s", s.resolution, "-c:v",
				"libx264", "-b:v", bitrate, "-c:a", "aac", "-f", "hls", "-hls_time", String.valueOf(SEGMENT), "-hls_list_size", "0",
				"-hls_segment_filename", new File(s.dir, "%05d.ts").getPath(), new File(s.dir, "index.m3u8").getPath())
				.redirectErrorStream(true).redirectOutput(new File(s.dir, "transcoder.log")).start();
		current = s;
		return s;
	}

	static void playlist(Stream s, HttpServletResponse resp) throws Exception
	{
		File list = new File(s.dir, "index.m3u8");
		// Waits up to 300 × 100 ms = 30 s for the index to appear, and stops early once the
		// process has exited.
		for (int i = 0; i < 300 && !list.isFile() && s.process.isAlive(); i++)
			Thread.sleep(100);
		if (!list.isFile())
		{
			resp.sendError(500, "transcoding failed");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
			sb.append(line.endsWith(".ts") ? "/contents/video/" + s.id + "/" + line + "?peerId=" + s.peerId : line).append('\n');
		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
		resp.setContentType("application/vnd.apple.mpegurl");
		resp.setContentLength(body.length);
		resp.getOutputStream().write(body);
	}

	/** Sends one TS segment (clients of the ASP player). */
	public static void sendSegmentAsp(String id, String tsId, String profile, String peerId, HttpServletResponse resp) throws Exception
	{
		sendSegment(id, tsId, profile, peerId, resp);
	}

	public static void sendSegment(String id, String tsId, String profile, String peerId, HttpServletResponse resp) throws Exception
	{
		Stream s = current;
		// Only segments of the current stream's video are served; any other request gets 404.
		File ts = s == null || !s.id.equals(id) ? null : new File(s.dir, tsId);
		if (ts == null || !ts.isFile())
		{
			resp.sendError(404);
			return;
		}
		resp.setContentType("video/MP2T");
		resp.setContentLength((int) ts.length());
		try (FileInputStream in = new FileInputStream(ts); OutputStream out = resp.getOutputStream())
		{
			IOUtils.copy(in, out);
		}
	}

	/** The transcoding state for the client. */
	public static synchronized JSONObject status(String peerId)
	{
		JSONObject o = new JSONObject();
		// Only the peer owning the current stream sees its id, resolution and segment count;
		// anyone else gets IDLE.
		boolean mine = current != null && current.peerId.equals(peerId);
		o.put("status", mine && current.process.isAlive() ? "TRANSCODING" : "IDLE");
		if (mine)
			o.put("id", current.id).put("resolution", current.resolution).put("segments", segments(current));
		return o;
	}

	static int segments(Stream s)
	{
		// Counts the .ts files written so far; a folder that can't be listed counts as 0.
		String[] ts = s.dir.list((d, n) -> n.endsWith(".ts"));
		return ts == null ? 0 : ts.length;
	}

	static synchronized void stop()
	{
		if (current != null)
		{
			current.process.destroy();
			current = null;
		}
	}

	/** Keeps the bookmark of the stream and deletes its segments. */
	public static synchronized JSONObject reset(String id, String resolution, String peerId, String account)
	{
		JSONObject o = new JSONObject().put("id", id);
		if (current != null && current.id.equals(id) && current.peerId.equals(peerId))
		{
			// A stream started at 60 s with 5 segments written gives 60 + 5 × 10 = 110 s.
			long at = current.start + (long) segments(current) * SEGMENT;
			// Stored under the request's resolution and account, the key that start reads when
			// stime is empty.
			bookmarks.put(id + resolution + account, at);
			File dir = current.dir;
			stop();
			FileUtils.deleteQuietly(dir);
			o.put("bookmark", at);
		}
		return o.put("result", "OK");
	}

	/** Stops the transcoder of the stream. */
	public static synchronized JSONObject stopStream(String id, String resolution, String peerId, String account)
	{
		// Stops only on a matching video and peer, but answers OK either way.
		if (current != null && current.id.equals(id) && current.peerId.equals(peerId))
			stop();
		return new JSONObject().put("id", id).put("result", "OK");
	}

	public static JSONObject resetAll(JSONArray items, String resolution, String peerId, String account) throws IOException
	{
		List<JSONObject> r = new ArrayList<JSONObject>();
		// Resets each id on its own; the answers keep the order of the items.
		for (int i = 0; i < items.length(); i++)
			r.add(reset(items.getString(i), resolution, peerId, account));
		return new JSONObject().put("items", r);
	}

	public static JSONObject stopAll(JSONArray items, String resolution, String peerId, String account) throws IOException
	{
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++)
			r.add(stopStream(items.getString(i), resolution, peerId, account));
		return new JSONObject().put("items", r);
	}

	/** Transcodes the whole video from stime into the cache of pre-transcoded videos. */
	public static boolean pretranscode(String id, String resolution, String stime, String account, HttpServletResponse resp) throws Exception
	{
		String src = path(id, account);
		// Returns false without running anything when the video is unknown or the transcoder is
		// missing.
		if (src == null || !transcoder().isFile())
			return false;
		File out = pcloud.f.a.TranscodedVideos.instance().file(id, resolution);
		out.getParentFile().mkdirs();
		// -y overwrites an existing cached copy; the call blocks for the whole transcode and
		// succeeds only on exit code 0 with the output file present.
		Process p = new ProcessBuilder(transcoder().getPath(), "-y", "-ss", stime == null || stime.isEmpty() ? "0" : stime, "-i", src,
				"-s", resolution, "-c:v", "libx264", "-c:a", "aac", out.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(pcloud.g.Settings.tempFolder, "transcode.log")).start();
		return p.waitFor() == 0 && out.isFile();
	}
}
