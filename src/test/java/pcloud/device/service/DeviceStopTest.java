/*
 * Each test starts its own program in a child process with a fresh data folder and a free port,
 * ends it through the API, and waits up to 20 s for the process to exit.
 */
package pcloud.device.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

import pcloud.Http;

/** HEAD /device/stop and PUT /device/shutdown end the program (an instance in a child process). */
public class DeviceStopTest
{
	static Process start(File data, int port) throws Exception
	{
		// The data folder is wiped first, so nothing from an earlier run carries over.
		FileUtils.deleteQuietly(data);
		data.mkdirs();
		Process p = Http.startChild(data, port);
		Http.waitForPort(port);
		return p;
	}

	static int call(String method, int port, String path, String body, Map<String, String> headers) throws Exception
	{
		return Http.call(method, "http://127.0.0.1:" + port + "/api/pCloud/device" + path, body, headers).status;
	}

	@Test
	public void stopsOnlyForItsOwnPid() throws Exception
	{
		int port = Http.freePort();
		Process p = start(Http.work("device-stop/stop"), port);
		// The user.pid header must equal the child's pid: another pid or no header gets 400 and
		// the process keeps running.
		assertEquals(400, call("HEAD", port, "/stop", null, Map.of("user.pid", String.valueOf(p.pid() + 1))));
		assertEquals(400, call("HEAD", port, "/stop", null, null));
		assertTrue(p.isAlive());
		assertEquals(200, call("HEAD", port, "/stop", null, Map.of("user.pid", String.valueOf(p.pid()))));
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void shutsDownWhenSignedInAfterTheSecondsAsked() throws Exception
	{
		int port = Http.freePort();
		Process p = start(Http.work("device-stop/shutdown"), port);
		// Before a connection is posted, shutdown answers 401.
		assertEquals(401, call("PUT", port, "/shutdown", null, null));
		// The version and codec servers point at port 1 on the loopback address.
		JSONObject conn = new JSONObject().put("peerId", "MAC:pcS").put("groupId", "g").put("userId", "u").put("VersionServer", "http://127.0.0.1:1/v")
				.put("CodecServer", "http://127.0.0.1:1/c").put("NAT", "OFF");
		assertEquals(200, call("POST", port, "/connection", conn.toString(), null));
		assertEquals(200, call("PUT", port, "/shutdown?seconds=2", null, null));
		// Right after the reply, with 2 seconds asked, the process is still running.
		assertTrue(p.isAlive());
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	}
}
