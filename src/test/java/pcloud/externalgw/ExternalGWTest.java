/*
 * Drives the program's externalService API against a gateway, an agent and a renderer from the
 * standin package. start() makes a storage folder for user u1 of provider box and starts the
 * gateway, the agent and a renderer announcing on its own SSDP port. It then starts the program,
 * gives it the agent's port, signs in with the gateway's address, shares four save folders and
 * puts four files in box. Uploads and downloads are started by POST and run as sessions, which the
 * tests poll with waitFor. Tests that move the gateway or agent port set it back in a finally
 * block, since the other tests rely on it.
 */
package pcloud.externalgw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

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
import pcloud.device.service.Media;

/**
 * Transfers with a storage provider through the storage gateway of the cloud stand-in, their
 * sessions, the storage media proxied, played on this PC (agent stand-in) and on a renderer stand-in.
 */
public class ExternalGWTest
{
	static final String API = "/api/pCloud/externalService";
	static HttpServer gateway, agent;
	static standin.Renderer renderer;
	static File work, box, save;
	/**
	 * Kept so signIn can point back at the real gateway after a test points it at an unused port.
	 */
	static int gatewayPort;

	/**
	 * Asserts OK with a fixed peer, group and user and the given gateway URL; a free port makes
	 * the gateway unreachable, and gatewayPort restores it.
	 */
	static void signIn(int port)
	{
		assertEquals("OK", pcloud.a.c.a_2.a(new JSONObject().put("peerId", "pcA").put("groupId", "g1").put("userId", "user1")
				.put("StorageGateway", "http://127.0.0.1:" + port), true));
	}

	@BeforeClass
	public static void start() throws Exception
	{
		work = Http.work("externalgw-test");
		standin.Cloud.storage = new File(work, "storage");
		// box is the u1 folder under storage/box, where uploads land and downloads are read from.
		box = Media.dir(new File(standin.Cloud.storage, "box"), "u1");
		gatewayPort = Http.freePort();
		gateway = standin.Cloud.start(gatewayPort);
		agent = standin.Agent.start(0);
		int ssdp = Http.freePort();
		renderer = new standin.Renderer("uuid:tv", "TV");
		renderer.start("127.0.0.1", 0, "127.0.0.1:" + ssdp);
		System.setProperty("pcloud.ssdp", "127.0.0.1:" + ssdp);
		Http.startProgram();
		// The agent port is set through the program's API, so this comes after Http.startProgram.
		agentPort(agent.getAddress().getPort());
		signIn(gatewayPort);
		save = new File(work, "save");
		// The four shared folders take downloads by media type, as downloadIncludeAndExclude
		// checks.
		Media.share(Media.dir(save, "video"), Media.dir(save, "music"), Media.dir(save, "photo"), Media.dir(save, "file"));
		// Four files of different types, one with a space in its name; song.mp3 is the 10 bytes
		// 0123456789, which the Range test reads.
		Media.file(box, "a b.jpg", "photo bytes");
		Media.file(box, "song.mp3", "0123456789");
		Media.file(box, "clip.mp4", "video bytes");
		Media.file(box, "notes.txt", "some notes");
	}

	@AfterClass
	public static void stop()
	{
		gateway.stop(0);
		agent.stop(0);
		renderer.stop();
	}

	static JSONObject storage(String... files)
	{
		// Provider box, user u1 and token t1 with the file names; tests override fields with put.
		return new JSONObject().put("SPName", "box").put("UserID", "u1").put("token", "t1").put("Files", new JSONArray(files));
	}

	static String query(String ctl)
	{
		// controllerId groups sessions for the session list; source pcA, target box, and
		// deleteAfterUpload NO.
		return "?controllerId=" + ctl + "&sourceId=pcA&targetId=box&deleteAfterUpload=NO";
	}

	/**
	 * Polls up to 300 times, 100 ms apart (about 30 s). optString lets a body without a status
	 * keep polling, and the failure shows the last snapshot.
	 */
	static JSONObject waitFor(String sid, String status) throws Exception
	{
		JSONObject s = null;
		for (int i = 0; i < 300; i++)
		{
			s = Http.call("GET", API + "/sessions/" + sid, null).json();
			if (status.equals(s.optString("status")))
				return s;
			Thread.sleep(100);
		}
		throw new AssertionError(sid + " not " + status + ": " + s);
	}

	static void agentPort(int port) throws Exception
	{
		// A port with nothing listening makes copyLink fail.
		assertEquals(200, Http.call("PUT", "/api/pCloud/device/setAgentPort?port=" + port, null).status);
	}

	static String result(Res r, int status)
	{
		// Asserts the status, with the body as the message, and returns the result field, or an
		// empty string if it is missing.
		assertEquals(r.body, status, r.status);
		return r.json().optString("result");
	}

	static File folder(String name, String... files) throws Exception
	{
		// Each file holds "content of " plus its name.
		File dir = Media.dir(work, name);
		for (String f : files)
			Media.file(dir, f, "content of " + f);
		return dir;
	}

	static String fileSelection(File dir)
	{
		// The path is Base64 of its UTF-8 bytes; EXCLUDE with no items selects the whole folder,
		// so u1.txt and u2.txt give noOfTotalFiles 2.
		return storage().put("path", Base64.encodeBase64String(dir.getPath().getBytes(StandardCharsets.UTF_8))).put("status", "EXCLUDE")
				.put("items", new JSONArray()).toString();
	}

	static String id(String name)
	{
		// Spaces become %20 before URL-safe Base64, so a b.jpg is encoded as a%20b.jpg.
		return Base64.encodeBase64URLSafeString(name.replace(" ", "%20").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void uploadToStorage() throws Exception
	{
		File dir = folder("up", "u1.txt", "u2.txt");
		Res r = Http.call("POST", API + "/upload" + query("ctlU"), fileSelection(dir));
		assertEquals(r.body, 200, r.status);
		String sid = r.json().getString("sessionId");
		assertEquals(2, r.json().getInt("noOfTotalFiles"));
		JSONObject s = waitFor(sid, "COMPLETED");
		assertEquals(s.getLong("totalBytes"), s.getLong("totalBytesSent"));
		for (String f : new String[] { "u1.txt", "u2.txt" })
			assertArrayEquals(Files.readAllBytes(new File(dir, f).toPath()), Files.readAllBytes(new File(box, f).toPath()));
		// A lower-case status filter is accepted, and the session also appears among d2sSessions
		// of the general sessions API.
		assertEquals("[\"" + sid + "\"]", Http.call("GET", API + "/sessions?controllerId=ctlU&status=completed", null).json().getJSONArray("sessionId").toString());
		assertEquals(2, Http.call("GET", API + "/sessions/" + sid + "/files", null).json().getJSONArray("files").length());
		assertTrue(Http.call("GET", "/api/pCloud/sessions?controllerId=ctlU", null).json().getJSONArray("d2sSessions").toString().contains(sid));
	}

	@Test
	public void downloadIncludeAndExclude() throws Exception
	{
		// include downloads only the named files, sorted by type: the jpg into photo, the txt into
		// file.
		Res r = Http.call("POST", API + "/download/include" + query("ctlD"), storage("a b.jpg", "notes.txt").toString());
		assertEquals(r.body, 200, r.status);
		JSONObject s = waitFor(r.json().getString("sessionId"), "COMPLETED");
		assertEquals(s.getLong("totalBytes"), s.getLong("totalBytesSent"));
		assertEquals("photo bytes", FileUtils.readFileToString(new File(save, "photo/a b.jpg"), StandardCharsets.UTF_8));
		assertEquals("some notes", FileUtils.readFileToString(new File(save, "file/notes.txt"), StandardCharsets.UTF_8));
		String xml = "<download><SPName>box</SPName><UserID>u1</UserID><token>t1</token><Files><File>a b.jpg</File><File>clip.mp4</File></Files></download>";
		// exclude also takes XML, chosen by Content-Type, and downloads everything but a b.jpg and
		// clip.mp4, which leaves song.mp3 and notes.txt.
		r = Http.call("POST", "http://127.0.0.1:" + Http.port + API + "/download/exclude" + query("ctlD"), xml, Map.of("Content-Type", "application/xml"));
		assertEquals(r.body, 200, r.status);
		waitFor(r.json().getString("sessionId"), "COMPLETED");
		assertEquals("0123456789", FileUtils.readFileToString(new File(save, "music/song.mp3"), StandardCharsets.UTF_8));
		// notes.txt is already in save/file from the first download, so the second copy becomes
		// notes (1).txt.
		assertEquals("some notes", FileUtils.readFileToString(new File(save, "file/notes (1).txt"), StandardCharsets.UTF_8));
		assertTrue(!new File(save, "video/clip.mp4").exists());
	}

	@Test
	public void transferErrors() throws Exception
	{
		// Upload without the rest of the query and download with an empty body give 400. A missing
		// file gives 406, and an empty token gives result 401 with status 500.
		assertEquals("-60B310", result(Http.call("POST", API + "/upload?controllerId=c", fileSelection(work)), 400));
		assertEquals("-60B311", result(Http.call("POST", API + "/download/include" + query("c"), "{}"), 400));
		assertEquals("-80B311", result(Http.call("POST", API + "/download/include" + query("c"), storage("none.txt").toString()), 406));
		assertEquals("401", result(Http.call("POST", API + "/download/include" + query("c"), storage("song.mp3").put("token", "").toString()), 500));
	}

	@Test
	public void resumeWithPutAndPost() throws Exception
	{
		// An unreachable gateway makes both uploads stop with NETWORK; the finally block restores
		// the gateway even if an assertion fails.
		signIn(Http.freePort());
		try
		{
			File dir = folder("later", "l1.txt");
			String[] sids = new String[2];
			for (int i = 0; i < 2; i++)
			{
				sids[i] = Http.call("POST", API + "/upload" + query("ctlR"), fileSelection(dir)).json().getString("sessionId");
				assertEquals("NETWORK", waitFor(sids[i], "STOPPED").getString("stopReason"));
			}
			assertEquals(2, Http.call("GET", API + "/sessions?controllerId=ctlR&status=STOPPED", null).json().getJSONArray("sessionId").length());
			signIn(gatewayPort);
			// After sign-in to the real gateway, stopped sessions resume by PUT or by POST with an
			// empty body.
			assertEquals(200, Http.call("PUT", API + "/sessions/" + sids[0], null).status);
			assertEquals(200, Http.call("POST", API + "/sessions/" + sids[1], "").status);
			waitFor(sids[0], "COMPLETED");
			waitFor(sids[1], "COMPLETED");
			// PUT on a completed session is refused with 400.
			assertEquals("-80B374", result(Http.call("PUT", API + "/sessions/" + sids[0], null), 400));
			assertEquals("content of l1.txt", FileUtils.readFileToString(new File(box, "l1.txt"), StandardCharsets.UTF_8));
		}
		finally
		{
			signIn(gatewayPort);
		}
	}

	@Test
	public void deleteAndDeleteInfo() throws Exception
	{
		String sid = Http.call("POST", API + "/download/include" + query("ctlX"), storage("song.mp3").toString()).json().getString("sessionId");
		waitFor(sid, "COMPLETED");
		// DELETE hides the session (404) but keeps its sessionInfo until that is deleted too.
		// After that, every access gives 404, while DELETE of an unknown id still answers 200.
		assertEquals(200, Http.call("DELETE", API + "/sessions/" + sid, null).status);
		assertEquals("-80B372", result(Http.call("GET", API + "/sessions/" + sid, null), 404));
		assertEquals(200, Http.call("DELETE", API + "/sessions/" + sid + "/sessionInfo", null).status);
		assertEquals("-80B372", result(Http.call("DELETE", API + "/sessions/" + sid + "/sessionInfo", null), 404));
		assertEquals("-80B372", result(Http.call("GET", API + "/sessions/" + sid + "/files", null), 404));
		assertEquals(200, Http.call("DELETE", API + "/sessions/unknown", null).status);
	}

	@Test
	public void sessionListErrors() throws Exception
	{
		// A missing or empty controllerId and an unknown status give 400; a controller with no
		// sessions gives 404.
		assertEquals("-60B370", result(Http.call("GET", API + "/sessions?status=INIT", null), 400));
		assertEquals("-60B371", result(Http.call("GET", API + "/sessions?controllerId=&status=INIT", null), 400));
		assertEquals("-60B372", result(Http.call("GET", API + "/sessions?controllerId=c&status=DONE", null), 400));
		assertEquals("-80B370", result(Http.call("GET", API + "/sessions?controllerId=nobody&status=INIT", null), 404));
		assertEquals("-80B372", result(Http.call("GET", API + "/sessions/unknown", null), 404));
	}

	@Test
	public void photoAndPlayProxied() throws Exception
	{
		// getPhoto returns the stored bytes for user, provider, encoded id and token. Without a
		// token it gives 400, and a missing file gives result 404 with status 500.
		Res r = Http.call("GET", API + "/getPhoto/u1/box/" + id("a b.jpg") + "?token=t1", null);
		assertEquals(200, r.status);
		assertEquals("photo bytes", r.body);
		assertEquals("-80B361", result(Http.call("GET", API + "/getPhoto/u1/box/" + id("a b.jpg"), null), 400));
		assertEquals("404", result(Http.call("GET", API + "/getPhoto/u1/box/" + id("none.jpg") + "?token=t1", null), 500));
		// play honours Range: bytes 2-5 of 0123456789 come back as 2345 with 206.
		r = Http.call("GET", "http://127.0.0.1:" + Http.port + API + "/play/u1/box/" + id("song.mp3") + "?token=t1", null, Map.of("Range", "bytes=2-5"));
		assertEquals(206, r.status);
		assertEquals("2345", r.body);
		assertEquals(400, Http.call("GET", API + "/play/u1/box/" + id("song.mp3") + "?token=", null).status);
	}

	@Test
	public void playOnThisPcAndFile() throws Exception
	{
		// Requests are cleared first because other tests also reach the agent.
		standin.Agent.requests.clear();
		// playMedia sends MEDIA_PLAY to the agent with a URL on the program's play endpoint.
		assertEquals("OK", result(Http.call("POST", API + "/playMedia", storage("song.mp3").toString()), 200));
		String[] play = standin.Agent.requests.get(0);
		assertEquals("MEDIA_PLAY", play[0]);
		assertEquals(pcloud.g.Settings.A, play[1]);
		assertTrue(play[2], play[2].contains(API + "/play/u1/box/" + id("song.mp3")));
		// playFile sends FILE_PLAY with a local path whose file holds the stored contents.
		assertEquals("OK", result(Http.call("POST", API + "/playFile", storage("notes.txt").toString()), 200));
		String[] file = standin.Agent.requests.get(1);
		assertEquals("FILE_PLAY", file[0]);
		assertEquals("some notes", FileUtils.readFileToString(new File(file[1]), StandardCharsets.UTF_8));
		assertEquals("-80B381", result(Http.call("POST", API + "/playMedia", storage("none.mp3").toString()), 406));
	}

	@Test
	public void playOnRenderer() throws Exception
	{
		// Waits up to about 10 s until DeviceRegistry returns the renderer uuid:tv.
		for (int i = 0; i < 100 && pcloud.a.j.DeviceRegistry.instance().renderer("uuid:tv") == null; i++)
			Thread.sleep(100);
		// Two files make a playlist of two, and the renderer gets the first item's uri, which
		// serves the clip's bytes.
		JSONObject pl = new JSONObject(Http.call("POST", API + "/playMediabyAllshare?udn=uuid:tv", storage("clip.mp4", "song.mp3").toString()).body);
		assertEquals(2, pl.getInt("totalCount"));
		String uri = pl.getJSONArray("items").getJSONObject(0).getString("uri");
		assertEquals(uri, renderer.uri);
		assertEquals("video bytes", Http.call("GET", uri, null, null).body);
		// An unknown renderer UDN gives 400.
		assertEquals("-608378", result(Http.call("POST", API + "/playMediabyAllshare?udn=uuid:none", storage("clip.mp4").toString()), 400));
	}

	@Test
	public void copyLinkToAgent() throws Exception
	{
		standin.Agent.requests.clear();
		// The link is sent as a plain-text body and reaches the agent as COPY_LINK with the link.
		Res r = Http.call("POST", "http://127.0.0.1:" + Http.port + API + "/copyLink", "http://link", Map.of("Content-Type", "text/plain"));
		assertEquals("OK", result(r, 200));
		assertEquals("COPY_LINK http://link", String.join(" ", standin.Agent.requests.get(0)).trim());
		// With the agent port moved to an unused port copyLink gives 500, and the finally block
		// restores the real port for other tests.
		agentPort(Http.freePort());
		try
		{
			r = Http.call("POST", "http://127.0.0.1:" + Http.port + API + "/copyLink", "http://link", Map.of("Content-Type", "text/plain"));
			assertEquals("-7083A1", result(r, 500));
		}
		finally
		{
			agentPort(agent.getAddress().getPort());
		}
	}
}
