/*
 * Drives end-to-end transfers between instance A, running in this JVM, and instance B, a child
 * process on its own port, with both signed in to a local cloud server in the same group. start
 * writes B's connection file before launching it, then signs A in, creates and shares A's media
 * folders, and finally waits until B's port answers and A knows peer pcB. stop ends B and the
 * cloud server. Each test builds its own folder of generated files and starts a session through
 * A's or B's HTTP API. It then polls session status with waitFor and compares bytes in the save
 * folder. Tests that need a session to still be running raise the static relayBps and reset it to
 * 0 in finally.
 */
package pcloud.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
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
import pcloud.device.service.Media;

/**
 * Transfers between two instances (A in this JVM, B a child process), both signed in to the cloud
 * stand-in with one group: upload, pause, resume, cancel, delegation, download, and the error paths.
 */
public class FileTransferTest
{
	/**
	 * Server returned by startCloud; it is stopped last in stop.
	 */
	static HttpServer cloud;
	/**
	 * B's process; stop destroys it and waits at most 30 seconds for it to exit.
	 */
	static Process peerB;
	/**
	 * dataB is B's data directory, holding connection.json and media; work is the scratch
	 * directory under which A's shared folders and every source folder live.
	 */
	static File dataB, work;
	/**
	 * Chosen by freePort before B starts; callB and the auto-upload requests reach B through it.
	 */
	static int portB;

	/**
	 * Sign-in document shared by both instances: only peerId differs, so both join group g1 as
	 * user1, with every server at 127.0.0.1.
	 */
	public static JSONObject signIn(String peerId)
	{
		return new JSONObject().put("peerId", peerId).put("groupId", "g1").put("userId", "user1").put("VersionServer", "http://127.0.0.1:8080/v")
				.put("CodecServer", "http://127.0.0.1:8080/c").put("presenceServer", "http://127.0.0.1:8080").put("STUNServer", "127.0.0.1")
				.put("TURNServer", "127.0.0.1:8080");
	}

	@BeforeClass
	public static void start() throws Exception
	{
		cloud = Http.startCloud();
		work = Http.work("transfer-test");
		dataB = new File(work, "dataB");
		// The file has to exist before startChild so that B finds it; natState true is added only
		// for B.
		FileUtils.writeStringToFile(new File(dataB, "connection.json"), signIn("pcB").put("natState", true).toString(), StandardCharsets.UTF_8);
		portB = Http.freePort();
		peerB = Http.startChild(dataB, portB);
		// A starts while B may still be coming up; waitForPort later blocks until B answers.
		Http.startProgram();
		// A is signed in with the same document shape as B and must answer "OK" before any folder
		// is shared.
		assertEquals("OK", pcloud.a.c.a_2.a(signIn("pcA"), true));
		File a = new File(work, "A");
		// shot.jpg in A's photo folder is the image that uploadsPhotosSelectedInTheLibrary picks
		// from the library and compares byte for byte.
		Media.jpeg(Media.dir(a, "photo"), "shot.jpg", 40, 30, 0);
		// Tests expect A to save into these shared folders, which saveFolder returns for any data
		// other than dataB.
		assertEquals(200, Media.share(Media.dir(a, "video"), Media.dir(a, "music"), Media.dir(a, "photo"), Media.dir(a, "file")).status);
		Http.waitForPort(portB);
		// Transfers to pcB need A to know that peer, so setup blocks until peer("pcB") is not
		// null.
		waitFor(() -> pcloud.a.c.a_2.peer("pcB") != null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// B is ended before the cloud server it talks to is stopped.
		peerB.destroy();
		peerB.waitFor(30, TimeUnit.SECONDS);
		cloud.stop(0);
	}

	/**
	 * Calls done every 100 ms, up to 600 times (about 60 seconds plus the time the calls take),
	 * and returns on the first true; an exception thrown by done ends the wait at once instead of
	 * being retried.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			if (done.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static Res callA(String method, String path, String body) throws Exception
	{
		return Http.call(method, path, body);
	}

	static Res callB(String method, String path, String body) throws Exception
	{
		// Builds an absolute URL to B's port; the trailing null fills the headers argument, where
		// other calls pass a Map of headers.
		return Http.call(method, "http://127.0.0.1:" + portB + path, body, null);
	}

	/** Files with distinct contents in a new folder under target (outside the system folders the code refuses). */
	static File folder(String name, int files, int size) throws Exception
	{
		// The mkdirs result is ignored, so an existing folder of the same name is reused and its
		// files overwritten.
		File dir = new File(work, name);
		dir.mkdirs();
		for (int i = 0; i < files; i++)
		{
			byte[] b = new byte[size];
			for (int k = 0; k < size; k++)
				b[k] = (byte) (k * 31 + i);
			// Names are the folder name plus the index, e.g. up0.bin, which the tests use when
			// they select or compare files.
			Files.write(new File(dir, name + i + ".bin").toPath(), b);
		}
		return dir;
	}

	static String select(File dir, String status, String... items)
	{
		// The folder path is sent as Base64 of its UTF-8 bytes; tests expect EXCLUDE with no items
		// to send every file in the folder, and INCLUDE to send only the named items.
		return new JSONObject().put("path", Base64.encodeBase64String(dir.getPath().getBytes(StandardCharsets.UTF_8))).put("status", status)
				.put("items", new JSONArray(items)).toString();
	}

	static String upload(String source, String target, String extra)
	{
		// extra must begin with "&" because it is appended straight after targetId.
		return "/api/pCloud/transfer/upload?currentTab=FILE&controllerId=ctl&sourceId=" + source + "&targetId=" + target + extra;
	}

	/** B's default save folder of a kind, A's shared one. */
	static File saveFolder(File data, String kind)
	{
		// Compares by reference, so only the dataB field itself maps to B's media folder; tests
		// pass null for A.
		return data == dataB ? new File(dataB, "media/" + kind) : new File(work, "A/" + kind);
	}

	static String status(Res r)
	{
		// optString gives "" for a missing status, so polling comparisons yield false instead of
		// throwing.
		return r.json().optString("status");
	}

	@Test
	public void uploadsFilesToPeerWhichSavesThemAndDeletesSources() throws Exception
	{
		// Three files, of which only up0 and up1 are selected.
		File src = folder("up", 3, 1000);
		byte[] f0 = Files.readAllBytes(new File(src, "up0.bin").toPath());
		// cName is Café, percent-encoded as UTF-8 (C3 A9 for é), and is read back later as
		// controllerName.
		Res r = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=YES&cName=Caf%C3%A9"), select(src, "INCLUDE", "up0.bin", "up1.bin"));
		assertEquals(r.body, 200, r.status);
		String sid = r.json().getString("sessionId");
		assertEquals(2, r.json().getInt("noOfTotalFiles"));
		waitFor(() -> status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("COMPLETED"));
		assertArrayEquals(f0, Files.readAllBytes(new File(saveFolder(dataB, "file"), "up0.bin").toPath()));
		// With deleteAfterUpload=YES the sent up0.bin is gone once the session completed, while
		// the unselected up2.bin stays.
		assertFalse(new File(src, "up0.bin").exists());
		assertTrue(new File(src, "up2.bin").exists());
		// B keeps its save session under the same id as A's upload session.
		assertEquals("COMPLETED", status(callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null)));
		assertTrue(callA("GET", "/api/pCloud/transfer/upload/sessions?status=COMPLETED", null).body.contains(sid));
		assertEquals(200, callA("GET", "/api/pCloud/transfer/upload/sessions/all", null).status);
		// the declared length of a non-ASCII answer on a closing connection covers the whole body
		JSONObject closing = Media.closing("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null);
		assertEquals("Caf\u00e9", closing.getJSONArray("displayName").getJSONObject(0).getString("controllerName"));
		assertEquals(2, callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid + "/files", null).json().getJSONArray("files").length());
		assertTrue(callB("GET", "/api/pCloud/transfer/save/sessions/all", null).body.contains(sid));

		// Deleting sessionInfo removes the record, so the next read answers 404.
		assertEquals(200, callA("DELETE", "/api/pCloud/transfer/upload/sessions/" + sid + "/sessionInfo", null).status);
		assertEquals(404, callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null).status);
	}

	@Test
	public void uploadsPhotosSelectedInTheLibrary() throws Exception
	{
		// Selects the first image of A's library by id under depth1, instead of by folder path as
		// FILE uploads do.
		String id = Media.list("/media/photo/images?maxItems=10", 1).getJSONArray("images").getJSONObject(0).getString("id");
		String body = new JSONObject().put("view", "IMAGE").put("depth1", new JSONObject().put("status", "INCLUDE").put("items", new JSONArray().put(id)))
				.toString();
		Res r = callA("POST", "/api/pCloud/transfer/upload?currentTab=PHOTO&controllerId=ctl&sourceId=pcA&targetId=pcB&deleteAfterUpload=NO", body);
		assertEquals(r.body, 200, r.status);
		String sid = r.json().getString("sessionId");
		waitFor(() -> status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("COMPLETED"));
		// Source is A's shared photo folder and target is B's photo save folder, both holding
		// shot.jpg.
		assertArrayEquals(Files.readAllBytes(new File(saveFolder(null, "photo"), "shot.jpg").toPath()),
				Files.readAllBytes(new File(saveFolder(dataB, "photo"), "shot.jpg").toPath()));
	}

	@Test
	public void autoUploadsAPhotoIntoTheSaveFolderAndLibrary() throws Exception
	{
		// The raw JPEG bytes form the whole request body; no selection or session is created
		// first.
		byte[] jpeg = Files.readAllBytes(Media.jpeg(work, "auto.jpg", 20, 10, 0).toPath());
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + portB + "/api/pCloud/transfer/autoUpload?fileName=auto.jpg&path=Camera").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "image/jpeg");
		c.getOutputStream().write(jpeg);
		assertEquals(200, c.getResponseCode());
		// path=Camera becomes a subfolder of B's photo save folder.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(saveFolder(dataB, "photo"), "Camera/auto.jpg").toPath()));
		// The image shows up in B's photo listing only some time after the PUT returns, hence the
		// wait.
		waitFor(() -> callB("GET", "/api/pCloud/device/media/photo/images?maxItems=10", null).body.contains("auto"));
		// A path of ".." is expected to be refused with this result code.
		assertEquals("-70A3B6", Http.call("PUT", "http://127.0.0.1:" + portB + "/api/pCloud/transfer/autoUpload?fileName=x.jpg&path=..", "x",
				java.util.Map.of("Content-Type", "image/jpeg")).json().getString("result"));
		// a name longer than the file system takes: the move into the save folder fails, and the answer says so
		Res r = Http.call("PUT", "http://127.0.0.1:" + portB + "/api/pCloud/transfer/autoUpload?fileName=" + "x".repeat(252) + ".jpg&path=Camera", "x",
				java.util.Map.of("Content-Type", "image/jpeg"));
		// 252 x's plus ".jpg" make a 256-character name.
		assertEquals(500, r.status);
		assertEquals("-70A3B5", r.json().getString("result"));
	}

	@Test
	public void pausesThroughRelayAndResumesDirectlyWithTheSameBytes() throws Exception
	{
		// Three 400000-byte files at relayBps 300000 keep the session running long enough for the
		// SENDING checks.
		File src = folder("pause", 3, 400000);
		standin.Cloud.relayBps = 300000;
		try
		{
			Res r = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(src, "EXCLUDE"));
			String sid = r.json().getString("sessionId");
			// Read right after the POST: the session is expected to be SENDING at once, before B
			// reports it.
			assertEquals("SENDING", status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)));
			waitFor(() -> status(callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null)).equals("SENDING"));
			// The global session list also shows this upload under SENDING.
			assertEquals(sid, callA("GET", "/api/pCloud/sessions?status=SENDING", null).json().getJSONArray("d2dSessions").getJSONObject(0).getString("sessionId"));
			// PUT with relay=OFF pauses: A reports STOPPED with stopReason PAUSE at once, while B
			// learns the reason later, hence the wait.
			assertEquals(200, callA("PUT", "/api/pCloud/transfer/upload/sessions/" + sid + "?relay=OFF", "{}").status);
			JSONObject up = callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null).json();
			assertEquals("STOPPED/PAUSE", up.getString("status") + "/" + up.getString("stopReason"));
			waitFor(() -> "PAUSE".equals(callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null).json().getString("stopReason")));

			// Resuming is a POST on the same session id with sourceId; the byte comparison below
			// checks that the resumed session neither drops nor repeats data.
			assertEquals(200, callA("POST", "/api/pCloud/transfer/upload/sessions/" + sid + "?sourceId=pcA&relay=OFF", "{}").status);
			waitFor(() -> status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("COMPLETED"));
			waitFor(() -> status(callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null)).equals("COMPLETED"));
			for (int i = 0; i < 3; i++)
				assertArrayEquals(Files.readAllBytes(new File(src, "pause" + i + ".bin").toPath()),
						Files.readAllBytes(new File(saveFolder(dataB, "file"), "pause" + i + ".bin").toPath()));
		}
		finally
		{
			// relayBps is static and shared by all tests, so it is set back to 0 even when an
			// assertion fails.
			standin.Cloud.relayBps = 0;
		}
	}

	@Test
	public void cancelsUploadOnBothSides() throws Exception
	{
		File src = folder("cancel", 2, 400000);
		// Two files at a lower rate keep B in SENDING while the cancel arrives.
		standin.Cloud.relayBps = 200000;
		try
		{
			String sid = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(src, "EXCLUDE")).json().getString("sessionId");
			waitFor(() -> status(callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null)).equals("SENDING"));
			// DELETE removes the upload session at A immediately (404 next), while B reaches
			// stopReason CANCEL later.
			assertEquals(200, callA("DELETE", "/api/pCloud/transfer/upload/sessions/" + sid, null).status);
			assertEquals(404, callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null).status);
			waitFor(() -> "CANCEL".equals(callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null).json().getString("stopReason")));
			// The second file is expected to be absent from B's save folder after the cancel.
			assertFalse(new File(saveFolder(dataB, "file"), "cancel1.bin").exists());
		}
		finally
		{
			standin.Cloud.relayBps = 0;
		}
	}

	@Test
	public void forceStopAtTheReceiverLeavesTheSenderStoppedAndResumable() throws Exception
	{
		File src = folder("force", 2, 400000);
		standin.Cloud.relayBps = 200000;
		try
		{
			String sid = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(src, "EXCLUDE")).json().getString("sessionId");
			// Waits until B has received one of the two files, so the force stop falls
			// mid-session.
			waitFor(() -> callB("GET", "/api/pCloud/transfer/save/sessions/" + sid, null).json().optInt("receivedFiles") == 1);
			// Stops the session from the receiver side; the answer of this GET is not checked.
			callB("GET", "/api/pCloud/transfer/save/sessions/" + sid + "?forceStop=TRUE", null);
			waitFor(() -> !status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("SENDING"));
			// The sender is expected to end STOPPED, neither completed nor removed, so the resume
			// below can continue it.
			assertEquals("STOPPED", status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)));
			assertEquals(200, callA("POST", "/api/pCloud/transfer/upload/sessions/" + sid + "?sourceId=pcA&relay=OFF", "{}").status);
			waitFor(() -> status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("COMPLETED"));
			// force1.bin, the file still in flight at the force stop, must arrive complete after
			// the resume.
			assertArrayEquals(Files.readAllBytes(new File(src, "force1.bin").toPath()),
					Files.readAllBytes(new File(saveFolder(dataB, "file"), "force1.bin").toPath()));
		}
		finally
		{
			standin.Cloud.relayBps = 0;
		}
	}

	@Test
	public void uploadsTheFilesOfAFolderInAnIncludeSelectionOnce() throws Exception
	{
		File src = folder("incl", 1, 1000);
		// sub holds inclsub0.bin and inclsub1.bin, moved in from their own folder.
		FileUtils.moveDirectory(folder("inclsub", 2, 1000), new File(src, "sub"));
		Res r = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(src, "INCLUDE", "incl0.bin", "sub"));
		// incl0.bin plus the two files inside sub give 3, so a folder item counts by its files.
		assertEquals(3, r.json().getInt("noOfTotalFiles"));
		String sid = r.json().getString("sessionId");
		waitFor(() -> status(callA("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("COMPLETED"));
		assertTrue(new File(saveFolder(dataB, "file"), "inclsub1.bin").exists());
	}

	@Test
	public void delegatesUploadToTheSourceDevice() throws Exception
	{
		File src = folder("delegated", 1, 5000);
		// The request goes to A with sourceId pcB, so the upload runs on B; its source folder lies
		// under work, which both processes on this machine can read.
		Res r = callA("POST", upload("pcB", "pcA", "&deleteAfterUpload=NO"), select(src, "INCLUDE", "delegated0.bin"));
		assertEquals(r.body, 200, r.status);
		String sid = r.json().getString("sessionId");
		// The session with this id completes in B's upload list, not A's.
		waitFor(() -> status(callB("GET", "/api/pCloud/transfer/upload/sessions/" + sid, null)).equals("COMPLETED"));
		assertArrayEquals(Files.readAllBytes(new File(src, "delegated0.bin").toPath()),
				Files.readAllBytes(new File(saveFolder(null, "file"), "delegated0.bin").toPath()));
	}

	@Test
	public void downloadsFromPeerAndResumesAfterThePeerPaused() throws Exception
	{
		File src = folder("download", 2, 400000);
		standin.Cloud.relayBps = 300000;
		try
		{
			// Download requested at A with B as the source; the body names a folder for B to read.
			Res r = callA("POST", "/api/pCloud/transfer/download?currentTab=FILE&controllerId=ctl&sourceId=pcB&targetId=pcA&deleteAfterUpload=NO",
					select(src, "EXCLUDE"));
			assertEquals(r.body, 200, r.status);
			String sid = r.json().getString("sessionId");
			waitFor(() -> status(callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null)).equals("SENDING"));
			// remoteSessionId is B's upload session behind A's download; pausing it at B is
			// expected to stop A's download.
			String remote = callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null).json().getString("remoteSessionId");
			assertEquals(200, callB("PUT", "/api/pCloud/transfer/upload/sessions/" + remote + "?relay=OFF", "{}").status);
			waitFor(() -> status(callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null)).equals("STOPPED"));
			// With a status filter, the download list answers an array of session ids rather than
			// session objects.
			assertEquals(sid, callA("GET", "/api/pCloud/transfer/download/sessions?status=STOPPED", null).json().getJSONArray("sessionId").getString(0));

			// Resume is a POST on A's own download id with no body.
			assertEquals(200, callA("POST", "/api/pCloud/transfer/download/sessions/" + sid + "?relay=OFF", null).status);
			waitFor(() -> status(callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null)).equals("COMPLETED"));
			for (int i = 0; i < 2; i++)
				assertArrayEquals(Files.readAllBytes(new File(src, "download" + i + ".bin").toPath()),
						Files.readAllBytes(new File(saveFolder(null, "file"), "download" + i + ".bin").toPath()));
			assertEquals(2, callA("GET", "/api/pCloud/transfer/download/sessions/" + sid + "/files", null).json().getJSONArray("files").length());
			assertEquals(1, callA("GET", "/api/pCloud/transfer/download/sessions/all?status=COMPLETED", null).json().getJSONArray("sessions").length());
			assertEquals(200, callA("GET", "/api/pCloud/transfer/download/sessions/all", null).status);
			assertEquals(200, callA("DELETE", "/api/pCloud/transfer/download/sessions/" + sid, null).status);
			// After DELETE, a read of the download session is expected to answer 500, where a
			// deleted upload session answers 404.
			assertEquals(500, callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null).status);
		}
		finally
		{
			standin.Cloud.relayBps = 0;
		}
	}

	@Test
	public void cancelsARunningDownloadAtTheSource() throws Exception
	{
		File src = folder("dlcancel", 2, 400000);
		standin.Cloud.relayBps = 200000;
		try
		{
			String sid = callA("POST", "/api/pCloud/transfer/download?currentTab=FILE&controllerId=ctl&sourceId=pcB&targetId=pcA&deleteAfterUpload=NO",
					select(src, "EXCLUDE")).json().getString("sessionId");
			waitFor(() -> status(callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null)).equals("SENDING"));
			String remote = callA("GET", "/api/pCloud/transfer/download/sessions/" + sid, null).json().getString("remoteSessionId");
			// Cancelling at A is expected to remove B's upload session at once.
			assertEquals(200, callA("DELETE", "/api/pCloud/transfer/download/sessions/" + sid, null).status);
			assertEquals(404, callB("GET", "/api/pCloud/transfer/upload/sessions/" + remote, null).status);
			// A's save session is keyed by B's remote id and is expected to end with stopReason
			// CANCEL.
			waitFor(() -> "CANCEL".equals(callA("GET", "/api/pCloud/transfer/save/sessions/" + remote, null).json().optString("stopReason")));
		}
		finally
		{
			standin.Cloud.relayBps = 0;
		}
	}

	@Test
	public void refusesBadRequestsUnknownSessionsAndSignedOutState() throws Exception
	{
		// One 10-byte file is enough for requests that are refused before any transfer.
		File src = folder("errors", 1, 10);
		// Each request below is wrong in one respect (unknown currentTab, empty targetId, a
		// selected item that doesn't exist) and expects its own result code.
		assertEquals("-60A311", callA("POST", "/api/pCloud/transfer/upload?currentTab=X&controllerId=c&sourceId=pcA&targetId=pcB&deleteAfterUpload=NO",
				select(src, "EXCLUDE")).json().getString("result"));
		assertEquals("-60A314", callA("POST", upload("pcA", "", "&deleteAfterUpload=NO"), select(src, "EXCLUDE")).json().getString("result"));
		assertEquals("-60A31E", callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(src, "INCLUDE", "none")).json().getString("result"));
		// The /etc folder is refused with 406 for upload, and a download of the same path gets a
		// separate code.
		Res r = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(new File("/etc"), "INCLUDE", "passwd"));
		assertEquals(406, r.status);
		assertEquals("-70A31F", r.json().getString("result"));
		assertEquals("-70A3F7", callA("POST", "/api/pCloud/transfer/download?currentTab=FILE&controllerId=c&sourceId=pcB&targetId=pcA&deleteAfterUpload=NO",
				select(new File("/etc"), "INCLUDE", "passwd")).json().getString("result"));
		// pcZ is no known peer, so the upload answers 404.
		r = callA("POST", upload("pcA", "pcZ", "&deleteAfterUpload=NO"), select(src, "EXCLUDE"));
		assertEquals(404, r.status);
		assertEquals("-910512", r.json().getString("result"));
		File many = new File(work, "many");
		many.mkdirs();
		// 4001 empty files, for which the upload is expected to answer 406 with its own code.
		for (int i = 0; i < 4001; i++)
			new File(many, "m" + i).createNewFile();
		r = callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(many, "EXCLUDE"));
		assertEquals(406, r.status);
		assertEquals("-60A317", r.json().getString("result"));
		// For the unknown id "nope", reading, resuming and pausing an upload each get their own
		// code, with 404 for the pause, while deleting an unknown download answers 200.
		assertEquals("-70A340", callA("GET", "/api/pCloud/transfer/upload/sessions/nope", null).json().getString("result"));
		assertEquals("-60A344", callA("POST", "/api/pCloud/transfer/upload/sessions/nope?sourceId=pcA", "{}").json().getString("result"));
		r = callA("PUT", "/api/pCloud/transfer/upload/sessions/nope", "{}");
		assertEquals(404, r.status);
		assertEquals("-70A34A", r.json().getString("result"));
		assertEquals("-60A393", callB("GET", "/api/pCloud/transfer/save/sessions/nope", null).json().getString("result"));
		assertEquals(200, callA("DELETE", "/api/pCloud/transfer/download/sessions/nope", null).status);

		// The requests in the try block run after this stop call and expect codes that differ from
		// the signed-in ones.
		pcloud.a.c.a_2.stop();
		try
		{
			assertEquals("-70A311", callA("POST", upload("pcA", "pcB", "&deleteAfterUpload=NO"), select(src, "EXCLUDE")).json().getString("result"));
			assertEquals("-70A3C2", callA("POST", "/api/pCloud/transfer/download?currentTab=FILE&controllerId=c&sourceId=pcB&targetId=pcA&deleteAfterUpload=NO",
					select(src, "EXCLUDE")).json().getString("result"));
		}
		finally
		{
			// Repeats start's call with A's sign-in document, so tests that run afterwards can
			// still reach pcB.
			assertEquals("OK", pcloud.a.c.a_2.a(signIn("pcA"), true));
		}
	}
}
