/*
 * Tests how the program lists devices and browses another media server's music, photos and videos.
 * start() writes three tagged mp3s, two small .jpg files and one .mp4 into a temporary folder,
 * then serves them with a MediaServer. It also runs a Renderer, each device announcing on its own
 * loopback SSDP port, and lists both ports in pcloud.ssdp before the program starts. The tests
 * call /api/pCloud through Http.call and share the program's state, such as its device registry
 * and the bookmark set in remotePhotosAndVideos.
 */
package pcloud.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sec.allshare.local.MediaServer;

import pcloud.Http;
import standin.Renderer;

/** Browsing a remote media server (the stand-in on a folder made here) and listing renderers. */
public class RemoteMediaTest
{
	static MediaServer server;
	static Renderer renderer;
	/**
	 * The server's UDN, URL-encoded once for query strings and paths.
	 */
	static String udn;

	/** An .mp3 that is only an ID3v2.3 tag. */
	static byte[] mp3(String title, String album, String artist, String genre) throws Exception
	{
		// Frames are built first because the header needs their total size.
		ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
		String[][] frames = { { "TIT2", title }, { "TALB", album }, { "TPE1", artist }, { "TCON", genre } };
		for (String[] fr : frames)
		{
			// Each frame is its four-letter id, a four-byte size, two flag bytes and a byte of 3,
			// then the UTF-8 text. The size counts the text plus that byte, and only its lowest
			// byte is set, so each text must stay under 255 bytes.
			byte[] text = fr[1].getBytes(StandardCharsets.UTF_8);
			frameBytes.write(fr[0].getBytes(StandardCharsets.ISO_8859_1));
			frameBytes.write(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 3 });
			frameBytes.write(text);
		}
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// Header: ID3, version 3.0, no flags, then a size in 7-bit groups with only the lowest two
		// filled, so the frames must total under 16384 bytes; 300 frame bytes give 2 and 44.
		tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (frameBytes.size() >> 7), (byte) (frameBytes.size() & 127) });
		tag.write(frameBytes.toByteArray());
		return tag.toByteArray();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Three songs on albums First and Second, by Ann and Bob, in Jazz and Rock. sea.jpg is 6
		// bytes, hill.jpg 4 and clip.mp4 10.
		File dir = Files.createTempDirectory("dms").toFile();
		new File(dir, "music").mkdir();
		new File(dir, "photo").mkdir();
		Files.write(new File(dir, "music/a.mp3").toPath(), mp3("Alpha", "First", "Ann", "Jazz"));
		Files.write(new File(dir, "music/b.mp3").toPath(), mp3("Beta", "First", "Ann", "Jazz"));
		Files.write(new File(dir, "music/c.mp3").toPath(), mp3("Gamma", "Second", "Bob", "Rock"));
		Files.write(new File(dir, "photo/sea.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9 });
		Files.write(new File(dir, "photo/hill.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		Files.write(new File(dir, "clip.mp4").toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p', 1, 2 });
		// One free port for each device's SSDP announcements.
		int p1 = Http.freePort(), p2 = Http.freePort();
		server = new MediaServer("uuid:remote-dms", "Remote");
		server.a(dir);
		server.start("127.0.0.1", 0, "127.0.0.1:" + p1);
		renderer = new Renderer("uuid:remote-dmr", "TV");
		renderer.start("127.0.0.1", 0, "127.0.0.1:" + p2);
		// Both addresses are set before Http.startProgram, so the program starts with both
		// devices' announcements.
		System.setProperty("pcloud.ssdp", "127.0.0.1:" + p1 + ",127.0.0.1:" + p2);
		Http.startProgram();
		udn = URLEncoder.encode(server.udn(), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
		renderer.stop();
	}

	/**
	 * Fails the test unless the status is 200, with the body as the message, then parses the body
	 * as an object.
	 */
	static JSONObject get(String path) throws Exception
	{
		Http.Res r = Http.call("GET", "/api/pCloud" + path, null);
		assertEquals(r.body, 200, r.status);
		return new JSONObject(r.body);
	}

	/**
	 * Unlike optString, get throws when a key is missing; numbers such as numOfSongs join in their
	 * string form.
	 */
	static String joined(JSONArray a, String key)
	{
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < a.length(); k++)
			s.append(k == 0 ? "" : ",").append(a.getJSONObject(k).get(key));
		return s.toString();
	}

	@Test
	public void devicesListsServersAndPlayersByType() throws Exception
	{
		// With no type, both devices come back: the server first, typed PROVIDER, then the
		// renderer, typed AVPLAYER.
		JSONArray all = new JSONArray(Http.call("GET", "/api/pCloud/devices", null).body);
		assertEquals(2, all.length());
		JSONObject s = all.getJSONObject(0);
		assertEquals("uuid:remote-dms", s.getString("udn"));
		assertEquals("Remote", s.getString("name"));
		assertEquals("127.0.0.1", s.getString("ip"));
		assertEquals("PROVIDER", s.getString("type"));
		assertEquals("true", s.getString("isSearchable"));
		assertEquals("AVPLAYER", all.getJSONObject(1).getString("type"));
		assertEquals("TV", all.getJSONObject(1).getString("name"));
		// The type filter ignores case. imageviewer returns a device reported as IMAGEVIEWER, and
		// printer returns none.
		assertEquals("Remote", joined(new JSONArray(Http.call("GET", "/api/pCloud/devices?type=provider", null).body), "name"));
		assertEquals("TV", joined(new JSONArray(Http.call("GET", "/api/pCloud/devices?type=AVPLAYER", null).body), "name"));
		JSONArray viewers = new JSONArray(Http.call("GET", "/api/pCloud/devices?type=imageviewer", null).body);
		assertEquals("IMAGEVIEWER", viewers.getJSONObject(0).getString("type"));
		assertEquals(0, new JSONArray(Http.call("GET", "/api/pCloud/devices?type=printer", null).body).length());
	}

	@Test
	public void remoteMusic() throws Exception
	{
		// The device list is fetched first, as in every test here, before requests by UDN.
		Http.call("GET", "/api/pCloud/devices?type=PROVIDER", null);
		// ZTOA orders songs by title descending: Gamma, Beta, Alpha.
		JSONObject songs = get("/DMS/media/music/songs?udn=" + udn + "&sort=ZTOA");
		assertEquals(3, songs.getInt("totalCount"));
		assertEquals("Gamma,Beta,Alpha", joined(songs.getJSONArray("songs"), "songTitle"));
		JSONObject gamma = songs.getJSONArray("songs").getJSONObject(0);
		assertEquals("Second", gamma.getString("albumTitle"));
		assertEquals("Bob", gamma.getString("artist"));
		assertEquals("Rock", gamma.getString("genre"));
		assertEquals("audio/mpeg", gamma.getString("mimeType"));
		assertTrue(gamma.getLong("size") > 20);
		// Each song's uri is fetched directly and must answer 200.
		assertEquals(200, Http.call("GET", gamma.getString("uri"), null, null).status);
		// Over Alpha, Beta, Gamma: start 1 with maxItems 1 gives Beta, and start 2 with -1 gives
		// the one item before index 2, also Beta. start 0 with -2 has nothing before it.
		assertEquals("Beta", joined(get("/DMS/media/music/songs?udn=" + udn + "&start=1&maxItems=1&sort=ATOZ").getJSONArray("songs"), "songTitle"));
		assertEquals("Beta", joined(get("/DMS/media/music/songs?udn=" + udn + "&start=2&maxItems=-1&sort=ATOZ").getJSONArray("songs"), "songTitle"));
		assertEquals(0, get("/DMS/media/music/songs?udn=" + udn + "&start=0&maxItems=-2").getJSONArray("songs").length());
		// searchAll also matches the genre, regardless of case: rock finds Gamma.
		assertEquals("Gamma", joined(get("/DMS/media/music/songs?udn=" + udn + "&searchAll=rock").getJSONArray("songs"), "songTitle"));

		JSONObject albums = get("/DMS/media/music/albums?udn=" + udn + "&sort=ATOZ");
		assertEquals("First,Second", joined(albums.getJSONArray("albums"), "title"));
		// First holds Alpha and Beta, Second holds Gamma.
		assertEquals("2,1", joined(albums.getJSONArray("albums"), "numOfSongs"));
		assertEquals(3, albums.getInt("totalSongCount"));
		assertEquals("Ann,Bob", joined(get("/DMS/media/music/artists?udn=" + udn + "&sort=ATOZ").getJSONArray("artists"), "name"));
		JSONObject genres = get("/DMS/media/music/genres?udn=" + udn + "&search=ja");
		assertEquals("Jazz", joined(genres.getJSONArray("genres"), "name"));

		// Ids go into paths URL-encoded, since they can hold characters such as $.
		String album = URLEncoder.encode(albums.getJSONArray("albums").getJSONObject(0).getString("id"), StandardCharsets.UTF_8);
		assertEquals("Alpha,Beta", joined(get("/DMS/media/music/albums/" + album + "/songs?udn=" + udn).getJSONArray("songs"), "songTitle"));
		String artist = get("/DMS/media/music/artists?udn=" + udn + "&search=bob").getJSONArray("artists").getJSONObject(0).getString("id");
		assertEquals("Gamma", joined(get("/DMS/media/music/artists/" + URLEncoder.encode(artist, StandardCharsets.UTF_8) + "/songs?udn=" + udn).getJSONArray("songs"), "songTitle"));
		String genre = genres.getJSONArray("genres").getJSONObject(0).getString("id");
		assertEquals("Alpha,Beta", joined(get("/DMS/media/music/genres/" + URLEncoder.encode(genre, StandardCharsets.UTF_8) + "/songs?udn=" + udn).getJSONArray("songs"), "songTitle"));

		// The single-song lookup names its fields title and album instead of songTitle and
		// albumTitle.
		JSONObject one = get("/DMS/media/music/songs/" + URLEncoder.encode(gamma.getString("id"), StandardCharsets.UTF_8) + "?udn=" + udn);
		assertEquals("Gamma", one.getString("title"));
		assertEquals("Second", one.getString("album"));

		// SONG view with EXCLUDE of Gamma's id returns the other two songs.
		Http.Res list = Http.call("POST", "/api/pCloud/DMS/media/music/songs/itemList",
				"{udn:\"" + server.udn() + "\",items:{view:\"SONG\",depth1:{status:\"EXCLUDE\",items:[\"" + gamma.getString("id") + "\"]}}}");
		assertEquals("Alpha,Beta", joined(new JSONObject(list.body).getJSONArray("itemList"), "title"));
		assertFalse(new JSONObject(list.body).getJSONArray("itemList").getJSONObject(0).has("thumbnail")); // no album art served
		// ALBUM view with INCLUDE takes album ids; the id of album Second gives Gamma.
		list = Http.call("POST", "/api/pCloud/DMS/media/music/songs/itemList",
				"{udn:\"" + server.udn() + "\",items:{view:\"ALBUM\",depth1:{status:\"INCLUDE\",items:[\"M$albums$Second\"]}}}");
		assertEquals("Gamma", joined(new JSONObject(list.body).getJSONArray("itemList"), "title"));
	}

	@Test
	public void remotePhotosAndVideos() throws Exception
	{
		Http.call("GET", "/api/pCloud/devices?type=PROVIDER", null);
		JSONObject images = get("/DMS/media/photo/images?udn=" + udn + "&sort=ATOZ");
		assertEquals(2, images.getInt("totalCount"));
		assertEquals("hill,sea", joined(images.getJSONArray("images"), "title"));
		JSONObject sea = images.getJSONArray("images").getJSONObject(1);
		// sea.jpg is the 6-byte file, and its thumbnailUri equals its uri.
		assertEquals(6, sea.getLong("size"));
		assertEquals("image/jpeg", sea.getString("mimeType"));
		assertEquals(sea.getString("uri"), sea.getString("thumbnailUri"));
		String seaId = URLEncoder.encode(sea.getString("id"), StandardCharsets.UTF_8);
		assertEquals("sea", get("/DMS/media/photo/images/" + seaId + "?udn=" + udn).getString("title"));
		Http.Res list = Http.call("POST", "/api/pCloud/DMS/media/photo/images/itemList",
				"{udn:\"" + server.udn() + "\",items:{view:\"IMAGE\",depth1:{status:\"INCLUDE\",items:[\"" + sea.getString("id") + "\"]}}}");
		assertEquals("sea", joined(new JSONObject(list.body).getJSONArray("itemList"), "title"));
		assertFalse(new JSONObject(list.body).getJSONArray("itemList").getJSONObject(0).has("thumbnail")); // no album art served
		// INCLUDE with no ids returns an empty itemList.
		list = Http.call("POST", "/api/pCloud/DMS/media/photo/images/itemList", "{udn:\"" + server.udn() + "\",items:{view:\"IMAGE\",depth1:{status:\"INCLUDE\",items:[]}}}");
		assertEquals(0, new JSONObject(list.body).getJSONArray("itemList").length());

		JSONObject clips = get("/DMS/media/video/clips?udn=" + udn);
		assertEquals("clip", joined(clips.getJSONArray("clips"), "title"));
		JSONObject clip = clips.getJSONArray("clips").getJSONObject(0);
		assertEquals("video/mp4", clip.getString("mimeType"));
		// A clip starts with bookmark 0.
		assertEquals(0, clip.getInt("bookmark"));
		String clipId = URLEncoder.encode(clip.getString("id"), StandardCharsets.UTF_8);
		assertEquals(10, get("/DMS/media/video/clips/" + clipId + "?udn=" + udn).getLong("size"));
		// In CLIP view, INCLUDE of the unknown id x still returns the one clip.
		list = Http.call("POST", "/api/pCloud/DMS/media/video/clips/itemList",
				"{udn:\"" + server.udn() + "\",items:{view:\"CLIP\",depth1:{status:\"INCLUDE\",items:[\"x\"]}}}");
		assertEquals("clip", joined(new JSONObject(list.body).getJSONArray("itemList"), "title"));

		pcloud.a.j.DeviceRegistry.instance().forget(server.udn()); // not known again: the look-up by UDN searches
		// The bookmark path carries the encoded UDN, the clip id and the position 75, which the
		// clip list then reports.
		assertEquals(200, Http.call("PUT", "/api/pCloud/DMS/media/video/clips/bookmark/" + udn + "/" + clipId + "/75", null).status);
		assertEquals(75, get("/DMS/media/video/clips?udn=" + udn).getJSONArray("clips").getJSONObject(0).getInt("bookmark"));
	}

	@Test
	public void errorPaths() throws Exception
	{
		Http.call("GET", "/api/pCloud/devices?type=PROVIDER", null);
		// An unknown UDN fails the song list with 400.
		Http.Res r = Http.call("GET", "/api/pCloud/DMS/media/music/songs?udn=uuid:nobody", null);
		assertEquals(400, r.status);
		assertEquals("-708373", r.json().getString("result"));
		r = Http.call("GET", "/api/pCloud/DMS/media/music/albums/nothing/songs?udn=" + udn, null);
		assertEquals(400, r.status);
		assertEquals("-608710", r.json().getString("result"));
		// maxItems 301 is refused with its own result code.
		r = Http.call("GET", "/api/pCloud/DMS/media/video/clips?udn=" + udn + "&maxItems=301", null);
		assertEquals("-708305", r.json().getString("result"));
		// An empty udn still answers 200, with an empty object.
		assertEquals(0, get("/DMS/media/photo/images?udn=").length());
		// A negative position gives 400; an unknown server or clip gives 500.
		assertEquals(400, Http.call("PUT", "/api/pCloud/DMS/media/video/clips/bookmark/" + udn + "/x/-1", null).status);
		assertEquals(500, Http.call("PUT", "/api/pCloud/DMS/media/video/clips/bookmark/uuid:nobody/x/5", null).status);
		assertEquals(500, Http.call("PUT", "/api/pCloud/DMS/media/video/clips/bookmark/" + udn + "/nothing/5", null).status);
	}
}
