/*
 * Starts one program instance next to an in-process media server, shares four fresh folders, and
 * then drives the device API over HTTP, checking status codes, result codes and the files left on
 * disk. The helpers call, b64, select, folder and names build requests and read listings. All
 * tests share the static folders and the single program, and tests that add files to the shared
 * save folders (file, video) change what the media and listing totals report. The traversal test
 * switches a program-wide mode and restores it in a finally block so the other tests can still
 * reach folders under the work directory.
 */
package pcloud.device.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pcloud.device.service.Media.API;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sec.allshare.local.MediaServer;

import pcloud.Http;
import pcloud.Http.Res;

/** The device endpoints of one instance: info, files, media, settings, install, local downloads and download-and-action. */
public class DeviceServiceTest
{
	/**
	 * work is this class's working directory; video, music, photo and file become the four save
	 * folders in start, in that order, and stay shared for every test.
	 */
	static File work, video, music, photo, file;
	/**
	 * Started in start and stopped in stop; the download test reads its one song through the
	 * program's media-server listing.
	 */
	static MediaServer dms;

	@BeforeClass
	public static void start() throws Exception
	{
		work = Http.work("device-test");
		File dmsDir = Media.dir(work, "dms");
		// Writes a short byte sequence as song.mp3 so the media server has one song; the download
		// test later compares the cached copy with these bytes.
		Files.write(new File(dmsDir, "song.mp3").toPath(), new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3 });
		// A free port on the loopback address is used as the SSDP address for both the media
		// server and the program.
		int ssdp = Http.freePort();
		dms = new MediaServer("uuid:device-test-dms", "Remote");
		dms.a(dmsDir);
		dms.start("127.0.0.1", 0, "127.0.0.1:" + ssdp);
		// Set before startProgram, with the same address the media server was given, so the
		// program instance starts with it in place.
		System.setProperty("pcloud.ssdp", "127.0.0.1:" + ssdp);
		Http.startProgram();
		video = Media.dir(work, "video");
		music = Media.dir(work, "music");
		photo = Media.dir(work, "photo");
		file = Media.dir(work, "file");
		// An 80x40 JPEG carrying EXIF orientation 6; the media list reports this as orientation
		// 90.
		Media.jpeg(photo, "pic.jpg", 80, 40, 6);
		// Order matters: Media.share takes the first four folders as the video, music, photo and
		// file save folders, and no extra shared folder is passed.
		assertEquals(200, Media.share(video, music, photo, file).status);
		// Blocks until the photo library holds exactly the one picture and no scan is running, so
		// the tests start from an indexed library.
		Media.list("/media/photo/images?maxItems=10", 1);
	}

	@AfterClass
	public static void stop()
	{
		// Only the media server is stopped here; the program instance is not.
		dms.stop();
	}

	/**
	 * Prefixes the device API path; a null body is sent as no body, anything else as its toString,
	 * so JSONObject and plain strings both work.
	 */
	static Res call(String method, String path, Object body) throws Exception
	{
		return Http.call(method, API + path, body == null ? null : body.toString());
	}

	/**
	 * URL-safe Base64 without padding, the form in which the API takes file paths both in URL
	 * segments and in JSON fields.
	 */
	static String b64(String s)
	{
		return Base64.encodeBase64URLSafeString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds the selection body the file endpoints take: the folder as Base64, a status and item
	 * names. With EXCLUDE the items are the ones left out, so select(dir, "EXCLUDE", "b.txt")
	 * means every entry of dir but b.txt.
	 */
	static JSONObject select(File dir, String status, String... items)
	{
		return new JSONObject().put("path", b64(dir.getPath())).put("status", status).put("items", new JSONArray(items));
	}

	/**
	 * File i gets i+1 bytes and a modification time i seconds after the base, so for "b.txt",
	 * "a.doc", "c.txt" b.txt is 1 byte and oldest, a.doc is 2 bytes, and c.txt is 3 bytes and
	 * newest.
	 */
	static File folder(String name, String... files) throws Exception
	{
		File dir = Media.dir(work, name);
		for (int i = 0; i < files.length; i++)
			Media.file(dir, files[i], "x".repeat(i + 1)).setLastModified(1000000000000L + i * 1000);
		return dir;
	}

	/**
	 * Each element of the "files" array is itself a JSON string, so it is parsed again before its
	 * name is read; names are joined with commas in list order.
	 */
	static String names(Res listing)
	{
		JSONArray files = listing.json().getJSONArray("files");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < files.length(); i++)
			s.append(i == 0 ? "" : ",").append(new JSONObject(files.getString(i)).getString("name"));
		return s.toString();
	}

	@Test
	public void infoPicksTheMacTheClientKnows() throws Exception
	{
		JSONObject info = call("GET", "/info", null).json();
		assertEquals(pcloud.a.j.PcInfo.name(), info.getJSONObject("pc").getString("name"));
		assertTrue(info.getJSONObject("zCapabilities").has("remoteWakeup"));
		// The first MAC the program reports for this machine.
		String mine = (String) pcloud.g.ProgramInfo.macs().iterator().next();
		// MACs are sent as standard Base64 of their text: an address not taken from ProgramInfo,
		// then this machine's MAC upper-cased.
		JSONObject body = new JSONObject().put("MAC", new JSONArray().put(Base64.encodeBase64String("00:00:5e:00:53:01".getBytes())).put(
				Base64.encodeBase64String(mine.toUpperCase().getBytes())));
		// The reply gives the MAC in the form ProgramInfo returns it, although it was sent
		// upper-cased, and the match is stored as macMatched.
		assertEquals(mine, call("POST", "/info", body).json().getJSONObject("pc").getString("MAC"));
		assertEquals("true", pcloud.g.Settings.get("macMatched", ""));
		// With only the other address sent, macMatched is stored as false.
		call("POST", "/info", new JSONObject().put("MAC", new JSONArray().put(Base64.encodeBase64String("00:00:5e:00:53:01".getBytes()))));
		assertEquals("false", pcloud.g.Settings.get("macMatched", ""));
		assertFalse(call("GET", "/meta", null).json().getBoolean("IsOnBuilding"));
		assertEquals(pcloud.a.j.PcInfo.name(), call("GET", "/deviceinfolist", null).json().getJSONObject("local").getString("name"));
	}

	@Test
	public void listsFoldersSortedSearchedAndPaged() throws Exception
	{
		File dir = folder("list", "b.txt", "a.doc", "c.txt");
		Media.dir(dir, "sub");
		String path = "/files/" + b64(dir.getPath());
		// Folders come first, then files by name.
		assertEquals("sub,a.doc,b.txt,c.txt", names(call("GET", path + "?maxItems=10&sort=ATOZ", null)));
		// With the sizes and times from folder, newest first gives c.txt (3 bytes, newest), a.doc,
		// b.txt, and largest first gives the same order.
		assertEquals("sub,c.txt,a.doc,b.txt", names(call("GET", path + "?maxItems=10&view=RECENT", null)));
		assertEquals("sub,c.txt,a.doc,b.txt", names(call("GET", path + "?maxItems=10&sort=DESC_SIZE", null)));
		// The search ignores case: ".TXT" matches b.txt and c.txt.
		assertEquals("b.txt,c.txt", names(call("GET", path + "?maxItems=10&sort=ATOZ&search=.TXT", null)));
		// fileName marks the anchor: one item after a.doc in A-to-Z order is b.txt.
		assertEquals("b.txt", names(call("GET", path + "?maxItems=1&sort=ATOZ&fileName=a.doc", null)));
		// A negative count pages backward: the two entries before b.txt in A-to-Z order are sub
		// and a.doc.
		assertEquals("sub,a.doc", names(call("GET", path + "?maxItems=-2&sort=ATOZ&fileName=b.txt", null)));
		assertEquals("sub", names(call("GET", path + "?maxItems=10&dir=yes", null)));
		// A count of zero and a count of 301 are refused with different result codes, while 10 is
		// accepted.
		assertEquals("-605341", call("GET", path + "?maxItems=0", null).json().getString("result"));
		assertEquals("-605342", call("GET", path + "?maxItems=301", null).json().getString("result"));
		Res none = call("GET", "/files/" + b64(dir.getPath() + "/none") + "?maxItems=5", null);
		assertEquals(404, none.status);
		assertEquals("-605343", none.json().getString("result"));

		// With no path, /files describes the file save folder: after this write it holds one
		// 5-byte file.
		Media.file(file, "one.bin", "12345");
		JSONObject all = call("GET", "/files", null).json().getJSONObject("files");
		assertEquals(b64(file.getPath()), all.getString("path"));
		assertEquals(1, all.getInt("count"));
		assertEquals(5, all.getLong("size"));
		// An empty path segment lists the same save folder.
		assertEquals("one.bin", names(call("GET", "/files/?maxItems=5", null)));
		JSONArray roots = call("GET", "/files/mycomputer", null).json().getJSONArray("file");
		// The first root of "mycomputer" is the user's home folder, Base64 encoded the same way as
		// b64.
		assertEquals(b64(System.getProperty("user.home")), roots.getJSONObject(0).getString("uri"));
	}

	@Test
	public void traversalOffKeepsListingsInTheFileFolder() throws Exception
	{
		// An unknown mode is refused before anything changes.
		assertEquals("-603340", call("PUT", "/folderTraverseAllowed?mode=MAYBE", null).json().getString("result"));
		assertEquals(200, call("PUT", "/folderTraverseAllowed?mode=OFF", null).status);
		try
		{
			assertEquals("OFF", call("GET", "/folderTraverseAllowed", null).json().getString("folderTraversalMode"));
			// work is the parent of the file save folder, so with traversal off it is refused with
			// 404.
			Res out = call("GET", "/files/" + b64(work.getPath()) + "?maxItems=5", null);
			assertEquals("404 -705342", out.status + " " + out.json().getString("result"));
			// The save folder itself is still listed and is flagged as the root.
			assertEquals("true", call("GET", "/files/" + b64(file.getPath()) + "?maxItems=5", null).json().getString("isRoot"));
			// A ".." suffix that climbs out of the save folder is refused just like the parent
			// itself.
			out = call("GET", "/files/" + b64(file.getPath() + "/..") + "?maxItems=5", null);
			assertEquals("404 -705342", out.status + " " + out.json().getString("result"));
			out = call("POST", "/files/list.meta", select(work, "EXCLUDE"));
			assertEquals("404 -705342", out.status + " " + out.json().getString("result"));
			String loc = java.net.URLEncoder.encode(work.getPath(), "UTF-8");
			// Folder creation outside the save folder is refused too, and the assertion below
			// checks nothing was created.
			assertEquals("-605354", call("PUT", "/files/mkdir?loc=" + loc + "&dir=off", null).json().getString("result"));
			assertFalse(new File(work, "off").exists());
		}
		finally
		{
			// Restores traversal even when an assertion fails, since the other tests work in
			// folders under work.
			call("PUT", "/folderTraverseAllowed?mode=ON", null);
		}
	}

	@Test
	public void deletesSelectedFilesButNoSystemFile() throws Exception
	{
		File dir = folder("del", "a.txt", "b.txt", "c.txt");
		Media.dir(dir, "sub");
		Media.file(new File(dir, "sub"), "in.txt", "i");
		// INCLUDE deletes the listed entries, and the folder sub goes even though it still holds a
		// file.
		assertEquals("OK", call("POST", "/files/delete", select(dir, "INCLUDE", "a.txt", "sub")).json().getString("result"));
		assertFalse(new File(dir, "a.txt").exists() || new File(dir, "sub").exists());
		// EXCLUDE deletes everything but the listed entry: here only c.txt was left to delete.
		assertEquals("OK", call("POST", "/files/delete", select(dir, "EXCLUDE", "b.txt")).json().getString("result"));
		assertEquals("[b.txt]", java.util.Arrays.toString(dir.list()));
		// A file in the system temporary folder, which the delete endpoint refuses.
		File tmp = Files.createTempFile("system", ".txt").toFile();
		Res r = call("POST", "/files/delete", select(tmp.getParentFile(), "INCLUDE", tmp.getName()));
		// The refusal names the file and counts one undeleted entry, so the test removes the file
		// itself afterwards.
		assertEquals("406 -705321 " + tmp.getName() + " 1", r.status + " " + r.json().getString("result") + " " + r.json().getString("fileName") + " "
				+ r.json().getInt("numOfUndeleted"));
		assertTrue(tmp.delete());
		// Result codes for a name that is not there, a body with no path, and an unknown status.
		assertEquals("-705320", call("POST", "/files/delete", select(dir, "INCLUDE", "none")).json().getString("result"));
		assertEquals("-605321", call("POST", "/files/delete", new JSONObject().put("status", "INCLUDE")).json().getString("result"));
		assertEquals("-605322", call("POST", "/files/delete", select(dir, "ALL", "b.txt")).json().getString("result"));
	}

	@Test
	public void sizesAndListsSelections() throws Exception
	{
		File dir = folder("info", "a.txt", "b.txt", "cb.txt");
		// Excluding a.txt and searching "B" keeps b.txt (2 bytes) and cb.txt (3 bytes): count 2,
		// size 5.
		JSONObject info = call("POST", "/files.info", select(dir, "EXCLUDE", "a.txt").put("search", "B")).json();
		assertEquals(2 + 3, info.getLong("size"));
		assertEquals(2, info.getInt("count"));
		assertEquals("-605332", call("POST", "/files.info", select(dir, "SOME")).json().getString("result"));
		// A blank path is refused with its own code, separate from the bad status above.
		assertEquals("-605330", call("POST", "/files.info", select(dir, "INCLUDE").put("path", " ")).json().getString("result"));

		JSONObject meta = call("POST", "/files/list.meta", select(dir, "INCLUDE", "b.txt", "cb.txt")).json();
		assertEquals(2, meta.getInt("count"));
		assertEquals(5, meta.getLong("size"));
		// The second item is b.txt, and item URIs are "contents/file/" plus the Base64 path.
		assertEquals("contents/file/" + b64(new File(dir, "b.txt").getPath()), meta.getJSONArray("items").getJSONObject(1).getString("uri"));
		// Excluding b.txt leaves a.txt and cb.txt.
		assertEquals(2, call("POST", "/files/list.meta", select(dir, "EXCLUDE", "b.txt")).json().getInt("count"));
		// A body with a path but no status or items gets -705361.
		assertEquals("-705361", call("POST", "/files/list.meta", new JSONObject().put("path", "x")).json().getString("result"));
	}

	@Test
	public void makesFoldersByPlainAndBase64Names() throws Exception
	{
		File dir = folder("mk", "f.txt");
		String loc = java.net.URLEncoder.encode(dir.getPath(), "UTF-8");
		// PUT takes loc as a URL-encoded plain path and dir as a plain name.
		assertEquals("OK", call("PUT", "/files/mkdir?loc=" + loc + "&dir=new", null).json().getString("result"));
		assertTrue(new File(dir, "new").isDirectory());
		// Result codes for: the folder exists, a file has that name, dir is missing, and the
		// parent path does not exist (no parent folders are created).
		assertEquals("-605352", call("PUT", "/files/mkdir?loc=" + loc + "&dir=new", null).json().getString("result"));
		assertEquals("-605353", call("PUT", "/files/mkdir?loc=" + loc + "&dir=f.txt", null).json().getString("result"));
		assertEquals("-605350", call("PUT", "/files/mkdir?loc=" + loc, null).json().getString("result"));
		assertEquals("-605354", call("PUT", "/files/mkdir?loc=" + loc + "/none/deeper&dir=x", null).json().getString("result"));
		// POST takes both loc and dir as Base64, which carries a non-ASCII folder name.
		assertEquals("OK", call("POST", "/files/mkdir?loc=" + b64(dir.getPath()) + "&dir=" + b64("새 폴더"), null).json().getString("result"));
		assertTrue(new File(dir, "새 폴더").isDirectory());
	}

	@Test
	public void answersConnectionCloseWithTheLengthOfTheBody() throws Exception
	{
		// A non-ASCII file name makes the body's UTF-8 byte count larger than its character count
		// wherever the name appears.
		File dir = folder("close", "새.txt");
		Map<String, String> close = Map.of("Connection", "close");
		String url = "http://127.0.0.1:" + Http.port + API;
		String all = new JSONObject().put("items", new JSONObject().put("view", "IMAGE").put("depth1",
				new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray()))).toString();
		// Three endpoints answered with the connection closed: mkdir, list.meta and media list.
		Res[] answers = { Http.call("PUT", url + "/files/mkdir?loc=" + java.net.URLEncoder.encode(dir.getPath(), "UTF-8") + "&dir=new", null, close),
				Http.call("POST", url + "/files/list.meta", select(dir, "INCLUDE", "새.txt").toString(), close),
				Http.call("POST", url + "/media/list", all, close) };
		for (Res r : answers)
			assertEquals(r.body, String.valueOf(r.body.getBytes(StandardCharsets.UTF_8).length), r.headers.get("Content-Length").get(0));
	}

	@Test
	public void pagesMediaBackwardWithMoreAfterThanLeft() throws Exception
	{
		// Three more clips in the video save folder; the listing waits until all three are
		// indexed.
		for (int i = 0; i < 3; i++)
			Media.file(video, "v" + i + ".mp4", "not really a film");
		Media.list("/media/video/clips?maxItems=10", 3);
		// View VIDEO with an empty EXCLUDE list selects every clip.
		JSONObject all = new JSONObject().put("items", new JSONObject().put("view", "VIDEO").put("depth1",
				new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray())));
		// /media/list answers a bare JSON array of ids; the second id is taken as the start.
		String second = new JSONArray(call("POST", "/media/list", all).body).getString(1);
		// Counting backward five from the second clip, with -1 forward, answers the items with
		// index 1 and 2 and flags the last page.
		JSONObject page = call("POST", "/media/list.meta", all.put("startId", second).put("maxItems", -1).put("backwardMaxItems", 5)).json();
		assertEquals("1,2", Media.joined(page.getJSONArray("items"), "index"));
		assertTrue(page.getBoolean("isLastpage"));
	}

	@Test
	public void mediaTotalsListsAndThumbnails() throws Exception
	{
		// Only the one JPEG from start is in the photo library and the music folder holds nothing.
		JSONObject totals = call("GET", "/media", null).json();
		assertEquals(1, totals.getJSONObject("photo").getInt("count"));
		assertEquals(photo.getPath(), totals.getJSONObject("photo").getString("path"));
		assertEquals(0, totals.getJSONObject("music").getInt("count"));
		assertTrue(call("GET", "/media/revision", null).json().getLong("photoRevision") > 0);

		// View IMAGE with an empty EXCLUDE list selects every picture.
		JSONObject all = new JSONObject().put("items", new JSONObject().put("view", "IMAGE").put("depth1",
				new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray())));
		String id = new JSONArray(call("POST", "/media/list", all).body).getString(0);
		// The selection's size is the byte length of pic.jpg, the only picture.
		assertEquals(new File(photo, "pic.jpg").length(), call("POST", "/media/list.info", all).json().getLong("size"));
		JSONObject meta = call("POST", "/media/list.meta", all.put("maxItems", 5)).json();
		// EXIF orientation 6 in pic.jpg is reported as 90.
		assertEquals(90, meta.getJSONArray("items").getJSONObject(0).getInt("orientation"));
		assertTrue(meta.getBoolean("isLastpage"));
		// Result codes for an unknown view, a body with no items, and a count of zero.
		assertEquals("-6043E1", call("POST", "/media/list", new JSONObject().put("view", "NONE")).json().getString("result"));
		assertEquals("-6043F2", call("POST", "/media/list.info", new JSONObject().put("view", "IMAGE")).json().getString("result"));
		assertEquals("-604405", call("POST", "/media/list.meta", all.put("maxItems", 0)).json().getString("result"));
		// A "photo:" prefix plus an id gives a URL ending in that id.
		assertTrue(call("POST", "/media/fileid", new JSONObject().put("file", "photo:" + id)).json().getString("url").endsWith(id));
		// For device LOCAL the file value is put behind "contents/file/" unchanged; an empty
		// device is refused.
		assertEquals("contents/file/abc", call("POST", "/media/fileInfo", new JSONObject().put("file", "abc").put("device", "LOCAL")).json().getString("url"));
		assertEquals("-606363", call("POST", "/media/fileInfo", new JSONObject().put("file", "abc").put("device", "")).json().getString("result"));

		// The thumbnail is scaled to 10x10 and rotated by the given orientation.
		Res thumb = call("GET", "/media/thumbnail/" + id + "?resize=10x10&rotation=ON&orientation=90", null);
		assertEquals("200 image/jpeg", thumb.status + " " + thumb.headers.get("Content-Type").get(0));
		String etag = thumb.headers.get("ETag").get(0);
		// Sending the returned ETag back in If-None-Match gets 304 Not Modified.
		assertEquals(304, Http.call("GET", "http://127.0.0.1:" + Http.port + API + "/media/thumbnail/" + id, null, Map.of("If-None-Match", etag)).status);
		assertEquals(404, call("GET", "/media/thumbnail/NONE", null).status);
	}

	@Test
	public void keepsTheDeviceSettings() throws Exception
	{
		assertEquals("OK", call("PUT", "/language", new JSONObject().put("language", "en_US")).json().getString("result"));
		// The language is stored in the program settings as given.
		assertEquals("en_US", pcloud.g.Settings.get("language", ""));
		// A language with an invalid character and a blank one get different codes.
		assertEquals("-601323", call("PUT", "/language", new JSONObject().put("language", "e!")).json().getString("result"));
		assertEquals("-601321", call("PUT", "/language", new JSONObject().put("language", " ")).json().getString("result"));
		assertEquals("SUCCESS", call("PUT", "/powersave?mode=on", null).json().getString("result"));
		// mode "on" is stored upper-cased; an unknown mode is answered with 400.
		assertEquals("ON", pcloud.g.Settings.get("powerSave", ""));
		assertEquals(400, call("PUT", "/powersave?mode=half", null).status);
		call("PUT", "/type?spc=true", null);
		assertTrue(call("GET", "/type", null).json().getBoolean("value"));
		// Stores 5000 ms: a GET with 4999 answers not visible and one with 5000 answers visible.
		call("PUT", "/updatePopupVisible?millisec=5000", null);
		assertFalse(call("GET", "/updatePopupVisible?millisec=4999", null).json().getBoolean("visible"));
		assertTrue(call("GET", "/updatePopupVisible?millisec=5000", null).json().getBoolean("visible"));
		assertEquals("OK", call("PUT", "/setAgentPort?port=12345", null).json().getString("result"));
		assertEquals("OK", call("PUT", "/codecEnable", null).json().getString("result"));
		// Without parameters the codec install request is answered with 400.
		assertEquals(400, call("GET", "/installcodec", null).status);
		// A POST with no body and a PUT with an empty object get different result codes.
		assertEquals("-601310", call("POST", "/registration", null).json().getString("result"));
		assertEquals("-601311", call("PUT", "/registration", "{}").json().getString("result"));

		// NOLOG rewrites the log4j file with the error root level and turns the usage log off.
		assertEquals("SUCCESS", call("PUT", "/logInfo", new JSONObject().put("logLevel", "NOLOG")).json().getString("result"));
		assertTrue(FileUtils.readFileToString(new File(pcloud.g.Settings.log4jFile), StandardCharsets.UTF_8).contains("rootCategory=error, stdout, R"));
		assertFalse(pcloud.g.b.UsageLog.enabled);
		// "debug" is written as the info root level, not debug, and turns the usage log on again.
		call("PUT", "/logInfo", new JSONObject().put("logLevel", "debug"));
		assertTrue(pcloud.g.b.UsageLog.enabled);
		assertTrue(FileUtils.readFileToString(new File(pcloud.g.Settings.log4jFile), StandardCharsets.UTF_8).contains("rootCategory=info, stdout, R"));
		// Set back to NOLOG so the log4j file ends at the error level.
		call("PUT", "/logInfo", new JSONObject().put("logLevel", "NOLOG"));
		assertTrue(FileUtils.readFileToString(new File(pcloud.g.Settings.log4jFile), StandardCharsets.UTF_8).contains("rootCategory=error, stdout, R"));
		// An unknown level answers INVALID in the body, while a body with no level at all gets
		// 400.
		assertEquals("INVALID", call("PUT", "/logInfo", new JSONObject().put("logLevel", "LOUD")).json().getString("result"));
		assertEquals(400, call("PUT", "/logInfo", "{}").status);
		assertTrue(call("GET", "/logInfo", null).json().has("logLevel"));
	}

	@Test
	public void installsOnlyWithTheLocalKey() throws Exception
	{
		File marker = new File(work, "installed");
		// A shell script that writes its arguments into the marker file, so the test sees what
		// arguments the program ran it with.
		File script = Media.file(work, "setup.sh", "echo \"$@\" > '" + marker.getPath() + "'\n");
		String path = java.net.URLEncoder.encode(script.getPath(), "UTF-8");
		// A wrong key is refused with 400 and the script never runs.
		assertEquals(400, call("PUT", "/install?key=1&path=" + path, null).status);
		// The valid key is read from install.key in the instance's data folder.
		long key = Long.parseLong(FileUtils.readFileToString(new File(Http.data, "install.key"), StandardCharsets.UTF_8).trim());
		assertFalse(marker.exists());
		assertEquals(200, call("PUT", "/install?key=" + key + "&path=" + path + "&silent=true", null).status);
		// The script runs after the reply, so the marker is polled for up to 10 s (100 times 100
		// ms).
		for (int i = 0; i < 100 && !marker.exists(); i++)
			Thread.sleep(100);
		// silent=true is passed to the script as "--silent".
		assertEquals("--silent", FileUtils.readFileToString(marker, StandardCharsets.UTF_8).trim());
	}

	@Test
	public void sendsLocalFilesThumbnailsAndUrls() throws Exception
	{
		File f = Media.file(folder("dl"), "note.txt", "0123456789");
		// The query ends with "fileID=" so each call appends an id, then the device and fileUrl.
		String query = "/downloadAndAction?relay=OFF&fileName=note.txt&currentTab=FILE&rotation=OFF&mtime=1&fileID=";
		// Bytes 2 to 4 of "0123456789" are "234", answered as 206 Partial Content.
		Res r = Http.call("GET", "http://127.0.0.1:" + Http.port + API + query + "x&device=LOCAL&fileUrl=contents/file/" + b64(f.getPath()), null,
				Map.of("Range", "bytes=2-4"));
		assertEquals("206 234", r.status + " " + r.body);
		String id = new JSONArray(call("POST", "/media/list", new JSONObject().put("view", "IMAGE").put("depth1",
				new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray()))).body).getString(0);
		// With isThumbnail the first picture is found by fileID and a JPEG is sent, while fileUrl
		// is the placeholder "x".
		r = call("GET", query + id + "&device=LOCAL&isThumbnail=true&resize=8x8&fileUrl=x", null);
		assertEquals("image/jpeg", r.headers.get("Content-Type").get(0));
		// A LOCAL download URL on this same server, which the WEB device fetches.
		String url = "http://127.0.0.1:" + Http.port + API + query + "x&device=LOCAL&fileUrl=" + b64(f.getPath());
		assertEquals("0123456789", call("GET", query + "x&device=WEB&fileUrl=" + java.net.URLEncoder.encode(url, "UTF-8"), null).body);
		Files.write(f.toPath(), "changed".getBytes());
		// After the file changes, a plain WEB request still answers the earlier content, and only
		// cache-control=no-cache fetches the new one.
		assertEquals("0123456789", call("GET", query + "x&device=WEB&fileUrl=" + java.net.URLEncoder.encode(url, "UTF-8"), null).body);
		assertEquals("changed", call("GET", query + "x&device=WEB&cache-control=no-cache&fileUrl=" + java.net.URLEncoder.encode(url, "UTF-8"), null).body);
		// Result codes for missing parameters, an empty file name and an empty device.
		assertEquals("-606390", call("GET", "/downloadAndAction?device=LOCAL", null).json().getString("result"));
		assertEquals("-606393", call("GET", query.replace("note.txt", "") + "x&device=LOCAL", null).json().getString("result"));
		assertEquals("-606397", call("GET", query + "x&device=", null).json().getString("result"));
	}

	/**
	 * One file with its Name and Url, rotation OFF and duplication "false"; tests remove keys from
	 * it to check which ones are required.
	 */
	static JSONObject action(String device, String name, String url, String discardable)
	{
		return new JSONObject().put("Files", new JSONArray().put(new JSONObject().put("Name", name).put("Url", url))).put("device", device)
				.put("rotation", "OFF").put("discardable", discardable).put("duplication", "false");
	}

	/**
	 * Polls the session every 100 ms for up to about 10 s until its status matches; otherwise
	 * fails with the last session JSON.
	 */
	static JSONObject waitFor(String sid, String status) throws Exception
	{
		JSONObject session = null;
		for (int i = 0; i < 100; i++)
		{
			session = call("GET", "/downloadAndAction/sessions/" + sid, null).json();
			if (session.optString("status").equals(status))
				return session;
			Thread.sleep(100);
		}
		throw new AssertionError(session.toString());
	}

	@Test
	public void downloadsFromUrlsAndMediaServersIntoTheCache() throws Exception
	{
		File f = Media.file(folder("act"), "doc.txt", "action!");
		String url = "http://127.0.0.1:" + Http.port + API + "/downloadAndAction?relay=OFF&fileName=doc.txt&currentTab=FILE&rotation=OFF&fileID=x"
				+ "&device=LOCAL&fileUrl=" + b64(f.getPath());
		// Before the next call this request is refused with -606377.
		assertEquals("-606377", call("POST", "/downloadAndAction", action("WEB", "doc.txt", url, "true")).json().getString("result"));
		// Once this answers "OK", the same request is checked further instead of getting -606377.
		assertEquals("OK", pcloud.a.c.a_2.a(new JSONObject().put("peerId", "MAC:solo").put("groupId", "g").put("userId", "local"), false));
		JSONObject partial = action("WEB", "doc.txt", url, "true");
		partial.remove("rotation");
		// Removing rotation makes the body incomplete: -606373.
		assertEquals("-606373", call("POST", "/downloadAndAction", partial).json().getString("result"));
		// Codes for an unknown extension and for a source URL whose file is gone.
		assertEquals("-70637E", call("POST", "/downloadAndAction", action("WEB", "doc.zzz", url, "true")).json().getString("result"));
		assertEquals("-70637A", call("POST", "/downloadAndAction", action("WEB", "doc.txt", url.replace(b64(f.getPath()), b64(f.getPath() + "x")), "true")).json().getString("result"));

		JSONObject r = call("POST", "/downloadAndAction", action("WEB", "doc.txt", url, "true")).json();
		// A successful request answers a session id and content URL at once; the file arrives
		// later, so the test polls until COMPLETED.
		JSONObject session = waitFor(r.getString("sessionId"), "COMPLETED");
		assertEquals("action!", FileUtils.readFileToString(new File(session.getString("cacheFileName")), StandardCharsets.UTF_8));
		assertEquals(r.getString("contentUrl"), session.getString("contentUrl"));

		// a cancelled download stops: 100 kB sent slowly never come into the cache
		java.util.concurrent.CountDownLatch sent = new java.util.concurrent.CountDownLatch(1);
		// The server declares 100000 bytes and sends them in 50 pieces of 2000 bytes with 40 ms
		// between them, about 2 s in all.
		com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try (java.io.OutputStream out = exchange.getResponseBody())
			{
				exchange.sendResponseHeaders(200, 100000);
				for (int i = 0; i < 50; i++, Thread.sleep(40))
					out.write(new byte[2000]);
			}
			catch (Exception e)
			{
			}
			// Counted down even when writing fails after the client closes, because the exception
			// is swallowed above.
			sent.countDown();
		});
		slow.start();
		r = call("POST", "/downloadAndAction", action("WEB", "slow.txt", "http://127.0.0.1:" + slow.getAddress().getPort() + "/", "true")).json();
		// The cache file name is read while the download is RECEIVING, before the session is
		// deleted.
		File slowFile = new File(waitFor(r.getString("sessionId"), "RECEIVING").getString("cacheFileName"));
		assertEquals("OK", call("DELETE", "/downloadAndAction/sessions/" + r.getString("sessionId"), null).json().getString("result"));
		// Waits for the sender to finish, then gives the download 500 ms before checking that the
		// partial cache file is gone.
		assertTrue(sent.await(10, java.util.concurrent.TimeUnit.SECONDS));
		Thread.sleep(500);
		slow.stop(0);
		assertFalse(slowFile.exists());

		// A full path without the device prefix, sent before the media-server listing is polled.
		Http.call("GET", "/api/pCloud/devices", null);
		JSONObject songs = null;
		// Polls the songs of the test media server for up to about 10 s until at least one song is
		// listed.
		for (int i = 0; i < 100 && (songs == null || songs.optJSONArray("songs") == null || songs.getJSONArray("songs").length() == 0); i++, Thread.sleep(100))
			songs = Http.call("GET", "/api/pCloud/DMS/media/music/songs?udn=uuid:device-test-dms", null).json();
		r = call("POST", "/downloadAndAction", action("DMS", "song.mp3", songs.getJSONArray("songs").getJSONObject(0).getString("uri"), "true")).json();
		session = waitFor(r.getString("sessionId"), "COMPLETED");
		// The cached copy must match the song's bytes exactly.
		assertArrayEquals(Files.readAllBytes(new File(work, "dms/song.mp3").toPath()), Files.readAllBytes(new File(session.getString("cacheFileName")).toPath()));
		assertEquals("OK", call("DELETE", "/downloadAndAction/sessions/" + r.getString("sessionId"), null).json().getString("result"));
		// Deleting a completed session answers OK, and the session still answers 200 afterwards;
		// an unknown id answers 404.
		assertEquals(200, call("GET", "/downloadAndAction/sessions/" + r.getString("sessionId"), null).status);
		assertEquals(404, call("GET", "/downloadAndAction/sessions/none", null).status);
		// An unknown id in deleteSessions still answers OK, while a body with no sessions gets
		// 400.
		assertEquals("OK", call("POST", "/downloadAndAction/deleteSessions", new JSONObject().put("sessions", new JSONArray().put("none"))).json()
				.getString("result"));
		assertEquals(400, call("POST", "/downloadAndAction/deleteSessions", "{}").status);
	}
}
