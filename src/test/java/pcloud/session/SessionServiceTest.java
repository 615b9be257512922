/*
 * Exercises the session list, status and totalSessions endpoints of the in-process program after
 * seeding entries through t.a and DmsDownloadSessions under two controllers, ctrlA and ctrlB.
 * Three entries get status SENDING and one keeps its initial status. The assertions check how the
 * list filters by status and controllerId, that status reports a running transfer, and how
 * totalSessions groups the running sessions under the user account.
 */
package pcloud.session;

import static org.junit.Assert.assertEquals;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.Http;
import pcloud.a.n.DmsDownloadSessions;
import pcloud.a.n.t;

/** The session list answers from the session stores, filtered by status and controller. */
public class SessionServiceTest
{
	/**
	 * Runs once, so the program is started a single time for this class.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Http.startProgram();
	}

	@Test
	public void listsFiltersAndCountsSessions() throws Exception
	{
		// s1 and s2 differ only in id and controller, so the controllerId filter can tell them
		// apart.
		t.a("s1", "ctrlA", "src", "dst", "c", "s", "d", 1, "FILE", "NO", "local");
		t.a("s2", "ctrlB", "src", "dst", "c", "s", "d", 1, "FILE", "NO", "local");
		t.a("s1", true, "local").put("status", "SENDING");
		t.a("r1", "ctrlA", "src", "dst", "c", "s", "d", 2, "FILE", "NO", "local");
		t.a("r1", false, "local").put("status", "SENDING");
		String dms = DmsDownloadSessions.create("local", "ctrlB", "udn", "", "PC", "s", "d", 1, "photo");
		DmsDownloadSessions.get(dms, "local").put("status", "SENDING");

		// Expects two d2d entries with no filter; the DMS download is reported separately under
		// dmsSessions.
		assertEquals(2, Http.call("GET", "/api/pCloud/sessions", null).json().getJSONArray("d2dSessions").length());
		assertEquals("s2", Http.call("GET", "/api/pCloud/sessions?controllerId=ctrlB", null).json().getJSONArray("d2dSessions")
				.getJSONObject(0).getString("sessionId"));
		// The lowercase status value still matches one SENDING entry, so the test expects the
		// status filter to ignore case.
		assertEquals(1, Http.call("GET", "/api/pCloud/sessions?status=sending", null).json().getJSONArray("d2dSessions").length());
		// Both filters combine: ctrlB's d2d entry s2 is not SENDING, while its DMS download is.
		JSONObject ctrlB = Http.call("GET", "/api/pCloud/sessions?status=SENDING&controllerId=ctrlB", null).json();
		assertEquals(0, ctrlB.getJSONArray("d2dSessions").length());
		assertEquals(dms, ctrlB.getJSONArray("dmsSessions").getJSONObject(0).getString("sessionId"));
		assertEquals(0, Http.call("GET", "/api/pCloud/sessions?controllerId=ctrlA", null).json().getJSONArray("dmsSessions").length());

		JSONObject status = Http.call("GET", "/api/pCloud/sessions/status", null).json();
		assertEquals(true, status.getBoolean("isTransferring"));

		JSONObject total = Http.call("GET", "/api/pCloud/sessions/totalSessions", null).json();
		// "local" is the account passed to every seeding call; it is expected among the inactive
		// users, and its key in totalSessions is read back from the status answer's userAccount.
		assertEquals(0, total.getJSONArray("Active Users").length());
		assertEquals("local", total.getJSONArray("Inactive Users").getString(0));
		// the running upload, the running save and the running DMS download
		assertEquals(3, total.getJSONArray(status.getString("userAccount")).length());
	}
}
