/*
 * Starts a cloud server and a second program instance (peer B) in a child process that holds one
 * JPEG, and hands this instance pcA's sign-in fields. The tests then check that
 * /contents/AllShare/remote/ serves B's photo byte for byte and that /contents/AllShare/storage/
 * serves a file kept by the cloud server. start must finish before any test runs: it waits for B's
 * port, for pcB to be known as a peer and for B to list the photo, whose id every remote path
 * uses. fetch reads a response body whatever its status.
 */
package pcloud.contents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pcloud.Http;
import pcloud.device.service.Media;

/** Content of a peer instance fetched through this PC, directly and through the relay of the cloud stand-in. */
public class RemoteContentsTest
{
	static HttpServer cloud;
	static Process peerB;
	static File photo;
	static String photoId;

	@BeforeClass
	public static void start() throws Exception
	{
		cloud = Http.startCloud();
		File dataB = Files.createTempDirectory("peerB").toFile();
		photo = Media.jpeg(Media.dir(new File(dataB, "media"), "photo"), "remote.jpg", 30, 20, 0);
		FileUtils.writeStringToFile(new File(dataB, "connection.json"),
				pcloud.transfer.FileTransferTest.signIn("pcB").put("natState", true).toString(), StandardCharsets.UTF_8);
		int portB = Http.freePort();
		peerB = Http.startChild(dataB, portB);
		Http.startProgram();
		pcloud.a.c.a_2.a(pcloud.transfer.FileTransferTest.signIn("pcA").put("StorageGateway", "http://127.0.0.1:8080"), true);
		Http.waitForPort(portB);
		// Polls at most 300 times at 100 ms, about 30 s, for pcB to show up as a peer.
		for (int i = 0; i < 300 && pcloud.a.c.a_2.peer("pcB") == null; i++)
			Thread.sleep(100);
		String list = "http://127.0.0.1:" + portB + "/api/pCloud/device/media/photo/images?sort=ATOZ&maxItems=10";
		for (int i = 0; i < 300 && photoId == null; i++, Thread.sleep(100))
		{
			org.json.JSONObject json = Http.call("GET", list, null, null).json();
			// The id is kept only when both the total and the returned page hold exactly one
			// image, that is, once B lists its single photo.
			if (json.optInt("totalCount") == 1 && json.getJSONArray("images").length() == 1)
				photoId = json.getJSONArray("images").getJSONObject(0).getString("id");
		}
	}

	@AfterClass
	public static void stop() throws Exception
	{
		peerB.destroy();
		peerB.waitFor(30, TimeUnit.SECONDS);
		cloud.stop(0);
	}

	static byte[] fetch(String path, int status) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Http.port + "/contents/AllShare/remote/" + path).openConnection();
		assertEquals(status, c.getResponseCode());
		// HttpURLConnection throws from getInputStream on an error status, so codes of 400 and up
		// are read from the error stream. That stream can be null when there is no body, and an
		// empty array is returned then.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			return in == null ? new byte[0] : in.readAllBytes();
		}
	}

	@Test
	public void getAndHeadFromAPeerDirectAndThroughTheRelay() throws Exception
	{
		byte[] want = Files.readAllBytes(photo.toPath());
		assertArrayEquals(want, fetch("pcB/contents/photo/" + photoId + "?relay=OFF", 200));
		assertArrayEquals(want, fetch("pcB/contents/photo/" + photoId, 200));
		Http.Res head = Http.call("HEAD", "/contents/AllShare/remote/pcB/contents/photo/" + photoId + "?relay=OFF", null);
		assertEquals(200, head.status);
		head = Http.call("HEAD", "/contents/AllShare/remote/pcB/contents/photo/" + photoId, null);
		assertEquals(String.valueOf(want.length), head.headers.get("Content-Length").get(0));
		assertEquals(404, Http.call("GET", "/contents/AllShare/remote/pcB/api/pCloud/device/connection", null).status);
		// pcA is this instance itself, and asking for its own content through the remote path
		// gives 500 rather than 404.
		assertEquals(500, Http.call("GET", "/contents/AllShare/remote/pcA/contents/photo/" + photoId, null).status);
		assertEquals(404, Http.call("GET", "/contents/AllShare/remote/nobody/contents/photo/" + photoId, null).status);
	}

	@Test
	public void storageContentThroughTheGateway() throws Exception
	{
		standin.Cloud.storage = Files.createTempDirectory("storage").toFile();
		File file = Media.file(Media.dir(new File(standin.Cloud.storage, "drive"), "u1"), "my note.txt", "stored text");
		String id = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(
				java.net.URLEncoder.encode(file.getName(), "UTF-8").getBytes(StandardCharsets.UTF_8));
		String path = "/contents/AllShare/storage/u1/drive/" + id;
		assertEquals("stored text", Http.call("GET", path + "?token=t", null).body);
		java.util.Map<String, String> range = java.util.Collections.singletonMap("Range", "bytes=7-");
		// The four-argument call takes a full URL so that the Range header can be sent. "stored
		// text" is 11 bytes, and from offset 7 that leaves "text".
		assertEquals("text", Http.call("GET", "http://127.0.0.1:" + Http.port + path + "?token=t", null, range).body);
		Http.Res head = Http.call("HEAD", path + "?token=t", null);
		assertEquals(200, head.status);
		assertEquals("11", head.headers.get("Content-Length").get(0));
		// Without the token query the file is not served.
		assertEquals(404, Http.call("GET", path, null).status);
		assertEquals(400, Http.call("HEAD", "/contents/AllShare/storage/u1/drive/bm8?token=t", null).status);
	}
}
