/*
 * Tests the /contents servlet of an in-process program over a small shared library. It covers
 * photo bytes, resizing and rotation, byte ranges, HEAD sizes, thumbnails with ETag, captions and
 * renderer endpoints. start builds the library once per class and finds each item's id through the
 * media list API; the tests only read. Lists are sorted ATOZ, so the file names decide which id
 * each field gets.
 */
package pcloud.contents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.Http;
import pcloud.device.service.Media;

/** The /contents servlet over a library of small files: photos, songs, videos, files and documents. */
public class ContentsTest
{
	static File photo, song, video, doc;
	/**
	 * Ids as the media lists report them; every content URL below is built from one of these.
	 */
	static String photoId, pngId, songId, videoId, docId;

	@BeforeClass
	public static void start() throws Exception
	{
		// The program starts only once per test JVM, so other test classes share its port and data
		// folder.
		Http.startProgram();
		File root = Files.createTempDirectory("contents").toFile();
		// The folders hold video, music, photo and files in that order, so folders[2] holds
		// wide.jpg and zz.png.
		File[] folders = { Media.dir(root, "v"), Media.dir(root, "m"), Media.dir(root, "p"), Media.dir(root, "f") };
		// The image is 40 by 20, twice as wide as high, so the resize checks can see whether the
		// aspect ratio is kept.
		photo = Media.jpeg(folders[2], "wide.jpg", 40, 20, 6);
		song = pcloud.device.service.MusicManagerServiceTest.mp3(folders[1], "Song", "Amy", "Trees", "Rock", 1, Media.jpeg(root, "art.jpg", 16, 16, 0));
		video = Media.file(folders[0], "clip.mp4", "0123456789abcdefghij");
		// The subtitle shares clip.mp4's base name and folder; captionNextToTheVideo fetches it
		// through the video id.
		Media.file(folders[0], "clip.srt", "1\n00:00:01,000 --> 00:00:02,000\nhello\n");
		doc = Media.file(folders[3], "note.txt", "a small document");
		// The name zz.png sorts after wide.jpg, so in ATOZ order the JPEG is at index 0 and the
		// PNG at index 1.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", new File(folders[2], "zz.png"));
		Media.share(folders);
		photoId = first("/media/photo/images?sort=ATOZ&maxItems=10", 2, "images");
		pngId = Media.list("/media/photo/images?sort=ATOZ&maxItems=10", 2).getJSONArray("images").getJSONObject(1).getString("id");
		songId = first("/media/music/songs?sort=ATOZ&maxItems=10", 1, "songs");
		videoId = first("/media/video/clips?sort=ATOZ&maxItems=10", 1, "clips");
		docId = first("/media/doc/files?sort=ATOZ&maxItems=10", 1, "files");
	}

	static String first(String path, int n, String list) throws Exception
	{
		return Media.list(path, n).getJSONArray(list).getJSONObject(0).getString("id");
	}

	static Http.Res get(String method, String path, String... headers) throws Exception
	{
		Map<String, String> h = new HashMap<String, String>();
		// Headers come as name, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			h.put(headers[i], headers[i + 1]);
		// Paths are given relative to /contents, so callers leave that prefix out.
		return Http.call(method, "http://127.0.0.1:" + Http.port + "/contents" + path, null, h);
	}

	static byte[] bytes(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Http.port + "/contents" + path).openConnection();
		// The test fails unless the status is 200, checked before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	static String header(Http.Res r, String name)
	{
		// The header map keeps the server's case, so names are compared ignoring case; the first
		// value is returned, or null when the header is absent.
		for (Map.Entry<String, java.util.List<String>> e : r.headers.entrySet())
			if (name.equalsIgnoreCase(e.getKey()))
				return e.getValue().get(0);
		return null;
	}

	@Test
	public void photoWholeResizedTurnedRangedAndHead() throws Exception
	{
		assertArrayEquals(Files.readAllBytes(photo.toPath()), bytes("/photo/" + photoId));
		// resize=20x20 on the 40 by 20 photo fits it in the box: width 20 halves the scale, giving
		// 20 by 10.
		BufferedImage small = ImageIO.read(new ByteArrayInputStream(bytes("/photo/" + photoId + "?resize=20x20")));
		assertEquals(20, small.getWidth());
		assertEquals(10, small.getHeight());
		// Turning by 90 makes the image 20 by 40, which already fits 100 by 100, so it is not
		// enlarged.
		BufferedImage turned = ImageIO.read(new ByteArrayInputStream(bytes("/photo/" + photoId + "?resize=100x100&rotation=ON&orientation=90")));
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		Http.Res range = get("GET", "/photo/" + photoId, "Range", "bytes=2-5");
		// bytes=2-5 asks for four bytes; the answer is 206 with a Content-Range naming the first
		// byte, the last byte and the whole length.
		assertEquals(206, range.status);
		assertEquals("bytes 2-5/" + photo.length(), header(range, "Content-Range"));
		Http.Res head = get("HEAD", "/photo/" + photoId);
		assertEquals(200, head.status);
		// HEAD sends no body but must report the full file length.
		assertEquals(String.valueOf(photo.length()), header(head, "Content-Length"));
	}

	@Test
	public void musicVideoFileAndDocumentWithRangeAndHead() throws Exception
	{
		assertArrayEquals(Files.readAllBytes(song.toPath()), bytes("/music/" + songId));
		// clip.mp4 holds "0123456789abcdefghij", so bytes 4 to 7 are "4567".
		assertEquals("4567", get("GET", "/video/" + videoId + "?type=DL", "Range", "bytes=4-7").body);
		// The suffix range bytes=-3 means the last three bytes, "hij".
		assertEquals("hij", get("GET", "/video/" + videoId, "Range", "bytes=-3").body);
		// Start 99 lies past the end of the 20-byte file, so the range cannot be met and the
		// answer is 416.
		assertEquals(416, get("GET", "/video/" + videoId, "Range", "bytes=99-").status);
		assertEquals("a small document", get("GET", "/file/" + docId).body);
		Http.Res d = get("GET", "/doc/" + docId);
		assertEquals("a small document", d.body);
		// The doc endpoint sends the size in a file-size header along with the body.
		assertEquals(String.valueOf(doc.length()), header(d, "file-size"));
		assertEquals(404, get("GET", "/doc/NOSUCHID").status);
		assertEquals(String.valueOf(song.length()), header(get("HEAD", "/music/" + songId), "Content-Length"));
		assertEquals("20", header(get("HEAD", "/video/" + videoId), "Content-Length"));
		assertEquals(String.valueOf(doc.length()), header(get("HEAD", "/file/" + docId), "Content-Length"));
		assertEquals(404, get("HEAD", "/music/NOSUCHID").status);
		// The AllShare file path is the URL-safe Base64 of a file path, and a path that does not
		// exist gives 404.
		assertEquals(404, get("HEAD", "/AllShare/file/" + Base64.encodeBase64URLSafeString("/no/such.txt".getBytes(StandardCharsets.UTF_8))).status);
		// An unknown type is refused with 400, while HLS with a resolution must answer 503.
		assertEquals(400, get("GET", "/video/" + videoId + "?type=XX").status);
		assertEquals(503, get("GET", "/video/" + videoId + "?type=HLS&resolution=640x480").status);
	}

	@Test
	public void fileLinksOfFileInfoAndOfFolderListingsOpenTheirFile() throws Exception
	{
		// fileInfo on "doc:<id>" returns a url that begins with "contents". substring drops those
		// eight characters so the rest follows get's /contents prefix.
		String url = Http.call("POST", "/api/pCloud/device/media/fileInfo", new JSONObject().put("file", "doc:" + docId).put("device", "LOCAL").toString())
				.json().getString("url");
		assertEquals("a small document", get("GET", url.substring("contents".length())).body);
		// list.meta takes the folder as standard Base64 of its path and returns for note.txt a uri
		// of the same "contents..." form.
		String uri = Http.call("POST", "/api/pCloud/device/files/list.meta", new JSONObject().put("status", "INCLUDE").put("items", new org.json.JSONArray().put("note.txt"))
				.put("path", Base64.encodeBase64String(doc.getParent().getBytes(StandardCharsets.UTF_8))).toString()).json().getJSONArray("items").getJSONObject(0).getString("uri");
		assertEquals("a small document", get("GET", uri.substring("contents".length())).body);
		assertEquals(String.valueOf(doc.length()), header(get("HEAD", uri.substring("contents".length())), "Content-Length"));
	}

	@Test
	public void thumbnailsWithResizeEtagAndLargeThumbnail() throws Exception
	{
		Http.Res t = get("GET", "/thumbnail/" + photoId + "?resize=10x10");
		assertEquals(200, t.status);
		String etag = header(t, "ETag");
		// Sending the ETag back as If-None-Match must give 304, even though this request has no
		// resize parameter.
		assertEquals(304, get("GET", "/thumbnail/" + photoId, "If-None-Match", etag).status);
		byte[] png = bytes("/thumbnail/" + pngId + "?resize=10x10");
		// ffd8 is the JPEG start-of-image marker, so the thumbnail of the PNG must come back as
		// JPEG.
		assertEquals("ffd8", String.format("%02x%02x", png[0], png[1]));
		assertEquals(200, get("GET", "/thumbnail/" + songId).status);
		assertEquals(404, get("GET", "/thumbnail/NOSUCHID").status);
		// Resizing a song id gives an image 8 wide here, where the mp3 was built with a 16 by 16
		// art file; the same parameter on the video id gives 404.
		BufferedImage art = ImageIO.read(new ByteArrayInputStream(bytes("/music/" + songId + "?resize=8x8")));
		assertEquals(8, art.getWidth());
		assertEquals(404, get("GET", "/video/" + videoId + "?resize=8x8").status);
	}

	@Test
	public void captionNextToTheVideo() throws Exception
	{
		Http.Res c = get("GET", "/video/caption/" + videoId + ".srt");
		assertEquals(200, c.status);
		assertTrue(c.body.contains("hello"));
		// A caption type with no file beside the video gives 204 rather than 404.
		assertEquals(204, get("GET", "/video/caption/" + videoId + ".smi").status);
	}

	@Test
	public void localItemAndLocalFileForRenderers() throws Exception
	{
		Http.Res local = get("GET", "/AllShare/local/" + photoId);
		assertEquals(200, local.status);
		// The renderer endpoint adds a DLNA contentFeatures header whose profile must name JPEG
		// for the photo.
		assertTrue(header(local, "contentFeatures.dlna.org").contains("DLNA.ORG_PN=JPEG"));
		assertEquals(String.valueOf(photo.length()), header(get("HEAD", "/AllShare/local/" + photoId), "Content-Length"));
		// The file endpoint takes the URL-safe Base64 of the absolute path instead of a media id.
		String b64 = Base64.encodeBase64URLSafeString(doc.getPath().getBytes(StandardCharsets.UTF_8));
		// Bytes 2 to 6 of "a small document" are "small".
		assertEquals("small", get("GET", "/AllShare/file/" + b64, "Range", "bytes=2-6").body);
		assertEquals(String.valueOf(doc.length()), header(get("HEAD", "/AllShare/file/" + b64), "Content-Length"));
	}
}
