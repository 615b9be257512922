/*
 * Runs against one program instance. Each test makes fresh temporary folders and shares them
 * through Media.share; the new folders replace the earlier ones, so the library holds only that
 * test's files. Media.list polls until the expected total is reached and no scan runs, and the
 * checks come only after that wait.
 */
package pcloud.device.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pcloud.device.service.Media.API;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.Http;

/** Documents, photos, videos and shared folders over the library of the local account. */
public class MediaLibraryTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Http.startProgram();
	}

	/** Fresh folders (video, music, photo, file, and one shared) */
	private static File[] folders() throws Exception
	{
		// A new temporary root per call; index 0 to 3 are the video, music, photo and file save
		// folders, index 4 the shared folder.
		File root = Files.createTempDirectory("share").toFile();
		return new File[] { Media.dir(root, "v"), Media.dir(root, "m"), Media.dir(root, "p"), Media.dir(root, "f"), Media.dir(root, "s") };
	}

	private static JSONObject post(String path, JSONObject body) throws Exception
	{
		return Http.call("POST", API + path, body.toString()).json();
	}

	/**
	 * Media selections name item ids, not file names, and carry no folder path.
	 */
	private static JSONObject selection(String status, Object... ids)
	{
		return new JSONObject().put("status", status).put("items", new JSONArray(ids));
	}

	@Test
	public void documentsPageSearchShowDeleteAndList() throws Exception
	{
		File[] dirs = folders();
		// Each file's content is its own name, so a.txt holds 5 bytes.
		for (String name : new String[] { "c.pdf", "a.txt", "d.docx" })
			Media.file(dirs[3], name, name);
		Media.file(dirs[4], "b.txt", "b");
		Media.share(dirs);
		// Four documents, one of them from the shared folder; titles are the names without their
		// extension.
		JSONArray all = Media.list("/media/doc/files?sort=ATOZ&maxItems=10", 4).getJSONArray("files");
		assertEquals("a,b,c,d", Media.joined(all, "title"));
		String a = all.getJSONObject(0).getString("id"), b = all.getJSONObject(1).getString("id");

		// Paging starts after the id: two after b are c and d, which ends the list.
		JSONObject page = Http.call("GET", API + "/media/doc/files?sort=ATOZ&maxItems=2&id=" + b, null).json();
		assertEquals("c,d", Media.joined(page.getJSONArray("files"), "title"));
		assertTrue(page.getBoolean("isLastpage"));
		// Z-to-A order is d, c, b, a, so two before b are d and c, and that is the first page.
		page = Http.call("GET", API + "/media/doc/files?sort=ZTOA&maxItems=-2&id=" + b, null).json();
		assertEquals("d,c", Media.joined(page.getJSONArray("files"), "title"));
		assertTrue(page.getBoolean("isFirstpage"));
		// The search ignores case, and totalCount counts only the matches.
		page = Http.call("GET", API + "/media/doc/files?maxItems=5&search=B", null).json();
		assertEquals("b.txt", Media.joined(page.getJSONArray("files"), "fileName"));
		assertEquals(1, page.getInt("totalCount"));

		JSONObject one = Http.call("GET", API + "/media/doc/files/" + a, null).json();
		assertEquals("text/plain", one.getString("mime_type"));
		assertEquals(5, one.getLong("size"));
		// An unknown id answers an empty object.
		assertEquals("{}", Http.call("GET", API + "/media/doc/files/NOPE", null).body.replaceAll("\\s", ""));

		// The status is accepted in lower case here.
		JSONObject items = new JSONObject().put("view", "FILE").put("depth1", selection("include", b));
		JSONArray list = post("/media/doc/files/itemList", new JSONObject().put("items", items)).getJSONArray("itemList");
		assertEquals("/contents/doc/" + b, list.getJSONObject(0).getString("contentUrl"));

		// The revision from before the delete must rise once the library follows it.
		long revision = page.getLong("docRevision");
		assertEquals("OK", post("/media/doc/files/delete", selection("INCLUDE", a)).getString("result"));
		assertFalse(new File(dirs[3], "a.txt").exists());
		JSONObject left = Media.list("/media/doc/files?maxItems=10", 3);
		assertTrue(left.getLong("docRevision") > revision);
		// EXCLUDE b deletes c and d, leaving b alone.
		assertEquals("OK", post("/media/doc/files/delete", selection("EXCLUDE", b)).getString("result"));
		assertEquals("b", Media.joined(Media.list("/media/doc/files?maxItems=10", 1).getJSONArray("files"), "title"));
		// a.txt was already deleted, so deleting it again answers 406.
		assertEquals(406, Http.call("POST", API + "/media/doc/files/delete", selection("INCLUDE", a).toString()).status);
	}

	@Test
	public void photosShowSizeOrientationAndDelete() throws Exception
	{
		File[] dirs = folders();
		// The turned picture has EXIF orientation 6; the plain one is in the shared folder and has
		// none.
		Media.jpeg(dirs[2], "turned.jpg", 40, 30, 6);
		Media.jpeg(dirs[4], "plain.jpg", 20, 10, 0);
		Media.share(dirs);
		JSONArray images = Media.list("/media/photo/images?sort=ATOZ&maxItems=10", 2).getJSONArray("images");
		assertEquals("plain,turned", Media.joined(images, "title"));
		JSONObject turned = images.getJSONObject(1);
		// Orientation 6 is reported as 90, and width and height stay as stored, 40 by 30.
		assertEquals(90, turned.getInt("orientation"));
		assertEquals(40, turned.getInt("width"));
		assertEquals(30, turned.getInt("height"));
		assertEquals("image/jpeg", turned.getString("mimeType"));
		String id = turned.getString("id");

		JSONObject one = Http.call("GET", API + "/media/photo/images/" + id, null).json();
		assertEquals("40x30", one.getString("resolution"));
		assertEquals("contents/thumbnail/" + id, one.getString("thumbnail"));
		// Excluding the turned picture leaves plain.jpg.
		JSONObject items = new JSONObject().put("view", "IMAGE").put("depth1", selection("EXCLUDE", id));
		JSONArray list = post("/media/photo/images/itemList", new JSONObject().put("items", items)).getJSONArray("itemList");
		assertEquals("plain.jpg", Media.joined(list, "fileName"));

		assertEquals("OK", post("/media/photo/images/delete", selection("INCLUDE", id)).getString("result"));
		assertEquals("plain", Media.joined(Media.list("/media/photo/images?maxItems=10", 1).getJSONArray("images"), "title"));
	}

	@Test
	public void videosListCaptionsBookmarksAndDelete() throws Exception
	{
		File[] dirs = folders();
		Media.file(dirs[0], "one.mp4", "not really a film");
		// A subtitle file next to one.mp4 gives that clip caption info; it is not counted as a
		// clip, so the total stays 2.
		Media.file(dirs[0], "one.srt", "1\n00:00:01,000 --> 00:00:02,000\nhi\n");
		Media.file(dirs[4], "two.mkv", "x");
		Media.share(dirs);
		JSONArray clips = Media.list("/media/video/clips?sort=ATOZ&maxItems=10", 2).getJSONArray("clips");
		assertEquals("one,two", Media.joined(clips, "title"));
		String one = clips.getJSONObject(0).getString("id"), two = clips.getJSONObject(1).getString("id");
		assertEquals("srt", clips.getJSONObject(0).getJSONObject("captionInfo").getString("captionType"));
		assertFalse(clips.getJSONObject(1).has("captionInfo"));
		// jumpIndex "t" starts the list at the first title from t.
		assertEquals("two", Http.call("GET", API + "/media/video/clips?jumpIndex=t&maxItems=5", null).json()
				.getJSONArray("clips").getJSONObject(0).getString("title"));

		assertEquals("video/x-matroska", Http.call("GET", API + "/media/video/clips/" + two, null).json().getString("mime_type"));
		// Stores 75 for one; an unknown id gets 400, and a clip with no bookmark reports 0.
		assertEquals(200, Http.call("PUT", API + "/media/video/clips/bookmark/" + one + "/75", null).status);
		assertEquals(400, Http.call("PUT", API + "/media/video/clips/bookmark/NOPE/75", null).status);
		JSONArray marks = post("/media/video/clips/bookmark", new JSONObject().put("items", new JSONArray().put(one).put(two)))
				.getJSONArray("bookmarks");
		assertEquals(75, marks.getJSONObject(0).getLong("bookmark"));
		assertEquals(0, marks.getJSONObject(1).getLong("bookmark"));

		JSONObject items = new JSONObject().put("view", "CLIP").put("depth1", selection("INCLUDE", one));
		JSONObject item = post("/media/video/clips/itemList", new JSONObject().put("items", items)).getJSONArray("itemList").getJSONObject(0);
		assertEquals("/contents/video/" + one, item.getString("contentUrl"));
		// EXCLUDE one deletes two.mkv from the shared folder.
		assertEquals("OK", post("/media/video/clips/delete", selection("EXCLUDE", one)).getString("result"));
		assertFalse(new File(dirs[4], "two.mkv").exists());
		Media.list("/media/video/clips?maxItems=10", 1);
	}

	@Test
	public void foldersAreReadAndSetAndTheLibraryFollows() throws Exception
	{
		// Whatever folders are set at this point, the photo save folder exists.
		JSONObject folders = Http.call("GET", API + "/folders/get", null).json().getJSONObject("folders");
		assertTrue(new File(folders.getJSONObject("savefolders").getString("photo")).isDirectory());

		File[] dirs = folders();
		Media.jpeg(dirs[4], "x.jpg", 8, 8, 0);
		assertEquals(200, Media.share(dirs).status);
		// x.jpg from the first sharing is the only picture; its revision is kept for comparison.
		long revision = Media.list("/media/photo/images?maxItems=10", 1).getLong("photoRevision");
		File[] newDirs = folders();
		Media.jpeg(newDirs[2], "y.jpg", 8, 8, 0);
		Media.jpeg(newDirs[4], "z.jpg", 8, 8, 0);
		// Sharing newDirs replaces dirs: x.jpg drops out and y.jpg and z.jpg come in.
		Media.share(newDirs);
		JSONObject now = Media.list("/media/photo/images?sort=ATOZ&maxItems=10", 2);
		assertEquals("y,z", Media.joined(now.getJSONArray("images"), "title"));
		assertNotEquals(revision, now.getLong("photoRevision"));
		assertEquals(newDirs[4].getPath(), Http.call("GET", API + "/folders/get", null).json().getJSONObject("folders")
				.getJSONObject("sharedfolders").getJSONArray("folder").getString(0));

		// new files are taken into the library by the watcher: the document list follows without a photo list
		Media.jpeg(newDirs[4], "w.jpg", 8, 8, 0);
		// Media.list waits for the watcher: w.txt becomes the one document and w.jpg the third
		// picture.
		Media.file(newDirs[4], "w.txt", "w");
		Media.list("/media/doc/files?maxItems=10", 1);
		Media.list("/media/photo/images?maxItems=10", 3);
		// Save folders with an empty video path and no others are refused with 400.
		assertEquals(400, Http.call("POST", API + "/folders/set", "{\"folders\":{\"savefolders\":{\"video\":\"\"}}}").status);

		// a shared folder that is gone is dropped once, with "shared folder changed"
		org.apache.commons.io.FileUtils.deleteDirectory(newDirs[4]);
		// The first photo list after the shared folder is gone answers -704351; the next one lists
		// only y.jpg, since z.jpg and w.jpg went with the folder.
		assertEquals("-704351", Http.call("GET", API + "/media/photo/images?maxItems=10", null).json().getString("result"));
		Media.list("/media/photo/images?maxItems=10", 1);
	}

	@Test
	public void closingListsDeclareTheirUtf8Length() throws Exception
	{
		File[] dirs = folders();
		// Non-ASCII names make each list body's UTF-8 byte count differ from its character count.
		Media.jpeg(dirs[2], "\uc0ac\uc9c4.jpg", 8, 8, 0);
		Media.file(dirs[3], "\ubb38\uc11c.txt", "d");
		Media.file(dirs[0], "\uc601\ud654.mp4", "v");
		Media.share(dirs);
		Media.list("/media/photo/images?maxItems=10", 1);
		Media.list("/media/video/clips?maxItems=10", 1);
		Media.list("/media/doc/files?maxItems=10", 1);
		// Media.closing reads each answer to the end and checks that Content-Length matches the
		// UTF-8 body.
		assertEquals("\uc0ac\uc9c4", Media.joined(Media.closing("GET", API + "/media/photo/images?maxItems=10", null).getJSONArray("images"), "title"));
		assertEquals("\uc601\ud654", Media.joined(Media.closing("GET", API + "/media/video/clips?maxItems=10", null).getJSONArray("clips"), "title"));
		assertEquals("\ubb38\uc11c", Media.joined(Media.closing("GET", API + "/media/doc/files?maxItems=10", null).getJSONArray("files"), "title"));
	}

	@Test
	public void badParametersAreRefused() throws Exception
	{
		// Codes for a sort the document list refuses, a count of 301, and no count at all.
		assertEquals("-604412", Http.call("GET", API + "/media/doc/files?sort=SIZE&maxItems=5", null).json().getString("result"));
		assertEquals("-6043A1", Http.call("GET", API + "/media/photo/images?maxItems=301", null).json().getString("result"));
		assertEquals("-6043A0", Http.call("GET", API + "/media/photo/images", null).json().getString("result"));
		// A jumpIndex of two letters is refused with 400.
		Http.Res r = Http.call("GET", API + "/media/video/clips?maxItems=5&jumpIndex=ab", null);
		assertEquals(400, r.status);
		assertEquals("-6043C3", r.json().getString("result"));
		r = Http.call("POST", API + "/media/photo/images/delete", selection("MAYBE", "x").toString());
		assertEquals("-6043B2", r.json().getString("result"));
		// An IMAGE view sent to the clip item list is refused, and so is a selection without
		// items.
		r = Http.call("POST", API + "/media/video/clips/itemList", "{\"items\":{\"view\":\"IMAGE\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[]}}}");
		assertEquals("-6083A0", r.json().getString("result"));
		r = Http.call("POST", API + "/media/doc/files/itemList", "{\"items\":{\"view\":\"FILE\",\"depth1\":{\"status\":\"INCLUDE\"}}}");
		assertEquals("-6083B1", r.json().getString("result"));
	}
}
