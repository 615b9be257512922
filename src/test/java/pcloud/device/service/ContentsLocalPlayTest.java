/*
 * Drives the player endpoints of this instance against a request-recording agent server and a peer
 * instance B in a child process. start points this instance at the agent, creates one song and one
 * clip in shared folders and keeps their ids, then gives B a music folder with its own song.
 * Successful play requests reach the agent, and the tests read them back through last() to check
 * the command, argument and play list. Error cases check the HTTP status and result code instead.
 * The agent, library and peer are shared, so a test that changes the agent port or adds a file
 * restores them before it ends.
 */
package pcloud.device.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pcloud.Http;
import pcloud.Http.Res;

/**
 * Play on this PC through the agent stand-in (library, peer instance, meta list, file), HLS status and
 * bookmarks, streaming and files under /player, metaInfo.
 */
public class ContentsLocalPlayTest
{
	static final String API = "/api/pCloud/device/player";
	static HttpServer cloud, agent;
	static Process peerB;
	static File work, music, video;
	static int portB;
	/**
	 * Ids of the single song and clip in this instance's library; they are taken in start and used
	 * in the streaming, file, HLS and metaInfo paths.
	 */
	static String songId, clipId;

	static JSONObject signIn(String peerId, int cloudPort)
	{
		return new JSONObject().put("peerId", peerId).put("groupId", "g1").put("userId", "user1").put("presenceServer", "http://127.0.0.1:" + cloudPort);
	}

	@BeforeClass
	public static void start() throws Exception
	{
		work = Http.work("localplay-test");
		int cloudPort = Http.freePort();
		cloud = standin.Cloud.start(cloudPort);
		// Port 0 lets the agent take any free port, which agentPort then passes to this instance.
		agent = standin.Agent.start(0);
		File dataB = new File(work, "dataB");
		FileUtils.writeStringToFile(new File(dataB, "connection.json"), signIn("pcB", cloudPort).put("natState", true).toString(), StandardCharsets.UTF_8);
		portB = Http.freePort();
		peerB = Http.startChild(dataB, portB);
		Http.startProgram();
		agentPort(agent.getAddress().getPort());
		assertEquals("OK", pcloud.a.c.a_2.a(signIn("pcA", cloudPort), true));
		File a = new File(work, "A");
		music = Media.dir(a, "music");
		video = Media.dir(a, "video");
		Media.file(music, "song.mp3", "not really a song");
		Media.file(video, "clip.mp4", "not really a film");
		Media.share(video, music, Media.dir(a, "photo"), Media.dir(a, "file"));
		// Each list is expected to hold exactly one item, and its id is kept for the later tests.
		songId = Media.list("/media/music/songs?maxItems=10", 1).getJSONArray("songs").getJSONObject(0).getString("id");
		clipId = Media.list("/media/video/clips?maxItems=10", 1).getJSONArray("clips").getJSONObject(0).getString("id");
		Http.waitForPort(portB);
		File b = new File(work, "B");
		Media.file(Media.dir(b, "music"), "peer song.mp3", "a song of B");
		// B's folders are set through B's own HTTP API on portB. The shared folder list is empty,
		// so only the save folders point into B's tree.
		String folders = new JSONObject().put("folders", new JSONObject().put("savefolders", new JSONObject().put("video", Media.dir(b, "video").getPath())
				.put("music", new File(b, "music").getPath()).put("photo", Media.dir(b, "photo").getPath()).put("file", Media.dir(b, "file").getPath()))
				.put("sharedfolders", new JSONObject().put("folder", new JSONArray()))).toString();
		assertEquals(200, Http.call("POST", "http://127.0.0.1:" + portB + Media.API + "/folders/set", folders, null).status);
		// Waits at most 20 s, 200 polls of 100 ms, for pcB to be known as a peer.
		for (int i = 0; i < 200 && pcloud.a.c.a_2.peer("pcB") == null; i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		peerB.destroy();
		peerB.waitFor(30, TimeUnit.SECONDS);
		cloud.stop(0);
		agent.stop(0);
	}

	/**
	 * A depth1 of EXCLUDE with an empty item list leaves nothing out, so the request covers the
	 * whole view. playErrors switches it to INCLUDE, which selects nothing.
	 */
	static JSONObject selection(String device, String view)
	{
		return new JSONObject().put("device", device).put("items", new JSONObject().put("view", view).put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray())));
	}

	static void agentPort(int port) throws Exception
	{
		assertEquals(200, Http.call("PUT", "/api/pCloud/device/setAgentPort?port=" + port, null).status);
	}

	/**
	 * The body is the assertion message, so a wrong status shows the server's reply. optString
	 * gives "" when the reply has no result.
	 */
	static String result(Res r, int status)
	{
		assertEquals(r.body, status, r.status);
		return r.json().optString("result");
	}

	/** The last request the agent received: command, argument, play list. */
	static String[] last()
	{
		// Fails with an index error if the agent has not received any request yet.
		return standin.Agent.requests.get(standin.Agent.requests.size() - 1);
	}

	@Test
	public void musicAndVideoFromTheLibrary() throws Exception
	{
		assertEquals("OK", result(Http.call("POST", API + "/music", selection("LOCAL", "SONG").toString()), 200));
		assertEquals(pcloud.g.Settings.A, last()[1]);
		// The play list sent to the agent must name the library song.
		assertTrue(last()[2], last()[2].contains("song"));
		assertEquals("OK", result(Http.call("POST", API + "/video", selection("LOCAL", "CLIP").toString()), 200));
		assertEquals("MEDIA_PLAY", last()[0]);
		assertEquals(pcloud.g.Settings.B, last()[1]);
		assertTrue(last()[2], last()[2].contains("clip"));
	}

	@Test
	public void musicFromAPeer() throws Exception
	{
		String body = selection("pcB", "SONG").toString();
		// Retries up to 100 times at 200 ms, about 20 s, until B's answer contains OK, because B's
		// song is only added after B has started. The asserted call comes after the loop.
		for (int i = 0; i < 100 && !Http.call("POST", API + "/music?relay=OFF", body).body.contains("OK"); i++)
			Thread.sleep(200);
		assertEquals("OK", result(Http.call("POST", API + "/music?relay=OFF", body), 200));
		assertTrue(last()[2], last()[2].contains("peer song"));
		// The relay=OFF query of the request is carried into the URLs of the play list.
		assertTrue(last()[2], last()[2].contains("?relay=OFF"));
	}

	@Test
	public void musicFromAMetaList() throws Exception
	{
		JSONArray meta = new JSONArray().put(new JSONObject().put("uri", "http://127.0.0.1:9/listed.mp3").put("mimeType", "audio/mpeg").put("title", "listed"));
		assertEquals("OK", result(Http.call("POST", API + "/music", new JSONObject().put("device", "pcB").put("metaList", meta).toString()), 200));
		// The uri of a metaList entry appears in the play list as given, even with device pcB.
		assertTrue(last()[2], last()[2].contains("http://127.0.0.1:9/listed.mp3"));
	}

	@Test
	public void playErrors() throws Exception
	{
		// An empty body, a device with no items, a selection of nothing and an unknown peer each
		// give their own status and result code.
		assertEquals("-606310", result(Http.call("POST", API + "/music", "{}"), 400));
		assertEquals("-606321", result(Http.call("POST", API + "/video", "{\"device\":\"LOCAL\"}"), 400));
		JSONObject none = selection("LOCAL", "SONG");
		none.getJSONObject("items").getJSONObject("depth1").put("status", "INCLUDE");
		assertEquals("-706314", result(Http.call("POST", API + "/music", none.toString()), 406));
		assertEquals("-606312", result(Http.call("POST", API + "/music?relay=OFF", selection("pcNone", "SONG").toString()), 404));
		// A port fresh from freePort has no agent behind it, so the play call fails with 500. The
		// finally block points this instance back at the agent for the other tests.
		agentPort(Http.freePort());
		try
		{
			assertEquals("-7083A1", result(Http.call("POST", API + "/music", selection("LOCAL", "SONG").toString()), 500));
		}
		finally
		{
			agentPort(agent.getAddress().getPort());
		}
	}

	@Test
	public void playAFile() throws Exception
	{
		File song = new File(music, "song.mp3");
		// The file field is the path in standard Base64, and the agent gets FILE_PLAY with the
		// decoded path as its argument.
		String b64 = Base64.encodeBase64String(song.getPath().getBytes(StandardCharsets.UTF_8));
		assertEquals("OK", result(Http.call("POST", API + "/file", new JSONObject().put("file", b64).put("device", "LOCAL").toString()), 200));
		assertEquals("FILE_PLAY " + song.getPath(), last()[0] + " " + last()[1]);
		String gone = Base64.encodeBase64String("/no/such/file".getBytes(StandardCharsets.UTF_8));
		// A path that does not exist gives 406 even with device "local" in lower case. A body
		// without a file field gives 400.
		assertEquals("-706332", result(Http.call("POST", API + "/file", new JSONObject().put("file", gone).put("device", "local").toString()), 406));
		assertEquals("-606331", result(Http.call("POST", API + "/file", "{\"device\":\"LOCAL\"}"), 400));
	}

	@Test
	public void hlsStatusAndBookmarks() throws Exception
	{
		// Peer p1 has no stream before the first start, so its status is IDLE.
		assertEquals("IDLE", Http.call("GET", API + "/video/streaming/status/p1", null).json().getString("status"));
		assertEquals("OK", result(Http.call("PUT", API + "/video/streaming/" + clipId + "?resolution=1280x720&peerId=p1", null), 200));
		assertEquals("OK", result(Http.call("PUT", API + "/video/streaming/" + clipId + "?resolution=1280x720&peerId=p1&cmd=stop", null), 200));
		// Besides start and stop, cmd=pause gives 400. A missing peerId also gives 400, and so
		// does a resolution that is not of the 1280x720 form.
		assertEquals(400, Http.call("PUT", API + "/video/streaming/" + clipId + "?resolution=1280x720&peerId=p1&cmd=pause", null).status);
		assertEquals("-606350", result(Http.call("PUT", API + "/video/streaming/" + clipId + "?resolution=1280x720", null), 400));
		assertEquals("-606354", result(Http.call("PUT", API + "/video/streaming/" + clipId + "?resolution=big&peerId=p1", null), 400));
		String query = "?resolution=1280x720&peerId=p1";
		// With cmd=stop the POST form answers with the listed clip under items. An empty items
		// array, a body without items and a body that is not JSON each give a distinct 400 code.
		JSONObject list = Http.call("POST", API + "/video/streaming" + query + "&cmd=stop", "{\"items\":[\"" + clipId + "\"]}").json();
		assertEquals(clipId, list.getJSONArray("items").getJSONObject(0).getString("id"));
		assertEquals("-60635B", result(Http.call("POST", API + "/video/streaming" + query, "{\"items\":[]}"), 400));
		assertEquals("-60635A", result(Http.call("POST", API + "/video/streaming" + query, "{}"), 400));
		assertEquals("-606355", result(Http.call("POST", API + "/video/streaming" + query, "no json"), 400));
		// The clip file holds plain text, and a transcoding request for it answers 500.
		assertEquals(500, Http.call("PUT", API + "/video/transcoding/" + clipId + "?resolution=640x360", null).status);
	}

	@Test
	public void streamingFilesAndMetaInfo() throws Exception
	{
		// A Range of bytes=4-7 is inclusive, so "not really a song" yields offsets 4 to 7, "real",
		// with status 206. The full content is 17 bytes, which HEAD reports.
		Res r = Http.call("GET", "http://127.0.0.1:" + Http.port + API + "/streaming/" + songId, null, Map.of("Range", "bytes=4-7"));
		assertEquals(206, r.status);
		assertEquals("real", r.body);
		assertEquals("17", Http.call("HEAD", API + "/streaming/" + songId, null).headers.get("Content-Length").get(0));
		r = Http.call("GET", API + "/file/" + songId, null);
		assertEquals("not really a song", r.body);
		// /file/ serves the whole content as a download whose Content-Disposition names song.mp3.
		assertTrue(r.headers.get("Content-Disposition").get(0).contains("song.mp3"));
		assertEquals(200, Http.call("HEAD", API + "/file/" + songId, null).status);
		// metaInfo accepts an item uri, here the song id, or a library selection; the LOCAL CLIP
		// selection finds the one clip. A blank body gives 400.
		JSONObject one = Http.call("POST", API + "/metaInfo", new JSONObject().put("items", new JSONObject().put("uri", songId)).toString()).json();
		assertEquals(1, one.getInt("totalCount"));
		assertEquals("audio/mpeg", one.getJSONArray("items").getJSONObject(0).getString("mime"));
		assertEquals(1, Http.call("POST", API + "/metaInfo", selection("LOCAL", "CLIP").toString()).json().getInt("totalCount"));
		assertEquals("-606340", result(Http.call("POST", API + "/metaInfo", " "), 400));
	}

	@Test
	public void aClosingMetaInfoDeclaresItsUtf8Length() throws Exception
	{
		// Both characters of the name are non-ASCII and take three bytes each in UTF-8, so the
		// reply body has more bytes than characters.
		File song = Media.file(music, "\ub178\ub798.mp3", "a song");
		try
		{
			// %EB%85%B8 is the percent-encoded UTF-8 of the name's first character, and the search
			// must find this one file.
			String id = Media.list("/media/music/songs?maxItems=10&search=%EB%85%B8", 1).getJSONArray("songs").getJSONObject(0).getString("id");
			JSONObject info = Media.closing("POST", API + "/metaInfo", new JSONObject().put("items", new JSONObject().put("uri", id)).toString());
			assertEquals(1, info.getInt("totalCount"));
		}
		finally
		{
			// Deleting the file and listing again brings the library back to one song for the
			// other tests.
			song.delete();
			Media.list("/media/music/songs?maxItems=10", 1);
		}
	}
}
