/*
 * Starts one renderer answering discovery on one address and lists a second address, idle until a
 * later test uses it. It then starts the program with two photos and a text file named song.mp3
 * shared. Tests post playlists built from the local library or from DMS item lists, then read
 * through tv what the renderer actually holds, so each check compares the API's answer with the
 * renderer's state. All tests share the one renderer and its current playlist, so each sets its
 * own playlist or stop state before relying on it.
 */
package pcloud.dmr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.Http;
import pcloud.device.service.Media;
import standin.Renderer;

/** Renderer control: playlists from the library and from media servers, the commands, the media URLs handed over. */
public class DMRServiceTest
{
	/**
	 * Base path for the renderer registered as uuid:tv. Command names are appended after a slash.
	 */
	static final String TV = "/api/pCloud/DMR/uuid:tv";
	static Renderer renderer;
	static File photos;
	/**
	 * The second discovery address, free at setup. Only the slow-description test puts a renderer
	 * on it.
	 */
	static int slowSsdp;

	@BeforeClass
	public static void start() throws Exception
	{
		int ssdp = Http.freePort();
		renderer = new Renderer("uuid:tv", "TV");
		renderer.start("127.0.0.1", 0, "127.0.0.1:" + ssdp);
		slowSsdp = Http.freePort();
		// Both addresses go into the property, comma-separated, before startProgram, so the second
		// is already listed even though nothing answers there yet.
		System.setProperty("pcloud.ssdp", "127.0.0.1:" + ssdp + ",127.0.0.1:" + slowSsdp);
		Http.startProgram();
		File root = Files.createTempDirectory("share").toFile();
		File[] f = { Media.dir(root, "v"), Media.dir(root, "m"), Media.dir(root, "p"), Media.dir(root, "f") };
		photos = f[2];
		// a.jpg and b.jpg give two photos whose titles sort as a, b.
		Media.jpeg(f[2], "a.jpg", 8, 6, 0);
		Media.jpeg(f[2], "b.jpg", 4, 4, 0);
		// setup asks Media.list only for the two images.
		Media.file(f[1], "song.mp3", "not really a song");
		Media.share(f);
		Media.list("/media/photo/images?maxItems=10", 2);
	}

	@AfterClass
	public static void stop()
	{
		renderer.stop();
	}

	/** What the renderer holds: CurrentURI, CurrentURIMetaData, and its transport state, volume and mute. */
	static Map<String, String> tv() throws Exception
	{
		// Queries the renderer through its control services, found in the program's device
		// registry, and adds the URI and metadata the renderer object last received. Later putAll
		// calls overwrite earlier keys.
		a.d.RemoteRenderer r = pcloud.a.j.DeviceRegistry.instance().renderer("uuid:tv");
		Map<String, String> m = r.invoke("AVTransport", "GetTransportInfo", "InstanceID", 0);
		m.put("CurrentURI", renderer.uri);
		m.put("CurrentURIMetaData", renderer.meta);
		m.putAll(r.invoke("AVTransport", "GetPositionInfo", "InstanceID", 0));
		m.putAll(r.invoke("RenderingControl", "GetVolume", "InstanceID", 0, "Channel", "Master"));
		m.putAll(r.invoke("RenderingControl", "GetMute", "InstanceID", 0, "Channel", "Master"));
		return m;
	}

	static String local(String view, String... ids)
	{
		// With no ids the selection is EXCLUDE of nothing, so the whole view is selected. With ids
		// it is INCLUDE of exactly those.
		return new JSONObject().put("device", "local").put("items", new JSONObject().put("view", view).put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", ids.length == 0 ? "EXCLUDE" : "INCLUDE").put("items", new JSONArray(ids)))).toString();
	}

	static JSONObject ok(Http.Res r)
	{
		// The body is used as the failure message, so a wrong status shows the server's answer.
		assertEquals(r.body, 200, r.status);
		return r.json();
	}

	static String result(Http.Res r, int status)
	{
		assertEquals(r.body, status, r.status);
		return r.json().getString("result");
	}

	static JSONObject put(String cmd) throws Exception
	{
		// Sends PUT with no body, and any status other than 200 fails the test.
		return ok(Http.call("PUT", TV + "/" + cmd, null));
	}

	static JSONArray dms(String duration, String... titles)
	{
		JSONArray items = new JSONArray();
		// Each title becomes one audio item whose URI and metadata title the tests later find on
		// the renderer. The duration differs by test: three seconds where items must end, ten
		// minutes where they must not.
		for (String t : titles)
			items.put(new JSONObject().put("uri", "http://127.0.0.1:9/" + t + ".mp3").put("mimeType", "audio/mpeg").put("title", t)
					.put("duration", duration).put("protocolInfo", "http-get:*:audio/mpeg:*").put("recordedDate", "2013-05-01T10:20:30"));
		return items;
	}

	@Test
	public void localPlaylistWithAndWithoutPlay() throws Exception
	{
		String body = "{mediaServer:\"device\",device:" + local("IMAGE") + "}";
		// Stopping first gives meaning to the not-PLAYING check after a playlist is posted without
		// play.
		put("stop");
		JSONObject set = ok(Http.call("POST", TV + "/playlist", body));
		// Without play the playlist is set and counted, but the renderer is not started.
		assertEquals(2, set.getInt("totalCount"));
		assertTrue(!tv().get("CurrentTransportState").equals("PLAYING"));
		JSONObject pl = ok(Http.call("POST", TV + "/playlist?play=true", body));
		JSONArray items = pl.getJSONArray("items");
		assertEquals("a,b", Media.joined(items, "title"));
		assertEquals("image/jpeg", items.getJSONObject(0).getString("mime"));
		String uri = items.getJSONObject(0).getString("uri");
		// Local items are handed over as URLs on this program's port, under the DMR path followed
		// by the item id.
		assertEquals("http://127.0.0.1:" + Http.port + "/api/pCloud/DMR/" + items.getJSONObject(0).getString("id"), uri);
		Map<String, String> tv = tv();
		assertEquals(uri, tv.get("CurrentURI"));
		assertTrue(tv.get("CurrentURIMetaData"), tv.get("CurrentURIMetaData").contains("object.item.imageItem.photo"));
		assertEquals("PLAYING", tv.get("CurrentTransportState"));
		// GET returns the latest playlist unchanged, with the same plId and items, while each POST
		// makes a new plId.
		JSONObject back = ok(Http.call("GET", TV + "/playlist", null));
		assertEquals(pl.getString("plId"), back.getString("plId"));
		assertEquals(items.toString(), back.getJSONArray("items").toString());
		assertTrue(!set.getString("plId").equals(pl.getString("plId")));
	}

	@Test
	public void rendererWithASlowDescriptionIsFoundAtTheFirstLookUp() throws Exception
	{
		// Delays only description.xml, by 700 ms. The first playlist request for uuid:slow must
		// still succeed.
		Renderer slow = new Renderer("uuid:slow", "Slow")
		{
			@Override
			protected void handle(com.sun.net.httpserver.HttpExchange ex) throws Exception
			{
				Thread.sleep(ex.getRequestURI().getPath().equals("/description.xml") ? 700 : 0);
				super.handle(ex);
			}
		};
		slow.start("127.0.0.1", 0, "127.0.0.1:" + slowSsdp);
		try
		{
			ok(Http.call("POST", "/api/pCloud/DMR/uuid:slow/playlist", "{mediaServer:\"device\",device:" + local("IMAGE") + "}"));
		}
		finally
		{
			// Stopped in finally, so a failed request does not leave the slow renderer running for
			// later tests.
			slow.stop();
		}
	}

	@Test
	public void rendererFetchesTheMediaUrl() throws Exception
	{
		JSONObject pl = ok(Http.call("POST", TV + "/playlist?play=true", "{mediaServer:\"device\",device:" + local("IMAGE") + "}"));
		String uri = tv().get("CurrentURI");
		// The URL the renderer holds must serve a JPEG with a DLNA features header. HEAD must give
		// the exact length of a.jpg, the first item in ATOZ order.
		Http.Res get = Http.call("GET", uri, null, null);
		assertEquals(200, get.status);
		assertTrue(get.headers.get("contentFeatures.dlna.org").get(0).contains("JPEG"));
		Http.Res head = Http.call("HEAD", uri, null, null);
		assertEquals(200, head.status);
		assertEquals(String.valueOf(new File(photos, "a.jpg").length()), head.headers.get("Content-Length").get(0));
		assertEquals(pl.getJSONArray("items").getJSONObject(0).getString("uri"), uri);
	}

	@Test
	public void photoSlideXml() throws Exception
	{
		JSONArray items = ok(Http.call("POST", TV + "/playlist", "{mediaServer:\"device\",device:" + local("IMAGE") + "}")).getJSONArray("items");
		// The slide XML for uuid:tv lists the current playlist. Splitting on '<res ' gives one
		// leading chunk plus one chunk per photo, 3 for two photos, and each chunk holds its
		// item's URI.
		Http.Res xml = Http.call("GET", "/contents/AllShare/slide/photo/uuid:tv", null);
		assertEquals(200, xml.status);
		assertTrue(xml.headers.get("Content-Type").get(0).startsWith("text/xml"));
		assertEquals("DLNA.ORG_PN=DIDL_S;SEC.COM_DIDLSIMAGE=1", xml.headers.get("contentFeatures.dlna.org").get(0));
		String[] res = xml.body.split("<res ");
		assertEquals(3, res.length);
		assertTrue(res[1].contains(">" + items.getJSONObject(0).getString("uri") + "</res>"));
		assertTrue(res[2].contains(">" + items.getJSONObject(1).getString("uri") + "</res>"));
		assertTrue(xml.body.contains("object.item.imageItem.photo"));
		// HEAD is accepted too, and an unknown renderer gets 404 for both methods.
		assertEquals(200, Http.call("HEAD", "/contents/AllShare/slide/photo/uuid:tv", null).status);
		assertEquals(404, Http.call("GET", "/contents/AllShare/slide/photo/uuid:none", null).status);
		assertEquals(404, Http.call("HEAD", "/contents/AllShare/slide/photo/uuid:none", null).status);
	}

	@Test
	public void dmsItemsPlayOnAndEndAsRepeatSays() throws Exception
	{
		// The items run three seconds each and play starts at once, so x is loaded first. y's URI
		// is passed through from the DMS item.
		JSONObject pl = ok(Http.call("POST", TV + "/playlist?play=true", new JSONObject().put("mediaServer", "DMS").put("dms", dms("0:00:03", "x", "y")).toString()));
		assertEquals("http://127.0.0.1:9/x.mp3", tv().get("CurrentURI"));
		assertTrue(tv().get("CurrentURIMetaData").contains(">x<"));
		assertEquals("http://127.0.0.1:9/y.mp3", pl.getJSONArray("items").getJSONObject(1).getString("uri"));
		// Waits up to 8 seconds for y, then up to 8 seconds for STOPPED, then 1.5 seconds more
		// before reading END as the stop reason.
		for (int i = 0; i < 80 && !tv().get("CurrentURI").endsWith("y.mp3"); i++)
			Thread.sleep(100);
		assertEquals(1, ok(Http.call("GET", TV + "/status", null)).getInt("currentIndex"));
		for (int i = 0; i < 80 && !tv().get("CurrentTransportState").equals("STOPPED"); i++)
			Thread.sleep(100);
		Thread.sleep(1500);
		JSONObject st = ok(Http.call("GET", TV + "/status", null));
		assertEquals("STOPPED", st.getString("state"));
		assertEquals("END", st.getString("stoppedReason"));

		// With repeat set to one, play after the end must return to PLAYING on index 1, still y.
		// The 3.5-second wait outlasts one three-second item, so the item has already been
		// replayed once.
		put("repeat?value=one");
		put("play");
		Thread.sleep(3500);
		for (int i = 0; i < 50 && !(st = ok(Http.call("GET", TV + "/status", null))).getString("state").equals("PLAYING"); i++)
			Thread.sleep(100);
		assertEquals("PLAYING", st.getString("state"));
		assertEquals("ONE", st.getString("repeat"));
		assertEquals(1, st.getInt("currentIndex"));
	}

	@Test
	public void commands() throws Exception
	{
		// Ten-minute items, so nothing ends on its own while the commands run.
		JSONObject pl = ok(Http.call("POST", TV + "/playlist", new JSONObject().put("mediaServer", "DMS").put("dms", dms("0:10:00", "c1", "c2", "c3")).toString()));
		String plId = pl.getString("plId");
		// value is a zero-based index, so 1 plays c2.
		put("play?value=1&plId=" + plId);
		assertEquals("http://127.0.0.1:9/c2.mp3", tv().get("CurrentURI"));
		put("pause");
		assertEquals("PAUSED_PLAYBACK", tv().get("CurrentTransportState"));
		put("play");
		assertEquals("PLAYING", tv().get("CurrentTransportState"));
		// seek takes milliseconds: 61000 reads back as 0:01:01.
		put("seek?value=61000");
		assertEquals("0:01:01", tv().get("RelTime"));
		// next wraps from the last item to the first, and prev wraps from the first back to the
		// last.
		put("next");
		assertEquals("http://127.0.0.1:9/c3.mp3", tv().get("CurrentURI"));
		put("next");
		assertEquals("http://127.0.0.1:9/c1.mp3", tv().get("CurrentURI"));
		put("prev");
		assertEquals("http://127.0.0.1:9/c3.mp3", tv().get("CurrentURI"));
		put("mute?value=true");
		put("volume?value=7");
		put("stop");
		Map<String, String> tv = tv();
		// Mute reads back as 1 and volume as the string 7.
		assertEquals("1", tv.get("CurrentMute"));
		assertEquals("7", tv.get("CurrentVolume"));
		assertEquals("STOPPED", tv.get("CurrentTransportState"));
		put("repeat?value=all");
		put("shuffle?value=ON");
		// Status mirrors the settings, reports a user stop, and keeps index 2, which is c3, after
		// the stop.
		JSONObject st = ok(Http.call("GET", TV + "/status", null));
		assertEquals(7, st.getInt("volume"));
		assertTrue(st.getBoolean("mute"));
		assertEquals("ALL", st.getString("repeat"));
		assertEquals("ON", st.getString("random"));
		assertEquals("USER", st.getString("stoppedReason"));
		assertEquals(2, st.getInt("currentIndex"));
		// Commands naming a plId other than the current one still return 200 but do not start
		// playback.
		put("stop?plId=another");
		put("play?plId=another");
		assertEquals("STOPPED", tv().get("CurrentTransportState"));
	}

	@Test
	public void localFilePlay() throws Exception
	{
		String path = new File(photos, "b.jpg").getPath();
		// localfileplay takes the file path as URL-safe Base64 of its UTF-8 bytes. The renderer
		// gets a file URL carrying that same string, and a title taken from the file name without
		// its extension.
		String b64 = Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
		put("localfileplay?value=" + b64);
		Map<String, String> tv = tv();
		assertEquals("http://127.0.0.1:" + Http.port + "/contents/AllShare/file/" + b64, tv.get("CurrentURI"));
		assertTrue(tv.get("CurrentURIMetaData").contains(">b<"));
		assertEquals("PLAYING", tv.get("CurrentTransportState"));
	}

	@Test
	public void postPlayWithSelection() throws Exception
	{
		// The id of the second photo in ATOZ order, b.
		String id = ok(Http.call("POST", TV + "/playlist", "{mediaServer:\"device\",device:" + local("IMAGE") + "}"))
				.getJSONArray("items").getJSONObject(1).getString("id");
		// POST play with an INCLUDE selection plays only that item, straight away.
		JSONObject r = ok(Http.call("POST", TV + "/play", local("IMAGE", id)));
		assertEquals("OK", r.getString("result"));
		assertEquals(1, r.getInt("totalCount"));
		assertEquals(r.getJSONArray("items").getJSONObject(0).getString("uri"), tv().get("CurrentURI"));
		assertEquals("PLAYING", tv().get("CurrentTransportState"));
		// usage.log is polled for up to 5 seconds for a PHOTO entry, because the entry may be
		// written after the response, and then checked exactly.
		File log = new File(pcloud.g.Settings.logFolder, "usage.log");
		for (int i = 0; i < 50 && !(log.isFile() && new String(Files.readAllBytes(log.toPath())).contains("PHOTO")); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("\"contentType\":\"PHOTO\""));
	}

	@Test
	public void errorPaths() throws Exception
	{
		// An unknown renderer gets the same 400 code whatever the method, except status, which
		// returns an empty object.
		assertEquals("-608378", result(Http.call("GET", "/api/pCloud/DMR/uuid:nobody/playlist", null), 400));
		assertEquals("-608378", result(Http.call("PUT", "/api/pCloud/DMR/uuid:nobody/play", null), 400));
		assertEquals("-608378", result(Http.call("POST", "/api/pCloud/DMR/uuid:nobody/play", local("IMAGE")), 400));
		assertEquals("{}", Http.call("GET", "/api/pCloud/DMR/uuid:nobody/status", null).body.replaceAll("\\s", ""));
		// Unknown commands, bad or missing values, a body on a command that takes none and an
		// unsupported view all share one 400 code. A selection without depth1 gets its own code.
		assertEquals("-608370", result(Http.call("PUT", TV + "/jump", null), 400));
		assertEquals("-608370", result(Http.call("PUT", TV + "/repeat?value=twice", null), 400));
		assertEquals("-608370", result(Http.call("PUT", TV + "/volume", null), 400));
		assertEquals("-608370", result(Http.call("POST", TV + "/stop", local("IMAGE")), 400));
		assertEquals("-608371", result(Http.call("POST", TV + "/play", "{device:\"local\",items:{view:\"IMAGE\"}}"), 400));
		assertEquals("-608370", result(Http.call("POST", TV + "/play", local("FOLDER")), 400));
		// Selections that match nothing, whether by an unknown id or an empty DMS list, are
		// refused with 406.
		assertEquals("-608372", result(Http.call("POST", TV + "/play", local("IMAGE", "none")), 406));
		// Playlist bodies that do not parse, that name another mediaServer or that use an
		// unsupported view each get a distinct 400 code.
		assertEquals("-611330", result(Http.call("POST", TV + "/playlist", "{"), 400));
		assertEquals("-611332", result(Http.call("POST", TV + "/playlist", "{mediaServer:\"cloud\"}"), 400));
		assertEquals("-611338", result(Http.call("POST", TV + "/playlist", "{mediaServer:\"device\",device:" + local("FOLDER") + "}"), 400));
		assertEquals("-608372", result(Http.call("POST", TV + "/playlist", "{mediaServer:\"DMS\",dms:[]}"), 406));
		put("stop");
		// Pausing while stopped is refused with its own 400 code.
		assertEquals("-608701", result(Http.call("PUT", TV + "/pause", null), 400));
	}
}
