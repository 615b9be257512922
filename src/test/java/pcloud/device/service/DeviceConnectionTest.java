/*
 * Signs this instance in as MAC:pcA against a cloud server on port 8080 and runs peer B as a child
 * process. It then exercises the device API under Media.API through the call helper. start signs A
 * in with token t1 sent in a header and waits for B to be known as a peer, and all tests share
 * that sign-in. Tests that change it put it back, because JUnit does not fix the order of tests:
 * the relay test ends on token t1, and the sign-out test signs in again in its finally block.
 * Asynchronous work, such as session downloads and the install script, is checked by polling with
 * waitFor.
 */
package pcloud.device.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pcloud.device.service.Media.API;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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

/**
 * The device endpoints that reach the cloud stand-in and a peer instance (B, a child process): sign-in,
 * connection changes, peers and groups, downloads from the peer, version check and install, remote wake-up, sign-out.
 */
public class DeviceConnectionTest
{
	static HttpServer cloud;
	static Process peerB;
	static File work, dataB;

	static JSONObject signIn(String peerId)
	{
		return new JSONObject().put("peerId", peerId).put("groupId", "g1").put("userId", "user1").put("VersionServer", "http://127.0.0.1:8080/version")
				.put("CodecServer", "http://127.0.0.1:8080/codec").put("presenceServer", "http://127.0.0.1:8080").put("STUNServer", "127.0.0.1")
				.put("TURNServer", "127.0.0.1:8080");
	}

	static Res call(String method, String path, Object body) throws Exception
	{
		return Http.call(method, API + path, body == null ? null : body.toString());
	}

	static Res signInA() throws Exception
	{
		// The full-URL form is needed to send headers. The token comes in a header, and GET
		// /connection later reports it as t1.
		return Http.call("POST", "http://127.0.0.1:" + Http.port + API + "/connection", signIn("MAC:pcA").toString(), Map.of("token", "t1",
				"Content-Type", "application/json"));
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Up to 300 checks 100 ms apart, about 30 s, then fails the test.
		for (int i = 0; i < 300; i++)
		{
			if (done.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	@BeforeClass
	public static void start() throws Exception
	{
		cloud = Http.startCloud();
		work = Http.work("device-conn");
		dataB = new File(work, "dataB");
		FileUtils.writeStringToFile(new File(dataB, "connection.json"), signIn("MAC:pcB").put("natState", true).toString(), StandardCharsets.UTF_8);
		int portB = Http.freePort();
		// The pcloud.name property gives B the name that deviceinfolist reports for the remote
		// device.
		peerB = Http.startChild(dataB, portB, "-Dpcloud.name=B");
		Http.startProgram();
		assertEquals("OK", signInA().json().getString("result"));
		Http.waitForPort(portB);
		waitFor(() -> pcloud.a.c.a_2.peer("MAC:pcB") != null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		peerB.destroy();
		peerB.waitFor(30, TimeUnit.SECONDS);
		cloud.stop(0);
	}

	@Test
	public void signInChecksItsFieldsAndKeepsTheConnection() throws Exception
	{
		// Each row holds a field, a value and the expected resultDetail. A null value is sent as
		// JSON null, and the URL fields must reject "nourl".
		String[][] bad = { { "CodecServer", null, "-602311" }, { "peerId", "", "-602312" }, { "groupId", "", "-602313" },
				{ "VersionServer", "nourl", "-602315" }, { "CodecServer", "nourl", "-602316" }, { "TURNServer", null, "-602317" },
				{ "presenceServer", "", "-602318" }, { "STUNServer", "", "-602319" }, { "TURNServer", "", "-60231A" },
				{ "StorageGateway", "nourl", "-60231B" }, { "UserPortal", "nourl", "-60231C" } };
		for (String[] b : bad)
		{
			JSONObject body = signIn("MAC:pcA").put(b[0], b[1] == null ? JSONObject.NULL : b[1]);
			Res r = call("POST", "/connection", body);
			// The field name is the assertion message, so a failing row names itself. Each bad
			// body must give 400, result FAIL and its own detail code.
			assertEquals(b[0], "400 FAIL " + b[2], r.status + " " + r.json().getString("result") + " " + r.json().getString("resultDetail"));
		}
		// The rejected bodies leave the earlier connection in place, still MAC:pcA with token t1.
		JSONObject conn = call("GET", "/connection", null).json();
		assertEquals("MAC:pcA t1", conn.getString("peerId") + " " + conn.getString("token"));
		assertEquals("http://127.0.0.1:8080/version", call("GET", "/connectionInfo", null).json().getString("VersionServer"));
		assertTrue(call("GET", "/loginStatus", null).json().getBoolean("loginStatus"));
		assertEquals("user1", call("GET", "/loginAccount", null).json().getString("account"));
		JSONObject list = call("GET", "/deviceinfolist", null).json();
		assertEquals("MAC:pcA", list.getJSONObject("local").getString("peerId"));
		assertEquals("B", list.getJSONArray("remote").getJSONObject(0).getString("name"));
	}

	@Test
	public void changesTheConnectionAndChecksTheRelay() throws Exception
	{
		JSONObject r = call("PUT", "/connection", new JSONObject().put("token", "t2")).json();
		// Without a relay query the reply reports relay ON; with relay=OFF it reports OFF.
		assertEquals("OK ON", r.getString("result") + " " + r.getString("relay"));
		assertEquals("t2", call("GET", "/connection", null).json().getString("token"));
		// Setting token t1 back keeps the sign-in test, which expects t1, passing whichever test
		// runs first.
		assertEquals("OFF", call("PUT", "/connection?relay=OFF", new JSONObject().put("token", "t1")).json().getString("relay"));
		assertEquals("OK", call("PUT", "/connection/keepAlive", new JSONObject()).json().getString("result"));
	}

	@Test
	public void listsThePeersAndGroups() throws Exception
	{
		JSONArray peers = call("GET", "/peerList", null).json().getJSONArray("peers");
		assertEquals(2, peers.length());
		for (int i = 0; i < 2; i++)
			assertEquals(peers.getJSONObject(i).getString("peerId").equals("MAC:pcA"), peers.getJSONObject(i).getBoolean("self"));
		assertEquals("[\"g1\"]", call("GET", "/groupList", null).json().getJSONArray("ids").toString());
	}

	@Test
	public void downloadsAFileOfThePeer() throws Exception
	{
		// The file lies under the work folder on this machine, so B's process can open it by path.
		// Url is that path in unpadded URL-safe Base64.
		File onB = Media.file(Media.dir(work, "onB"), "from-b.txt", "peer data");
		String url = Base64.encodeBase64URLSafeString(onB.getPath().getBytes(StandardCharsets.UTF_8));
		JSONObject body = new JSONObject().put("Files", new JSONArray().put(new JSONObject().put("Name", "from-b.txt").put("Url", url)))
				.put("device", "MAC:pcB").put("rotation", "OFF").put("discardable", "false").put("duplication", "false");
		// The POST form starts a session and returns its id. Once the session status is COMPLETED,
		// the file is in the cache file the session names.
		String sid = call("POST", "/downloadAndAction?relay=ON", body).json().getString("sessionId");
		waitFor(() -> call("GET", "/downloadAndAction/sessions/" + sid, null).json().getString("status").equals("COMPLETED"));
		File cached = new File(call("GET", "/downloadAndAction/sessions/" + sid, null).json().getString("cacheFileName"));
		assertEquals("peer data", FileUtils.readFileToString(cached, StandardCharsets.UTF_8));

		String query = "/downloadAndAction?fileID=x&fileName=from-b.txt&currentTab=FILE&rotation=OFF&device=MAC:pcB&fileUrl=" + url;
		// The GET form with the same fields answers with the file content itself.
		assertEquals("peer data", call("GET", query + "&relay=OFF", null).body);
		// body.put changes the shared body to an unknown device, which gives 404.
		Res none = call("POST", "/downloadAndAction?relay=ON", body.put("device", "MAC:none"));
		assertEquals("404 -706380", none.status + " " + none.json().getString("result"));
	}

	@Test
	public void downloadsAFileOfTheStorageProvider() throws Exception
	{
		// The cloud server serves Box/bob files from this folder, and StorageGateway is then
		// pointed at it with relay OFF.
		standin.Cloud.storage = new File(work, "storage");
		File bob = Media.dir(new File(standin.Cloud.storage, "Box"), "bob");
		Media.file(bob, "f1", "stored f1");
		Media.file(bob, "f3", "stored f3");
		call("PUT", "/connection?relay=OFF", new JSONObject().put("StorageGateway", "http://127.0.0.1:8080"));
		String query = "/downloadAndAction?relay=OFF&fileName=s.txt&currentTab=FILE&rotation=OFF&SPName=Box&UserID=bob&fileUrl=id&fileID=";
		// f1 exists and f2 does not. A request without a token gets its own result code instead of
		// content.
		assertEquals("stored f1", call("GET", query + "f1&token=tk", null).body);
		assertEquals(404, call("GET", query + "f2&token=tk", null).status);
		assertEquals("-606390", call("GET", query + "f2", null).json().getString("result"));
		// With device SP the POST form fetches Url f3 from the provider into a session cache file.
		// Switching the Url to the missing f2 gives another code.
		JSONObject body = new JSONObject().put("Files", new JSONArray().put(new JSONObject().put("Name", "s.txt").put("Url", "f3"))).put("device", "SP")
				.put("SPName", "Box").put("UserID", "bob").put("token", "tk").put("rotation", "OFF").put("discardable", "true").put("duplication", "true");
		String sid = call("POST", "/downloadAndAction", body).json().getString("sessionId");
		waitFor(() -> call("GET", "/downloadAndAction/sessions/" + sid, null).json().getString("status").equals("COMPLETED"));
		File cached = new File(call("GET", "/downloadAndAction/sessions/" + sid, null).json().getString("cacheFileName"));
		assertEquals("stored f3", FileUtils.readFileToString(cached, StandardCharsets.UTF_8));
		body.getJSONArray("Files").getJSONObject(0).put("Url", "f2");
		assertEquals("-70637A", call("POST", "/downloadAndAction", body).json().getString("result"));
	}

	@Test
	public void versionCheckFetchesTheInstallerThatInstallRuns() throws Exception
	{
		File marker = new File(work, "updated");
		File script = Media.file(work, "update.sh", "echo updated > '" + marker.getPath() + "'\n");
		// The installer is a shell script that writes the marker file, so the marker shows that
		// install ran it.
		standin.Cloud.installer = script.getPath();
		standin.Cloud.latest = pcloud.g.ProgramInfo.version();
		// The same version gives SAME and a higher one, 99.0, gives OLD, after which the installer
		// is downloaded into installerFolder.
		assertEquals("SAME", call("GET", "/versioncheck", null).json().getString("result"));
		standin.Cloud.latest = "99.0";
		assertEquals("OLD", call("GET", "/versioncheck", null).json().getString("result"));
		File fetched = new File(pcloud.g.Settings.installerFolder, "update.sh");
		waitFor(() -> fetched.isFile());
		// The status of this first install call is not checked. The key is then read from
		// install.key in the data folder, and a call with that key must return 200 and run the
		// script.
		call("PUT", "/install?key=1", null);
		long key = Long.parseLong(FileUtils.readFileToString(new File(Http.data, "install.key"), StandardCharsets.UTF_8).trim());
		assertEquals(200, call("PUT", "/install?key=" + key, null).status);
		waitFor(() -> marker.isFile());
		// With the version server moved to port 1 the check answers SAME; the finally block
		// restores the URL.
		call("PUT", "/connection?relay=OFF", new JSONObject().put("VersionServer", "http://127.0.0.1:1/version"));
		try
		{
			assertEquals("SAME", call("GET", "/versioncheck", null).json().getString("result"));
		}
		finally
		{
			call("PUT", "/connection?relay=OFF", new JSONObject().put("VersionServer", "http://127.0.0.1:8080/version"));
		}
	}

	@Test
	public void registersForRemoteWakeup() throws Exception
	{
		// ON registers this machine's MAC with the cloud server under the returned id, and OFF
		// removes that registration.
		String id = call("PUT", "/remotewakeup?mode=ON", null).json().getString("RegistrationID");
		assertEquals(pcloud.g.ProgramInfo.mac(), standin.Cloud.wakeups.get(id).get("mac"));
		assertEquals("ON", call("GET", "/remotewakeup", null).json().getString("remoteWakeupMode"));
		assertEquals("OK", call("PUT", "/remotewakeup?mode=OFF", null).json().getString("result"));
		assertFalse(standin.Cloud.wakeups.containsKey(id));
		assertEquals("OFF", call("GET", "/remotewakeup", null).json().getString("remoteWakeupMode"));
		// A second OFF, after the registration is gone, is refused with 503. An unknown mode gives
		// its own code.
		Res refused = call("PUT", "/remotewakeup?mode=OFF", null);
		assertEquals("503 -6A3311", refused.status + " " + refused.json().getString("result"));
		assertEquals("-6A3301", call("PUT", "/remotewakeup?mode=SOON", null).json().getString("result"));
	}

	@Test
	public void signsOutForGood() throws Exception
	{
		try
		{
			// After the DELETE, connection.json is removed and the presence entry for MAC:pcA is
			// gone from the cloud server. Calls that need a connection answer 503, 401 or their
			// own code.
			assertEquals("OK", call("DELETE", "/connection", null).json().getString("result"));
			waitFor(() -> !call("GET", "/loginStatus", null).json().getBoolean("loginStatus"));
			assertFalse(new File(Http.data, "connection.json").exists());
			assertEquals(503, call("GET", "/connection", null).status);
			assertEquals(404, Http.call("GET", "http://127.0.0.1:8080/presence/peers/MAC:pcA", null, null).status);
			Res peers = call("GET", "/peerList", null);
			assertEquals("503 -703320", peers.status + " " + peers.json().getString("result"));
			assertEquals(401, call("PUT", "/shutdown", null).status);
			assertEquals("-606377", call("POST", "/downloadAndAction", new JSONObject()).json().getString("result"));
		}
		finally
		{
			// Signing in again restores the state the other tests rely on, whether or not the
			// checks above passed.
			assertEquals("OK", signInA().json().getString("result"));
		}
	}
}
