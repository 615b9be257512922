/*
 * Builds six tagged MP3 files across two shared folders once, then drives the music HTTP API to
 * check song, album, artist and genre listings for ordering, index letters, jumps, search,
 * id-relative paging, selection-based listing and deletion, and error results. Class setup starts
 * the program and writes the files. Before each test the five folders are shared again and
 * Media.list is asked for the six-song listing, so every test starts from the same library. get
 * and first wrap GET calls under the music API prefix. The deletion test shares its own folders,
 * and the next test's setup puts the usual set back.
 */
package pcloud.device.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pcloud.device.service.Media.API;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.Http;

/** Songs, albums, artists and genres of tagged MP3 files, in Korean-then-Latin order. */
public class MusicManagerServiceTest
{
	/**
	 * The five folders made in start, in the order v, m, p, f, s. Songs go only into index 1 and
	 * index 4, and shared shares all five again before every test.
	 */
	static File[] share;

	/** A second of silent MP3 frames tagged with title, artist, album, genre and track, with art when given. */
	public static File mp3(File dir, String title, String artist, String album, String genre, int track, File art) throws Exception
	{
		// The file is named after the title, so two calls with the same title in one folder would
		// overwrite each other. The deletion test relies on names such as 1999.mp3 matching the
		// titles.
		File f = new File(dir, title + ".mp3");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// Writes 40 frames of 417 bytes each, zero-filled after the same four header bytes, so
			// the tag library can read the file as MP3 audio. The songs test later expects a
			// playing time above 500.
			for (int i = 0; i < 40; i++)
			{
				byte[] frame = new byte[417];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xFB;
				frame[2] = (byte) 0x90;
				frame[3] = (byte) 0x64;
				out.write(frame);
			}
		}
		// The file is read back only after try-with-resources has closed the stream. A tag is
		// created if the file has none, then filled, and commit writes it into the file.
		AudioFile audio = AudioFileIO.read(f);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		tag.setField(FieldKey.GENRE, genre);
		tag.setField(FieldKey.TRACK, String.valueOf(track));
		// Every song gets the same year, which the songs test reads back as the integer year
		// field.
		tag.setField(FieldKey.YEAR, "2017");
		// Only a song given art carries embedded artwork. The songs test expects a thumbnail path
		// for it and an empty albumArt string for a song without art.
		if (art != null)
			tag.setField(ArtworkFactory.createArtworkFromFile(art));
		audio.commit();
		return f;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// The program must be running before any request, and it is started once for the whole
		// class.
		Http.startProgram();
		File root = Files.createTempDirectory("music").toFile();
		// Index 4 is a fifth folder beyond the four the other tests build, so the songs sit in two
		// separate shared folders that every listing must merge.
		share = new File[] { Media.dir(root, "v"), Media.dir(root, "m"), Media.dir(root, "p"), Media.dir(root, "f"), Media.dir(root, "s") };
		// A 16 by 16 JPEG made by Media.jpeg supplies the only embedded album art.
		File art = Media.jpeg(root, "art.jpg", 16, 16, 0);
		// The songs form three albums of two songs each, and each album has one artist and one
		// genre. The escaped-title song written first is track 2, and its track 1 partner, which
		// carries the art, is written after it.
		mp3(share[1], "\ub098\ube44", "\uc544\uc774\uc720", "\uaf43", "Ballad", 2, null);
		mp3(share[1], "\uac00\uc744", "\uc544\uc774\uc720", "\uaf43", "Ballad", 1, art);
		mp3(share[1], "Apple", "Zed", "Fruit", "Pop", 1, null);
		// Lowercase banana and the numeric title 1999 are here to exercise case-insensitive
		// ordering and the '#' index bucket.
		mp3(share[4], "banana", "Zed", "Fruit", "Pop", 2, null);
		mp3(share[4], "Cherry", "Amy", "Trees", "Rock", 1, null);
		mp3(share[4], "1999", "Amy", "Trees", "Rock", 2, null);
	}

	@Before
	public void shared() throws Exception
	{
		// Shares the five class folders again before each test, because the deletion test shares a
		// different set.
		Media.share(share);
		// Media.list is given the count 6, which ties each test's start to the full six-song
		// library.
		Media.list("/media/music/songs?maxItems=10", 6);
	}

	static JSONObject get(String path) throws Exception
	{
		// Prefixes the music API path and parses the body as JSON. The status is not checked, so
		// error responses come back as their JSON result.
		return Http.call("GET", API + "/media/music" + path, null).json();
	}

	static String first(String path, String list, String key) throws Exception
	{
		// Reads one string field from the first element of the named array. It throws a JSON
		// exception when the array is empty.
		return get(path).getJSONArray(list).getJSONObject(0).getString(key);
	}

	@Test
	public void songsAreOrderedJumpedSearchedAndPaged() throws Exception
	{
		// ATOZ puts the numeric title first, then the escaped titles, then Latin titles ignoring
		// case, so banana falls between Apple and Cherry.
		JSONArray songs = get("/songs?sort=ATOZ&maxItems=10").getJSONArray("songs");
		assertEquals("1999,\uac00\uc744,\ub098\ube44,Apple,banana,Cherry", Media.joined(songs, "songTitle"));
		// Index letters follow the same order: '#' for the digit title, one letter for each
		// escaped title, and upper-case Latin initials, including B for banana.
		assertEquals("#,\u3131,\u3134,A,B,C", Media.joined(songs, "indexLetter"));
		// Position 1 is the track-1 song that carries the artwork, so its fields check the tags
		// written by mp3.
		JSONObject fall = songs.getJSONObject(1);
		assertEquals("\uaf43", fall.getString("albumTitle"));
		assertEquals("\uc544\uc774\uc720", fall.getString("artist"));
		assertEquals("Ballad", fall.getString("genre"));
		assertEquals(1, fall.getInt("trackNo"));
		assertEquals(2017, fall.getInt("year"));
		assertTrue(fall.getLong("playingTime") > 500);
		assertEquals("audio/mpeg", fall.getString("mimeType"));
		// Album art is a thumbnail path built from the song's own id. Position 2 has no art, and
		// it gets an empty string rather than a missing key.
		assertEquals("contents/thumbnail/" + fall.getString("id"), fall.getString("albumArt"));
		assertEquals("", songs.getJSONObject(2).getString("albumArt"));

		// jumpIndex starts the page at the first song under that index letter. The percent-encoded
		// letter lands on the second escaped title, lowercase b lands on banana, and the digit 7
		// falls into the '#' bucket with 1999.
		assertEquals("\ub098\ube44", first("/songs?maxItems=2&jumpIndex=%E3%84%B4", "songs", "songTitle"));
		assertEquals("banana", first("/songs?maxItems=2&jumpIndex=b", "songs", "songTitle"));
		assertEquals("1999", first("/songs?maxItems=2&jumpIndex=7", "songs", "songTitle"));
		// search matches within titles ignoring case, so PP finds Apple. searchAll also matches
		// the artist, so zed returns both of that artist's songs.
		assertEquals("Apple", first("/songs?maxItems=2&sort=ATOZ&search=PP", "songs", "songTitle"));
		assertEquals("Apple,banana", Media.joined(get("/songs?maxItems=9&sort=ATOZ&searchAll=zed").getJSONArray("songs"), "songTitle"));

		// Apple is at ATOZ position 3. With its id, maxItems 2 returns the two songs after it and
		// reaches the last page, while -2 returns the two before it, positions 1 and 2, and so is
		// not the first page.
		String apple = songs.getJSONObject(3).getString("id");
		JSONObject next = get("/songs?sort=ATOZ&maxItems=2&id=" + apple);
		assertEquals("banana,Cherry", Media.joined(next.getJSONArray("songs"), "songTitle"));
		assertTrue(next.getBoolean("isLastpage"));
		JSONObject back = get("/songs?sort=ATOZ&maxItems=-2&id=" + apple);
		assertEquals("\uac00\uc744,\ub098\ube44", Media.joined(back.getJSONArray("songs"), "songTitle"));
		assertFalse(back.getBoolean("isFirstpage"));

		// A single song is answered with the key album rather than albumTitle. An unknown id
		// yields an empty JSON object, which is compared with whitespace stripped.
		JSONObject one = get("/songs/" + apple);
		assertEquals("Fruit", one.getString("album"));
		assertEquals("Zed", one.getString("artist"));
		assertEquals("{}", Http.call("GET", API + "/media/music/songs/NOPE", null).body.replaceAll("\\s", ""));
	}

	@Test
	public void pagesFromAnIdNotInTheListAndBackFromAJumpPastTheEnd() throws Exception
	{
		// An id that is absent from the list falls back to the start, so GONE returns positions 0
		// and 1.
		JSONObject page = get("/songs?sort=ATOZ&maxItems=2&id=GONE");
		assertEquals("1999,\uac00\uc744", Media.joined(page.getJSONArray("songs"), "songTitle"));
		// Jumping to z, which is past every initial, with a negative count pages back from the
		// end. It returns the last two songs and isLastpage is true.
		page = get("/songs?maxItems=-2&jumpIndex=z");
		assertEquals("banana,Cherry", Media.joined(page.getJSONArray("songs"), "songTitle"));
		assertTrue(page.getBoolean("isLastpage"));
	}

	@Test
	public void aClosingListDeclaresItsUtf8Length() throws Exception
	{
		// Reading the full list through Media.closing and finding the escaped title intact at
		// position 1 shows that the declared length counted UTF-8 bytes. A length counted in
		// characters would cut the body short.
		JSONArray songs = Media.closing("GET", API + "/media/music/songs?sort=ATOZ&maxItems=10", null).getJSONArray("songs");
		assertEquals("\uac00\uc744", songs.getJSONObject(1).getString("songTitle"));
	}

	@Test
	public void albumsArtistsAndGenresWithTheirSongs() throws Exception
	{
		// Albums come in the default order with the escaped title first. totalSongCount counts all
		// six songs, not the three albums.
		JSONObject albums = get("/albums?maxItems=10");
		assertEquals("\uaf43,Fruit,Trees", Media.joined(albums.getJSONArray("albums"), "title"));
		assertEquals(6, albums.getInt("totalSongCount"));
		JSONObject flower = albums.getJSONArray("albums").getJSONObject(0);
		assertEquals(2, flower.getInt("numOfSongs"));
		// This album holds the one song with art, and its thumbnailUri is a thumbnail path.
		assertEquals("\u3132", flower.getString("indexLetter"));
		assertTrue(flower.getString("thumbnailUri").startsWith("contents/thumbnail/"));
		assertEquals("Trees", first("/albums?maxItems=5&jumpIndex=t", "albums", "title"));
		// An album's songs list both of its tracks. An unknown album id gives totalCount 0 rather
		// than an error code.
		assertEquals("\uac00\uc744,\ub098\ube44", Media.joined(get("/albums/" + flower.getString("id") + "/songs?maxItems=10")
				.getJSONArray("songs"), "songTitle"));
		assertEquals(0, get("/albums/NOPE/songs?maxItems=10").getInt("totalCount"));

		// ZTOA reverses the order, so Latin names come before the escaped name. Zed has a single
		// album, so numOfAlbums is 1.
		JSONArray artists = get("/artists?maxItems=10&sort=ZTOA").getJSONArray("artists");
		assertEquals("Zed,Amy,\uc544\uc774\uc720", Media.joined(artists, "name"));
		assertEquals(1, artists.getJSONObject(0).getInt("numOfAlbums"));
		// Amy, at position 1, lists its songs in ZTOA order: Cherry before 1999.
		assertEquals("Cherry,1999", Media.joined(get("/artists/" + artists.getJSONObject(1).getString("id")
				+ "/songs?maxItems=10&sort=ZTOA").getJSONArray("songs"), "songTitle"));

		JSONArray genres = get("/genres?maxItems=10").getJSONArray("genres");
		assertEquals("Ballad,Pop,Rock", Media.joined(genres, "name"));
		// Pop, at position 1, has two songs in one album.
		assertEquals(2, genres.getJSONObject(1).getInt("numOfSongs"));
		assertEquals(1, genres.getJSONObject(1).getInt("numOfAlbums"));
		assertEquals("Apple,banana", Media.joined(get("/genres/" + genres.getJSONObject(1).getString("id") + "/songs?maxItems=10")
				.getJSONArray("songs"), "songTitle"));
	}

	@Test
	public void selectionsListAndDeleteSongs() throws Exception
	{
		// The test shares its own four folders, holding copies of folder index 4's three songs, so
		// deletions never touch the class's files.
		File root = Files.createTempDirectory("music").toFile();
		File[] mine = { Media.dir(root, "v"), Media.dir(root, "m"), Media.dir(root, "p"), Media.dir(root, "f") };
		for (File song : share[4].listFiles())
			Files.copy(song.toPath(), new File(mine[1], song.getName()).toPath());
		Media.share(mine);
		// Only the three copied songs are in this share.
		Media.list("/media/music/songs?maxItems=10", 3);
		String trees = first("/albums?maxItems=10&search=Tree", "albums", "id");
		String cherry = first("/songs?maxItems=10&search=Cherry", "songs", "id");

		// A selection is made of a view plus depth1, which carries a status and ids. Lower-case
		// view and status are accepted here, just as upper-case ones are below. Excluding artist
		// Amy leaves only banana.
		JSONObject artist = new JSONObject().put("view", "artist").put("depth1", new JSONObject().put("status", "exclude")
				.put("items", new JSONArray().put(first("/artists?maxItems=10&search=Amy", "artists", "id"))));
		JSONObject list = new JSONObject(Http.call("POST", API + "/media/music/songs/itemList",
				new JSONObject().put("items", artist).toString()).body);
		assertEquals("banana", Media.joined(list.getJSONArray("itemList"), "title"));

		// Includes album Trees at depth1 but excludes Cherry inside it at depth2, so only 1999 is
		// deleted. Its file disappears, while Cherry.mp3 stays and remains the album's only song.
		JSONObject delete = new JSONObject().put("view", "ALBUM")
				.put("depth1", new JSONObject().put("status", "INCLUDE").put("items", new JSONArray().put(trees)))
				.put("depth2", new JSONArray().put(new JSONObject().put("id", trees).put("status", "EXCLUDE")
						.put("items", new JSONArray().put(cherry))));
		assertEquals("OK", Http.call("POST", API + "/media/music/songs/delete", delete.toString()).json().getString("result"));
		assertFalse(new File(mine[1], "1999.mp3").exists());
		assertTrue(new File(mine[1], "Cherry.mp3").exists());
		assertEquals("Cherry", first("/albums/" + trees + "/songs?maxItems=10", "songs", "songTitle"));
		// After the delete the listing has two songs. Repeating the same delete, whose only match
		// is gone, is refused with 406.
		Media.list("/media/music/songs?maxItems=10", 2);
		assertEquals(406, Http.call("POST", API + "/media/music/songs/delete", delete.toString()).status);
	}

	@Test
	public void badParametersAreRefused() throws Exception
	{
		// An album's songs without maxItems get one result code. A maxItems of 301 on genre songs
		// gets another, though 10 is accepted elsewhere.
		assertEquals("-604350", get("/albums/x/songs").getString("result"));
		assertEquals("-604391", get("/genres/x/songs?maxItems=301").getString("result"));
		// A delete with view FOLDER and an empty INCLUDE list gets its own code. The same body,
		// changed to view SONG with status ALL, gets yet another code from itemList.
		JSONObject bad = new JSONObject().put("view", "FOLDER").put("depth1", new JSONObject().put("status", "INCLUDE").put("items", new JSONArray()));
		assertEquals("-604332", Http.call("POST", API + "/media/music/songs/delete", bad.toString()).json().getString("result"));
		bad.put("view", "SONG").getJSONObject("depth1").put("status", "ALL");
		assertEquals("-608380", new JSONObject(Http.call("POST", API + "/media/music/songs/itemList",
				new JSONObject().put("items", bad).toString()).body).getString("result"));
	}
}
