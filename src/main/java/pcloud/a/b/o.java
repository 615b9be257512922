/*
 * Describes one media file of the library, or one item handed over from another device, and turns
 * it into DLNA/UPnP metadata. For a local file, k() sets path, id, mime type and kind from the
 * name, then reads image size and EXIF, video container tags or audio tags depending on the kind.
 * Items of other devices are filled field by field through the one-letter setters instead. There
 * uri, thumb and protocol, when set, win over the locally derived URL, thumbnail and protocolInfo.
 * The getters feed the library lists, while metadata(), didl() and didlItem() build the DIDL-Lite
 * a renderer receives.
 */
package pcloud.a.b;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.avi.AviDirectory;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mov.media.QuickTimeVideoDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

/**
 * A media file of the library (photo, video, song or document) with what its name, tags and EXIF tell.
 */
public class o extends p
{
	private static final Logger log = LoggerFactory.getLogger(o.class);
	/**
	 * Extension (lower case, no dot) to mime type, filled once by the static block and only read
	 * afterwards.
	 */
	private static final HashMap<String, String> MIMES = new HashMap<String, String>();
	/** The name of a missing artist, album or genre. */
	public static String unknown = "<unknown>";

	/**
	 * Silences jaudiotagger's java.util.logging output before any tag is read, then builds the
	 * extension table.
	 */
	static
	{
		java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		String[] m = { "jpg image/jpeg", "jpeg image/jpeg", "png image/png", "gif image/gif", "bmp image/bmp",
				"mp4 video/mp4", "m4v video/mp4", "3gp video/3gpp", "mov video/quicktime", "avi video/x-msvideo",
				"mkv video/x-matroska", "wmv video/x-ms-wmv", "mpg video/mpeg", "mpeg video/mpeg", "ts video/mp2t",
				"mp3 audio/mpeg", "m4a audio/mp4", "flac audio/flac", "ogg audio/ogg", "wav audio/x-wav", "wma audio/x-ms-wma",
				"pdf application/pdf", "txt text/plain", "rtf application/rtf", "hwp application/x-hwp",
				"doc application/msword", "docx application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls application/vnd.ms-excel", "xlsx application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt application/vnd.ms-powerpoint", "pptx application/vnd.openxmlformats-officedocument.presentationml.presentation" };
		// Each entry is split at its first space, so "mp3 audio/mpeg" gives the key "mp3" and the
		// value "audio/mpeg".
		for (String s : m)
			MIMES.put(s.substring(0, s.indexOf(' ')), s.substring(s.indexOf(' ') + 1));
	}

	/**
	 * All text fields start as "" rather than null, so the getters and the isEmpty() checks below
	 * never meet null unless a setter is handed one.
	 */
	protected String path = "", fileName = "", mime = "", created = "", modified = "";
	protected String artist = "", album = "", genre = "", composer = "", captionType = "";
	/**
	 * size is in bytes; recorded, duration and time are in milliseconds; bookmark is in seconds,
	 * as b(long) takes it.
	 */
	protected long size, recorded, duration, bookmark;
	/**
	 * orientation holds degrees of rotation (0, 90, 180 or 270), not the raw EXIF value.
	 */
	protected int width, height, orientation, year, track;
	protected boolean artwork;
	/** set for items of other devices: their URL, thumbnail URL, protocolInfo, caption URL and folder */
	protected String uri = "", thumb = "", protocol = "", caption = "", folder = "";

	/** The id of a library entry: the upper-case SHA-1 of what names it. */
	public static String id(String name)
	{
		// Always 40 upper-case hex characters, so the same name always gives the same id.
		return DigestUtils.sha1Hex(name).toUpperCase();
	}

	/** Fills the item from the local file: kind (null when it is no media file), sizes, dates, title and tags. */
	public void k(String localPath)
	{
		File file = new File(localPath).getAbsoluteFile();
		path = file.getPath();
		fileName = file.getName();
		// The id hashes the absolute path, so the same file reached through a relative path still
		// gets one id.
		id = id(path);
		mime = mimeOf(fileName);
		// An unknown extension leaves kind null; any known type that is not image, video or audio,
		// such as pdf or docx, counts as a document (h).
		kind = mime.isEmpty() ? null : mime.startsWith("image/") ? EntryKind.b : mime.startsWith("video/") ? EntryKind.c
				: mime.startsWith("audio/") ? EntryKind.d : EntryKind.h;
		size = file.length();
		// time feeds D() when there is no EXIF date and the "Date" sort in p.select.
		time = file.lastModified();
		modified = day(time);
		// The base name is the title unless song() finds a non-empty TITLE tag.
		title = FilenameUtils.getBaseName(fileName);
		try
		{
			// Any failure from here on, even in reading the creation time, skips the metadata
			// readers; the fields keep what was already set and the error is only logged at debug
			// level.
			created = day(Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis());
			if (kind == EntryKind.b)
				photo(file);
			else if (kind == EntryKind.c)
				video(file);
			else if (kind == EntryKind.d)
				song(file);
		}
		catch (Exception e)
		{
			log.debug(path + ": " + e);
		}
		// Looks for a caption file with the same base name beside the video; the isEmpty() check
		// keeps the first match in the order smi, srt, sub.
		if (kind == EntryKind.c)
			for (String ext : new String[] { "smi", "srt", "sub" })
				if (new File(file.getParent(), title + "." + ext).isFile() && captionType.isEmpty())
					captionType = ext;
	}

	private static String day(long millis)
	{
		// Date only, in the default time zone. A new formatter per call keeps threads from sharing
		// one SimpleDateFormat, which holds mutable state.
		return new SimpleDateFormat("yyyy-MM-dd").format(millis);
	}

	private void photo(File file) throws Exception
	{
		// Width and height come from the first ImageIO reader for the file; with no reader they
		// stay 0 and L() gives "".
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext())
			{
				ImageReader reader = readers.next();
				reader.setInput(in);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				reader.dispose();
			}
		}
		Metadata md = ImageMetadataReader.readMetadata(file);
		ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
		if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
		{
			int tag = ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			// EXIF values 3 and 4 map to 180, 5 and 6 to 90, 7 and 8 to 270, and anything else to
			// 0, so mirrored and plain forms share one rotation.
			orientation = tag == 3 || tag == 4 ? 180 : tag == 5 || tag == 6 ? 90 : tag == 7 || tag == 8 ? 270 : 0;
		}
		ExifSubIFDDirectory exif = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		if (exif != null && exif.getDateOriginal() != null)
			recorded = exif.getDateOriginal().getTime();
	}

	private void video(File file) throws Exception
	{
		for (Directory d : ImageMetadataReader.readMetadata(file).getDirectories())
		{
			// Picks the width and height tag ids of the directory's type; other directories give
			// null and are only checked for a duration.
			int[] wh = d instanceof Mp4VideoDirectory ? new int[] { 204, 205 } : d instanceof QuickTimeVideoDirectory
					? new int[] { 4, 5 } : d instanceof AviDirectory ? new int[] { 6, 7 } : null;
			if (wh != null && d.containsTag(wh[0]))
			{
				width = d.getInt(wh[0]);
				height = d.getInt(wh[1]);
			}
			else if (d instanceof Mp4Directory || d instanceof QuickTimeDirectory)
			{
				// The MP4 duration tag id is also read from QuickTime directories; for example
				// 12.5 seconds gives 12500 ms, truncated.
				Rational seconds = d.getRational(Mp4Directory.TAG_DURATION_SECONDS);
				if (seconds != null)
					duration = (long) (seconds.doubleValue() * 1000);
			}
		}
	}

	private void song(File file) throws Exception
	{
		AudioFile audio = AudioFileIO.read(file);
		// Precise seconds rounded to milliseconds, so 215.4567 s gives 215457.
		duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
		Tag tag = audio.getTag();
		if (tag != null)
		{
			// An empty TITLE tag keeps the file's base name as the title.
			title = tag.getFirst(FieldKey.TITLE).isEmpty() ? title : tag.getFirst(FieldKey.TITLE);
			artist = tag.getFirst(FieldKey.ARTIST);
			album = tag.getFirst(FieldKey.ALBUM);
			genre = tag.getFirst(FieldKey.GENRE);
			composer = tag.getFirst(FieldKey.COMPOSER);
			year = number(tag.getFirst(FieldKey.YEAR));
			track = number(tag.getFirst(FieldKey.TRACK));
			artwork = tag.getFirstArtwork() != null;
		}
	}

	private static int number(String s)
	{
		// Keeps the first run of digits after any leading non-digits: "3/12" gives 3, "Track 07"
		// gives 7, "2019-05-01" gives 2019, "none" gives 0. At most nine digits are parsed, so
		// parseInt cannot overflow.
		String digits = s.replaceFirst("^\\D*(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits.substring(0, Math.min(9, digits.length())));
	}

	/** The album art of a song, or null. */
	public byte[] albumArt() throws Exception
	{
		// Reads the file again on every call; nothing is cached from k().
		Tag tag = AudioFileIO.read(new File(path)).getTag();
		return tag == null || tag.getFirstArtwork() == null ? null : tag.getFirstArtwork().getBinaryData();
	}

	public String a()
	{
		return mime;
	}

	/** The mime type of a file name by its extension, "" when unknown. */
	public static String mimeOf(String fileName)
	{
		return MIMES.getOrDefault(FilenameUtils.getExtension(fileName).toLowerCase(), "");
	}

	/** The DLNA contentFeatures.dlna.org value for a mime type. */
	public static String b(String mime)
	{
		String m = mime == null ? "" : mime.toLowerCase();
		// Only these four mime types get a DLNA.ORG_PN profile; null or any other type gets none.
		String pn = m.equals("image/jpeg") ? "DLNA.ORG_PN=JPEG_LRG;" : m.equals("image/png") ? "DLNA.ORG_PN=PNG_LRG;"
				: m.equals("audio/mpeg") ? "DLNA.ORG_PN=MP3;" : m.equals("audio/mp4") ? "DLNA.ORG_PN=AAC_ISO;" : "";
		// Images and everything else get different OP and FLAGS values; for "audio/mpeg" the
		// result starts "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;".
		String flags = m.startsWith("image/") ? "00D00000000000000000000000000000" : "01700000000000000000000000000000";
		return pn + "DLNA.ORG_OP=" + (m.startsWith("image/") ? "00" : "01") + ";DLNA.ORG_CI=0;DLNA.ORG_FLAGS=" + flags;
	}

	public String u()
	{
		return mime;
	}

	/** The folder of the file. */
	public String w()
	{
		// For an item of another device path is "", and File("").getParent() gives null.
		return new File(path).getParent();
	}

	/** The file name without its extension. */
	public String s()
	{
		return FilenameUtils.getBaseName(fileName);
	}

	/** Content URL, relative to this server. */
	public String G()
	{
		String[] dirs = { "file", "photo", "video", "music", "", "", "", "doc" };
		// Indexed by the kind's ordinal: photo gives "contents/photo/<id>", song
		// "contents/music/<id>", document "contents/doc/<id>", and a null kind
		// "contents/file/<id>".
		return "contents/" + dirs[kind == null ? 0 : kind.ordinal()] + "/" + id;
	}

	/** Thumbnail URL, "" when the file has none. */
	public String f()
	{
		// A thumbnail URL handed over by another device wins; otherwise only photos and songs with
		// embedded art get the local thumbnail route.
		return !thumb.isEmpty() ? thumb : H() ? "contents/thumbnail/" + id : "";
	}

	public boolean H()
	{
		return kind == EntryKind.b || artwork;
	}

	public String g()
	{
		return created;
	}

	/** When the photo was taken, or the file changed. */
	public long D()
	{
		// Falls back to the modification time when EXIF gave no original date.
		return recorded > 0 ? recorded : time;
	}

	public String q()
	{
		return title;
	}

	public long v()
	{
		return size;
	}

	public String t()
	{
		return fileName;
	}

	public String x()
	{
		return modified;
	}

	public long j()
	{
		return time;
	}

	public int M()
	{
		return orientation;
	}

	public int l()
	{
		return width;
	}

	public int m()
	{
		return height;
	}

	public String r()
	{
		return path;
	}

	public String L()
	{
		// For example 1920 by 1080 gives "1920x1080"; unknown sizes give "".
		return width > 0 ? width + "x" + height : "";
	}

	public EntryKind O()
	{
		return kind;
	}

	public String J()
	{
		return letter(title);
	}

	public long F()
	{
		return duration;
	}

	public long k()
	{
		return bookmark;
	}

	public void b(long seconds)
	{
		bookmark = seconds;
	}

	public String n()
	{
		return captionType;
	}

	public String o()
	{
		// With id ABC and an srt caption this gives "contents/video/caption/ABC.srt".
		return captionType.isEmpty() ? "" : "contents/video/caption/" + id + "." + captionType;
	}

	public String p()
	{
		// Only a "sub" caption comes with an .idx companion file, served under the same id.
		return "sub".equalsIgnoreCase(captionType) ? "contents/video/caption/" + id + ".idx" : "";
	}

	public String y()
	{
		// Empty tags read as "<unknown>", so songs without an artist, album or genre group
		// together under that name.
		return artist.isEmpty() ? unknown : artist;
	}

	public String K()
	{
		return composer;
	}

	public String A()
	{
		return album.isEmpty() ? unknown : album;
	}

	public String B()
	{
		return genre.isEmpty() ? unknown : genre;
	}

	public int E()
	{
		return year;
	}

	public int C()
	{
		return track;
	}

	/** The id of the song's album. */
	public String z()
	{
		// The album name is lower-cased first, so "Abbey Road" and "ABBEY ROAD" give one album id;
		// songs with no album share the id of "album:<unknown>".
		return id("album:" + A().toLowerCase());
	}

	@Override
	protected String text()
	{
		// The fields joined by spaces, so a searchAll term in p.select can match any of them.
		return title + " " + y() + " " + A() + " " + B() + " " + composer + " " + fileName;
	}

	// ---- an item of another device, from what the client hands over (renderer playlists)

	/** The URL of an item of another device, "" for a file of this PC. */
	public String uri()
	{
		return uri;
	}

	/** Gives the item the id its device knows it by. */
	public void setId(String id)
	{
		this.id = id;
	}

	public void w(String uri)
	{
		this.uri = uri;
		// The id also becomes the hash of the URI, so call setId after this to keep the id the
		// other device uses.
		id = id(uri);
	}

	public void x(String thumbnailUri)
	{
		thumb = thumbnailUri;
	}

	public void a(String mimeType)
	{
		mime = mimeType;
	}

	public void setKind(EntryKind kind)
	{
		this.kind = kind;
	}

	public void j(String title)
	{
		this.title = title;
	}

	/** A duration in milliseconds, or "H:MM:SS[.fff]". */
	public void v(String duration)
	{
		// Text with a colon is parsed by a.h.a_2.millis and clamped at 0; otherwise the digits are
		// read as milliseconds, so "125000" gives 125000.
		this.duration = duration.contains(":") ? Math.max(0, a.h.a_2.millis(duration)) : number(duration);
	}

	public void n(String size)
	{
		// At most 18 digits always fits a long; anything else, such as "-5" or "", gives 0.
		this.size = size.matches("\\d{1,18}") ? Long.parseLong(size) : 0;
	}

	public void r(String genre)
	{
		this.genre = genre;
	}

	public void q(String album)
	{
		this.album = album;
	}

	public void p(String artist)
	{
		this.artist = artist;
	}

	public void g(String modifiedDate)
	{
		modified = modifiedDate;
	}

	public void setRecorded(long recordedDate)
	{
		recorded = recordedDate;
	}

	public void u(String year)
	{
		this.year = number(year);
	}

	public void s(String track)
	{
		this.track = number(track);
	}

	public void A(String composer)
	{
		this.composer = composer;
	}

	public void o(String folderName)
	{
		folder = folderName;
	}

	public void c(String protocolInfo)
	{
		protocol = protocolInfo;
	}

	public void i(String captionURL)
	{
		caption = captionURL;
	}

	public void h(String captionType)
	{
		this.captionType = captionType;
	}

	/** The DIDL-Lite metadata of the item served at contentUri. */
	public String metadata(String contentUri, ItemSource source)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The item goes under a fresh DIDL-Lite root, so the result holds exactly one item.
			doc.appendChild(didl(doc)).appendChild(didlItem(doc, contentUri, source));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Without the XML declaration the text can be placed straight into a SOAP argument.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (Exception ex)
		{
			// Any failure in building or writing the XML gives "" instead of throwing.
			log.error(ex.getMessage(), ex);
			return "";
		}
	}

	/** An empty DIDL-Lite root. */
	public static Element didl(Document doc)
	{
		// Declares the dc and upnp prefixes once on the root; Playlist.slideShow appends one
		// didlItem per photo to it.
		Element root = doc.createElementNS("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
		return root;
	}

	/** The DIDL-Lite item element of the item served at contentUri. */
	public Element didlItem(Document doc, String contentUri, ItemSource source)
	{
		String ns = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", dc = "http://purl.org/dc/elements/1.1/",
				upnp = "urn:schemas-upnp-org:metadata-1-0/upnp/";
		Element item = doc.createElementNS(ns, "item");
		item.setAttribute("id", id);
		item.setAttribute("parentID", "0");
		item.setAttribute("restricted", "1");
		item.appendChild(doc.createElementNS(dc, "dc:title")).setTextContent(title);
		// The UPnP class follows the kind; videos and documents get no artist, album or genre
		// elements.
		item.appendChild(doc.createElementNS(upnp, "upnp:class")).setTextContent(kind == EntryKind.b ? "object.item.imageItem.photo"
				: kind == EntryKind.c ? "object.item.videoItem" : kind == EntryKind.d ? "object.item.audioItem.musicTrack" : "object.item");
		if (kind == EntryKind.d)
		{
			item.appendChild(doc.createElementNS(upnp, "upnp:artist")).setTextContent(y());
			item.appendChild(doc.createElementNS(upnp, "upnp:album")).setTextContent(A());
			item.appendChild(doc.createElementNS(upnp, "upnp:genre")).setTextContent(B());
		}
		Element res = doc.createElementNS(ns, "res");
		// A protocolInfo handed over by another device is used as is; otherwise a local item gets
		// the DLNA fields from b(), for example "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;...", while
		// other sources end in "*".
		res.setAttribute("protocolInfo", !protocol.isEmpty() ? protocol : "http-get:*:" + mime + ":" + (source == ItemSource.a ? b(mime) : "*"));
		// size, duration and resolution are only written when known, that is when greater than 0.
		if (size > 0)
			res.setAttribute("size", String.valueOf(size));
		if (duration > 0)
			res.setAttribute("duration", a.h.a_2.upnpTime(duration));
		if (width > 0)
			res.setAttribute("resolution", L());
		res.setTextContent(contentUri);
		item.appendChild(res);
		return item;
	}
}
