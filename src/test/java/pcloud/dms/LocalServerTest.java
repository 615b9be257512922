/*
 * Tests the program's own media server settings and its use of another media server over HTTP.
 * start() builds a temporary folder tree and serves it with a MediaServer that announces on one
 * loopback SSDP address. pcloud.dmsSsdp gets a second address, which pcloud.ssdp also lists, and
 * both are set before the program starts. Every test then calls the program under /api/pCloud
 * through Http.call. The tests share the static server, the shared folder and the program's state,
 * so folders, clients and popup settings changed in one test stay changed for the tests run after
 * it.
 */
package pcloud.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sec.allshare.local.MediaServer;

import pcloud.Http;

/** This PC's own media server, and browsing and downloading from a remote one (the stand-in). */
public class LocalServerTest
{
	/**
	 * Serves the temporary tree; downloadStopsResumesAndIsDeleted stops it and restarts it on the
	 * same port, so item uris taken before the stop still point at it.
	 */
	static MediaServer remote;
	/**
	 * ssdp is the address the remote server announces on, reused when it restarts; udn is the
	 * remote server's UDN, URL-encoded for query strings.
	 */
	static String ssdp, udn;
	/**
	 * Folder added to and removed from the program's own server; it starts with one video,
	 * mine.mp4.
	 */
	static File shared;

	@BeforeClass
	public static void start() throws Exception
	{
		// The two images are 9 and 4 bytes long, 13 in all as list.info checks; the mp3 holds only
		// tags, at the top level beside pics.
		File dir = Files.createTempDirectory("remote").toFile();
		new File(dir, "pics").mkdir();
		Files.write(new File(dir, "pics/sea.jpg").toPath(), "sea-photo".getBytes());
		Files.write(new File(dir, "pics/hill.jpg").toPath(), "hill".getBytes());
		Files.write(new File(dir, "song.mp3").toPath(), RemoteMediaTest.mp3("Song", "Album", "Ann", "Pop"));
		shared = Files.createTempDirectory("shared").toFile();
		Files.write(new File(shared, "mine.mp4").toPath(), "video".getBytes());
		// Two free ports: p1 for the remote server's announcements, p2 for the program's own
		// server.
		int p1 = Http.freePort(), p2 = Http.freePort();
		ssdp = "127.0.0.1:" + p1;
		remote = new MediaServer("uuid:remote", "Remote");
		remote.a(dir);
		// Port 0 is passed here, and the real port is later read back from base().
		remote.start("127.0.0.1", 0, ssdp);
		// Set before Http.startProgram, so the program starts with both SSDP addresses and the
		// local server name.
		System.setProperty("pcloud.ssdp", ssdp + ",127.0.0.1:" + p2);
		System.setProperty("pcloud.dmsSsdp", "127.0.0.1:" + p2);
		System.setProperty("pcloud.dmsName", "This PC");
		Http.startProgram();
		udn = URLEncoder.encode(remote.udn(), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stop()
	{
		// Only the remote server is stopped; the program started by Http.startProgram is left
		// alone.
		remote.stop();
	}

	/**
	 * Fails the test unless the status is 200, with the body as the message. An empty body becomes
	 * an empty object, so POSTs that return nothing still yield a JSONObject.
	 */
	static JSONObject json(String method, String path, String body) throws Exception
	{
		Http.Res r = Http.call(method, "/api/pCloud" + path, body);
		assertEquals(r.body, 200, r.status);
		return r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
	}

	/**
	 * Builds the selection body of the media list endpoints: the remote UDN, a view, and one
	 * depth1 level whose status applies to the ids. With EXCLUDE and the id none, the tests expect
	 * every item of the view back.
	 */
	static JSONObject select(String view, String status, String... ids)
	{
		return new JSONObject().put("udn", remote.udn()).put("items",
				new JSONObject().put("view", view).put("depth1", new JSONObject().put("status", status).put("items", new JSONArray(ids))));
	}

	@Test
	public void localServerSettingsFoldersAndClients() throws Exception
	{
		// Hidden mode reports the local server STOPPED, and an unknown mode gives FAIL.
		assertEquals("visible", json("GET", "/DMS/local/mode", null).getString("mode"));
		assertEquals("SUCCESS", json("POST", "/DMS/local/mode?mode=hidden", null).getString("result"));
		assertEquals("STOPPED", json("GET", "/DMS/local/status", null).getString("status"));
		assertEquals("hidden", json("GET", "/DMS/local/mode", null).getString("mode"));
		assertEquals("FAIL", json("POST", "/DMS/local/mode?mode=other", null).getString("result"));
		assertEquals("SUCCESS", json("POST", "/DMS/local/mode?mode=visible", null).getString("result"));
		assertEquals("IDLE", json("GET", "/DMS/local/status", null).getString("scan"));

		// The default folders include media/photo under Http.data; their count is kept to check
		// add and remove against it.
		JSONArray folders = json("GET", "/DMS/local/folders", null).getJSONArray("folders");
		assertTrue(folders.toList().contains(new File(Http.data, "media/photo").getAbsolutePath()));
		// Folder paths travel as the raw request body, not as JSON.
		json("POST", "/DMS/local/folders/add", shared.getPath());
		assertEquals(folders.length() + 1, json("GET", "/DMS/local/folders", null).getJSONArray("folders").length());
		json("POST", "/DMS/local/name", "Den");
		JSONObject info = json("GET", "/DMS/local/info", null);
		assertEquals("Den", info.getString("friendlyName"));
		// The udn reported is the id with a uuid: prefix.
		assertEquals("uuid:" + info.getString("id"), info.getString("udn"));

		// the program finds its own server and browses it, so it becomes a client of it
		JSONArray servers = new JSONArray(Http.call("GET", "/api/pCloud/DMS/servers", null).body);
		// Two servers: the remote one and the program's own, announced on the second address.
		assertEquals(2, servers.length());
		String self = URLEncoder.encode(info.getString("udn"), StandardCharsets.UTF_8);
		JSONObject videos = json("GET", "/DMS/media/video/clips?udn=" + self, null);
		assertEquals("mine", videos.getJSONArray("clips").getJSONObject(0).getString("title"));
		JSONObject clients = json("GET", "/DMS/clients", null);
		assertEquals(1, clients.getInt("allowedCount"));
		String mac = clients.getJSONArray("clients").getJSONObject(0).getString("mac");
		assertEquals("127.0.0.1", clients.getJSONArray("clients").getJSONObject(0).getString("ip"));

		// Denying the only client drops allowedCount to zero and hides the clips from it.
		assertEquals(0, json("POST", "/DMS/clients/deny?mac=" + mac, null).getInt("allowedCount"));
		assertEquals(0, json("GET", "/DMS/media/video/clips?udn=" + self, null).getJSONArray("clips").length());
		JSONObject allow = json("POST", "/DMS/clients/allow?mac=" + mac, null);
		assertEquals("SUCCESS", allow.getString("result"));
		assertEquals(1, allow.getInt("allowedCount"));
		// A missing or malformed mac gives INVALID_ARGUMENT, while deny without a mac still
		// answers 200 with the current count.
		assertEquals("INVALID_ARGUMENT", json("POST", "/DMS/clients/allow", null).getString("result"));
		assertEquals("INVALID_ARGUMENT", json("POST", "/DMS/clients/allow?mac=00:11", null).getString("result"));
		assertEquals(0, json("POST", "/DMS/clients/deny", null).getInt("allowedCount"));
		json("POST", "/DMS/clients/delete?mac=" + mac, null);
		assertEquals(0, json("GET", "/DMS/clients", null).getJSONArray("clients").length());

		// with the popup on, a new client waits to be allowed
		json("POST", "/DMS/local/popup?mode=true", null);
		assertTrue(json("GET", "/DMS/local/popup", null).getBoolean("mode"));
		// After the delete, browsing again adds the client back as the first entry, not allowed,
		// so it sees no clips.
		assertEquals(0, json("GET", "/DMS/media/video/clips?udn=" + self, null).getJSONArray("clips").length());
		assertFalse(json("GET", "/DMS/clients", null).getJSONArray("clients").getJSONObject(0).getBoolean("allowed"));
		json("POST", "/DMS/local/popup?mode=false", null);
		json("POST", "/DMS/clients/allow?mac=" + mac, null);

		// A new video is counted only after that folder is rescanned: totalCount goes from 1 to 2.
		Files.write(new File(shared, "more.mp4").toPath(), "video2".getBytes());
		json("POST", "/DMS/local/folders/rescan", shared.getPath());
		assertEquals(2, json("GET", "/DMS/media/video/clips?udn=" + self, null).getInt("totalCount"));
		// Removing the folder brings back the default folder count, and its clips drop to zero.
		json("POST", "/DMS/local/folders/remove", shared.getPath());
		assertEquals(folders.length(), json("GET", "/DMS/local/folders", null).getJSONArray("folders").length());
		assertEquals(0, json("GET", "/DMS/media/video/clips?udn=" + self, null).getInt("totalCount"));
		json("POST", "/DMS/local/folders/add", shared.getPath());
		// clear removes every folder, the defaults included.
		json("POST", "/DMS/local/folders/clear", null);
		assertEquals(0, json("GET", "/DMS/local/folders", null).getJSONArray("folders").length());

		json("POST", "/DMS/local/continuousPlay?enable=true", null);
		assertTrue(json("GET", "/DMS/local/continuousPlay", null).getBoolean("continuous"));
	}

	@Test
	public void remoteListsAndBrowse() throws Exception
	{
		Http.call("GET", "/api/pCloud/DMS/servers", null);
		// list returns the two image ids as a bare JSON array, which then feed an INCLUDE
		// selection.
		JSONArray all = new JSONArray(Http.call("POST", "/api/pCloud/DMS/media/list", select("IMAGE", "EXCLUDE", "none").toString()).body);
		assertEquals(2, all.length());
		JSONObject info = json("POST", "/DMS/media/list.info", select("IMAGE", "INCLUDE", all.getString(0), all.getString(1)).toString());
		assertEquals(2, info.getInt("count"));
		// 13 bytes is sea-photo (9) plus hill (4).
		assertEquals(13, info.getLong("size"));
		// start 1 with maxItems 1 gives only the second of the two images, so the page is last but
		// not first.
		JSONObject meta = json("POST", "/DMS/media/list.meta", select("IMAGE", "EXCLUDE", "none").put("sort", "").put("start", 1).put("maxItems", 1).toString());
		assertEquals(1, meta.getJSONArray("items").length());
		assertEquals("false", meta.getString("isFirstpage"));
		assertEquals("true", meta.getString("isLastpage"));
		// EXCLUDE with no ids still selects both images.
		assertEquals(2, new JSONArray(Http.call("POST", "/api/pCloud/DMS/media/list", select("IMAGE", "EXCLUDE").toString()).body).length());
		// A negative maxItems reads backwards from start. With start 1 and -5 only index 0 comes
		// back, sea, the first image under ZTOA, so the page is the first.
		meta = json("POST", "/DMS/media/list.meta", select("IMAGE", "EXCLUDE", "none").put("sort", "ZTOA").put("start", 1).put("maxItems", -5).toString());
		assertEquals("sea", joined(meta.getJSONArray("items"), "title"));
		assertEquals("true", meta.getString("isFirstpage"));

		// Browsing with an empty object id lists the root, which holds a Folders and a Music
		// container.
		JSONObject root = json("GET", "/DMS/browse/?udn=" + udn, null);
		assertTrue(root.getBoolean("isRoot"));
		assertEquals("Folders,Music", joined(root.getJSONArray("items"), "name"));
		// start 2 with maxItems -1 gives the one item before index 2, Music.
		assertEquals("Music", joined(json("GET", "/DMS/browse/?udn=" + udn + "&start=2&maxItems=-1", null).getJSONArray("items"), "name"));
		// Each item's uri is an object id, reused as the next browse path.
		String folders = root.getJSONArray("items").getJSONObject(0).getString("uri");
		JSONObject share = json("GET", "/DMS/browse/" + folders + "?udn=" + udn + "&maxItems=20", null);
		// Below the root, each listing starts with a .. entry for the parent.
		assertEquals("..", share.getJSONArray("items").getJSONObject(0).getString("name"));
		String top = share.getJSONArray("items").getJSONObject(1).getString("uri");
		JSONObject top1 = json("GET", "/DMS/browse/" + top + "?udn=" + udn + "&maxItems=20&sort=ATOZ", null);
		// Sorted ATOZ: .., pics, then the song, which has no name field, so joined adds an empty
		// last entry.
		assertEquals("..,pics,", joined(top1.getJSONArray("items"), "name"));
		JSONObject song = top1.getJSONArray("items").getJSONObject(2);
		assertEquals("Song.mp3", song.getString("fileName"));
		assertEquals("Ann", song.getString("artist"));
		assertEquals("mp3", song.getString("fileType"));
	}

	/**
	 * A missing key adds an empty string through optString rather than failing.
	 */
	static String joined(JSONArray a, String key)
	{
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < a.length(); k++)
			s.append(k == 0 ? "" : ",").append(a.getJSONObject(k).optString(key));
		return s.toString();
	}

	/**
	 * Polls the session every 100 ms, up to 100 times (about 10 s), and returns the first snapshot
	 * in the wanted status.
	 */
	static JSONObject waitFor(String sid, String status) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			JSONObject s = json("GET", "/DMS/download/sessions/" + sid, null);
			if (s.getString("status").equals(status))
				return s;
			Thread.sleep(100);
		}
		throw new AssertionError(sid + " never " + status);
	}

	@Test
	public void downloadStopsResumesAndIsDeleted() throws Exception
	{
		Http.call("GET", "/api/pCloud/DMS/servers", null);
		// start 0 with maxItems 0 must still return both images, read by the loop below.
		JSONObject meta = json("POST", "/DMS/media/list.meta", select("IMAGE", "EXCLUDE", "none").put("sort", "").put("start", 0).put("maxItems", 0).toString());
		JSONArray items = new JSONArray();
		for (int k = 0; k < 2; k++)
		{
			JSONObject m = meta.getJSONArray("items").getJSONObject(k);
			items.put(new JSONObject().put("uri", m.getString("uri")).put("title", m.getString("title")).put("mimeType", "image/jpeg").put("size", 4));
		}
		// A third item points at port 1 with size 0; the finished session counts only two files
		// sent.
		items.put(new JSONObject().put("uri", "http://127.0.0.1:1/none").put("size", 0));
		String body = new JSONObject().put("udn", remote.udn()).put("type", "PHOTO").put("items", items).toString();

		// The base URL is kept so the server can come back on the port the item uris use.
		String base = remote.base();
		remote.stop();
		// The server is down when the download starts, so the session stops; sName is
		// percent-encoded UTF-8.
		String sid = json("POST", "/DMS/download?sName=R%C3%A9mote&tName=PC", body).getString("sessionId");
		JSONObject stopped = waitFor(sid, "STOPPED");
		assertEquals("-708334", stopped.getString("stopReasonCode"));
		remote.start("127.0.0.1", Integer.parseInt(base.replaceFirst(".*:", "")), ssdp);
		// PUT on the stopped session resumes it.
		json("PUT", "/DMS/download/sessions/" + sid, null);
		JSONObject done = waitFor(sid, "COMPLETED");
		assertEquals(2, done.getInt("noOfFilesSent"));
		pcloud.device.service.Media.closing("GET", "/api/pCloud/DMS/download/sessions/" + sid, null);
		// Photos land in media/photo under Http.data, with their file names and bytes.
		File photos = new File(Http.data, "media/photo");
		assertEquals("sea-photo", new String(Files.readAllBytes(new File(photos, "sea.jpg").toPath())));
		assertEquals("hill", new String(Files.readAllBytes(new File(photos, "hill.jpg").toPath())));
		// POST on a completed session gives 404.
		assertEquals(404, Http.call("POST", "/api/pCloud/DMS/download/sessions/" + sid, null).status);

		// The first DELETE removes the session, so a GET then gives its own result code and a
		// second DELETE gives 500; deleting its sessionInfo still succeeds.
		assertEquals(200, Http.call("DELETE", "/api/pCloud/DMS/download/sessions/" + sid, null).status);
		assertEquals("-708304", Http.call("GET", "/api/pCloud/DMS/download/sessions/" + sid, null).json().getString("result"));
		assertEquals(500, Http.call("DELETE", "/api/pCloud/DMS/download/sessions/" + sid, null).status);
		assertEquals(200, Http.call("DELETE", "/api/pCloud/DMS/download/sessions/" + sid + "/sessionInfo", null).status);
	}

	@Test
	public void errorPaths() throws Exception
	{
		Http.call("GET", "/api/pCloud/DMS/servers", null);
		// An unknown UDN fails browse with 400.
		Http.Res r = Http.call("GET", "/api/pCloud/DMS/browse/?udn=uuid:nobody", null);
		assertEquals(400, r.status);
		assertEquals("-608378", r.json().getString("result"));
		// Browse ids are URL-safe Base64; one that names no object fails with 400.
		r = Http.call("GET", "/api/pCloud/DMS/browse/" + Base64.encodeBase64URLSafeString("nothing".getBytes()) + "?udn=" + udn, null);
		assertEquals(400, r.status);
		assertEquals("-608701", r.json().getString("result"));
		String item = new JSONArray().put(new JSONObject().put("uri", "x").put("size", 1)).toString();
		// These bodies are lenient JSON with unquoted keys, which org.json accepts.
		r = Http.call("POST", "/api/pCloud/DMS/download", "{udn:\"uuid:nobody\",type:\"PHOTO\",items:" + item + "}");
		assertEquals("-708300", r.json().getString("result"));
		// BOOK is refused with 400, and an item of size 0 alone gives 406.
		r = Http.call("POST", "/api/pCloud/DMS/download", "{udn:\"" + remote.udn() + "\",type:\"BOOK\",items:" + item + "}");
		assertEquals(400, r.status);
		r = Http.call("POST", "/api/pCloud/DMS/download", "{udn:\"" + remote.udn() + "\",type:\"PHOTO\",items:[{uri:\"x\",size:0}]}");
		assertEquals(406, r.status);
		assertEquals("-708303", r.json().getString("result"));
		// Resuming an unknown session gives 404.
		assertEquals(404, Http.call("PUT", "/api/pCloud/DMS/download/sessions/none", null).status);
		for (String list : new String[] { "list", "list.info", "list.meta" })
		{
			// The ALBUM view is refused by all three list endpoints with the same code.
			r = Http.call("POST", "/api/pCloud/DMS/media/" + list, select("ALBUM", "INCLUDE", "x").put("sort", "").put("start", 0).put("maxItems", 1).toString());
			assertEquals(400, r.status);
			assertEquals("-608708", r.json().getString("result"));
		}
	}
}
