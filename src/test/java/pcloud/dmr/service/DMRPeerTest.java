/*
 * Runs a second instance as a child process signed in as peer pcB and gives it one photo. It then
 * checks that a renderer playlist built from that peer's images points to a remote URL on this
 * instance, with relay OFF and with relay ON. It also checks that the renderer received that URL
 * and that fetching it returns the photo's full length. Setup order matters: Http.startCloud, the
 * child, the renderer and the discovery property all come before startProgram. Teardown stops them
 * in reverse.
 */
package pcloud.dmr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pcloud.Http;
import pcloud.device.service.Media;
import standin.Renderer;

/** A renderer playlist made of a peer instance's photos, asked directly and through the relay of the cloud stand-in. */
public class DMRPeerTest
{
	static HttpServer cloud;
	static Process peer;
	static Renderer renderer;
	static File photo;

	/**
	 * Both instances share the group and user and differ only in peerId. The server entries point
	 * at local port 8080.
	 */
	static JSONObject signIn(String peerId)
	{
		return new JSONObject().put("peerId", peerId).put("groupId", "g1").put("userId", "user1").put("presenceServer", "http://127.0.0.1:8080")
				.put("TURNServer", "127.0.0.1:8080");
	}

	@BeforeClass
	public static void start() throws Exception
	{
		cloud = Http.startCloud();
		File work = Files.createTempDirectory("dmrpeer").toFile(), data = new File(work, "data");
		// Written before the child starts, so the file is already in the data folder the child is
		// given, with natState set to true.
		FileUtils.writeStringToFile(new File(data, "connection.json"), signIn("pcB").put("natState", true).toString(), StandardCharsets.UTF_8);
		int port = Http.freePort(), ssdp = Http.freePort();
		peer = Http.startChild(data, port);
		renderer = new Renderer("uuid:tv", "TV");
		renderer.start("127.0.0.1", 0, "127.0.0.1:" + ssdp);
		// The discovery address is set as a system property before startProgram, so the program
		// starts with it.
		System.setProperty("pcloud.ssdp", "127.0.0.1:" + ssdp);
		Http.startProgram();
		// Signs this instance in as pcA, and the call must return OK.
		assertEquals("OK", pcloud.a.c.a_2.a(signIn("pcA"), true));
		Http.waitForPort(port);
		File[] f = { Media.dir(work, "v"), Media.dir(work, "m"), Media.dir(work, "p"), Media.dir(work, "f") };
		photo = Media.jpeg(f[2], "far.jpg", 8, 6, 0);
		JSONObject save = new JSONObject().put("video", f[0].getPath()).put("music", f[1].getPath()).put("photo", f[2].getPath()).put("file", f[3].getPath());
		String url = "http://127.0.0.1:" + port + Media.API;
		Http.call("POST", url + "/folders/set", new JSONObject().put("folders", new JSONObject().put("savefolders", save)
				.put("sharedfolders", new JSONObject().put("folder", new JSONArray()))).toString(), null);
		// Polls up to 300 times at 100 ms, about 30 seconds, until pcB is known and the child's
		// image list shows far. A timeout does not fail here; the test's own assertions do.
		for (int i = 0; i < 300 && (pcloud.a.c.a_2.peer("pcB") == null || !Http.call("GET", url + "/media/photo/images?maxItems=5", null, null).body.contains("far")); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The child is destroyed first and waited on for up to 30 seconds, then the renderer and
		// the server are stopped.
		peer.destroy();
		peer.waitFor(30, TimeUnit.SECONDS);
		renderer.stop();
		cloud.stop(0);
	}

	@Test
	public void peerPhotosDirectAndThroughTheRelay() throws Exception
	{
		// EXCLUDE with no ids selects every image on pcB, which is only far.
		String selection = new JSONObject().put("device", "pcB").put("items", new JSONObject().put("view", "IMAGE").put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray()))).toString();
		for (String relay : new String[] { "OFF", "ON" })
		{
			// Each relay mode must yield a URL on this instance's port under the remote path for
			// pcB, ending in the chosen relay value. The renderer must hold that same URL.
			Http.Res r = Http.call("POST", "/api/pCloud/DMR/uuid:tv/playlist?play=true&relay=" + relay, "{mediaServer:\"device\",device:" + selection + "}");
			assertEquals(r.body, 200, r.status);
			JSONObject item = r.json().getJSONArray("items").getJSONObject(0);
			assertEquals("far", item.getString("title"));
			String uri = item.getString("uri");
			assertTrue(uri, uri.startsWith("http://127.0.0.1:" + Http.port + "/contents/AllShare/remote/pcB/api/pCloud/DMR/"));
			assertTrue(uri, uri.endsWith("?relay=" + relay));
			assertEquals(uri, renderer.uri);
			Http.Res get = Http.call("GET", uri, null, null);
			assertEquals(200, get.status);
			// The fetched length equals the photo file's length, so the whole file comes through
			// in both modes.
			assertEquals(String.valueOf(photo.length()), get.headers.get("Content-Length").get(0));
		}
		// An unknown device, pcZ, is answered with a result code instead of a playlist.
		Http.Res r = Http.call("POST", "/api/pCloud/DMR/uuid:tv/playlist?relay=OFF", "{mediaServer:\"device\",device:" + selection.replace("pcB", "pcZ") + "}");
		assertEquals("-708373", r.json().getString("result"));
	}
}
