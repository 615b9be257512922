package com.sec.allshare.local;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the outside DLNA SDK's small media server: shares folders through ContentDirectory
 * (Browse, Search, search and sort capabilities, the video bookmark X_SetBookmark), with the songs
 * also under albums, artists and genres read from their ID3 tags, and serves the files with byte
 * ranges.
 * Run alone: MediaServer <ssdp host:port> <folder>... (-Dname=friendly name, -Dport=HTTP port).
 */
public class MediaServer extends UpnpHost
{
	static final String SEARCH_CAPS = "@id,@parentID,upnp:class,dc:title,dc:date,upnp:album,upnp:artist,dc:creator,upnp:genre,res@size";
	static final String SORT_CAPS = "dc:title,dc:date,upnp:album,upnp:artist,dc:creator,upnp:genre,res@size";

	/** One object of the directory: its DIDL-Lite properties, file or children. */
	static class Obj
	{
		final Map<String, String> props = new LinkedHashMap<String, String>();
		File file;
		String mime;
		List<Obj> kids;

		String id()
		{
			return props.get("@id");
		}
	}

	protected final List<File> folders = new CopyOnWriteArrayList<File>();
	private volatile Map<String, Obj> objects = new HashMap<String, Obj>();
	private final Map<String, Integer> bookmarks = new ConcurrentHashMap<String, Integer>();
	private volatile int update;
	private volatile boolean scanning;
	private final Map<String, ClientInfo> clients = new LinkedHashMap<String, ClientInfo>();

	public MediaServer(String udn, String name)
	{
		super(udn, name);
	}

	@Override
	protected String type()
	{
		return "urn:schemas-upnp-org:device:MediaServer:1";
	}

	@Override
	protected Map<String, String[]> services()
	{
		Map<String, String[]> s = new LinkedHashMap<String, String[]>();
		s.put("ContentDirectory", new String[] { "Browse", "Search", "GetSearchCapabilities", "GetSortCapabilities", "X_SetBookmark" });
		return s;
	}

	/** Shares a folder. */
	public void a(File folder)
	{
		folders.add(folder);
		scan();
	}

	/** Stops sharing a folder. */
	public void b(File folder)
	{
		folders.remove(folder);
		scan();
	}

	/** Stops sharing every folder. */
	public void c()
	{
		folders.clear();
		scan();
	}

	public boolean scanning()
	{
		return scanning;
	}

	public String name()
	{
		return name;
	}

	public void name(String name)
	{
		this.name = name;
		update++;
	}

	/** Whether a client seen for the first time may browse. */
	protected boolean admit(ClientInfo c)
	{
		return true;
	}

	/** The clients that contacted the server. */
	public List<ClientInfo> clients()
	{
		synchronized (clients)
		{
			return new ArrayList<ClientInfo>(clients.values());
		}
	}

	/** Allows or denies a client (every client for a null MAC); false when the MAC is unknown. */
	public boolean allow(String mac, boolean allowed)
	{
		synchronized (clients)
		{
			for (ClientInfo c : clients.values())
				if (mac == null || c.mac.equalsIgnoreCase(mac))
					c.allowed = allowed;
			return mac == null || clients.containsKey(mac.toLowerCase());
		}
	}

	/** Forgets a client (every client for a null MAC). */
	public void forget(String mac)
	{
		synchronized (clients)
		{
			if (mac == null)
				clients.clear();
			else
				clients.remove(mac.toLowerCase());
		}
	}

	/** The MAC of a LAN address from the ARP table; for an address without one (loopback), 00:00 and the IPv4 bytes. */
	static String mac(InetAddress ip)
	{
		try
		{
			for (String line : Files.readAllLines(Paths.get("/proc/net/arp")))
			{
				String[] f = line.trim().split("\\s+");
				if (f.length > 3 && f[0].equals(ip.getHostAddress()) && !f[3].equals("00:00:00:00:00:00"))
					return f[3].toLowerCase();
			}
		}
		catch (Exception e)
		{
		}
		byte[] b = ip.getAddress();
		return String.format("00:00:%02x:%02x:%02x:%02x", b[b.length - 4], b[b.length - 3], b[b.length - 2], b[b.length - 1]);
	}

	/** Notes the client and turns away a denied one. */
	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		InetSocketAddress from = ex.getRemoteAddress();
		ClientInfo c;
		synchronized (clients)
		{
			String mac = mac(from.getAddress());
			c = clients.get(mac);
			if (c == null)
			{
				c = new ClientInfo(mac);
				c.address = from.getAddress().getHostAddress();
				c.allowed = admit(c);
				clients.put(mac, c);
			}
			c.address = from.getAddress().getHostAddress();
			c.port = from.getPort();
			c.userAgent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
		}
		if (!c.allowed)
			ex.sendResponseHeaders(403, -1);
		else
			super.handle(ex);
	}

	/** Reads the shared folders again. */
	public synchronized void scan()
	{
		scanning = true;
		Map<String, Obj> m = new LinkedHashMap<String, Obj>();
		container(m, "0", "-1", name, "object.container");
		container(m, "F", "0", "Folders", "object.container.storageFolder");
		container(m, "M", "0", "Music", "object.container");
		container(m, "M$albums", "M", "Albums", "object.container");
		container(m, "M$artists", "M", "Artists", "object.container");
		container(m, "M$genres", "M", "Genres", "object.container");
		for (int k = 0; k < folders.size(); k++)
			walk(m, "F", "F" + k, folders.get(k));
		objects = m;
		update++;
		scanning = false;
	}

	private static Obj container(Map<String, Obj> m, String id, String parent, String title, String cls)
	{
		Obj o = m.get(id);
		if (o != null)
			return o;
		o = new Obj();
		o.props.put("@id", id);
		o.props.put("@parentID", parent);
		o.props.put("dc:title", title);
		o.props.put("upnp:class", cls);
		o.kids = new ArrayList<Obj>();
		m.put(id, o);
		if (m.containsKey(parent))
			m.get(parent).kids.add(o);
		return o;
	}

	private void walk(Map<String, Obj> m, String parent, String id, File f)
	{
		if (f.isDirectory())
		{
			container(m, id, parent, f.getName(), "object.container.storageFolder");
			File[] l = f.listFiles();
			Arrays.sort(l == null ? new File[0] : l);
			for (File c : l == null ? new File[0] : l)
				walk(m, id, id + "$" + c.getName(), c);
			return;
		}
		String mime = mime(f.getName());
		if (mime == null)
			return;
		Obj o = new Obj();
		o.file = f;
		o.mime = mime;
		Map<String, String> tags = mime.startsWith("audio") ? id3(f) : new HashMap<String, String>();
		o.props.put("@id", id);
		o.props.put("@parentID", parent);
		o.props.put("dc:title", tags.getOrDefault("TIT2", f.getName().replaceFirst("\\.[^.]*$", "")));
		o.props.put("upnp:class", mime.startsWith("audio") ? "object.item.audioItem.musicTrack" : mime.startsWith("image") ? "object.item.imageItem.photo" : "object.item.videoItem");
		o.props.put("dc:date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified())));
		o.props.put("res@size", String.valueOf(f.length()));
		if (mime.startsWith("audio"))
		{
			String album = tags.getOrDefault("TALB", ""), artist = tags.getOrDefault("TPE1", ""), genre = tags.getOrDefault("TCON", "");
			o.props.put("upnp:album", album);
			o.props.put("upnp:artist", artist);
			o.props.put("dc:creator", artist);
			o.props.put("upnp:genre", genre);
			if (!album.isEmpty())
			{
				Obj a = container(m, "M$albums$" + album, "M$albums", album, "object.container.album.musicAlbum");
				a.props.put("upnp:album", album);
				a.props.putIfAbsent("upnp:artist", artist);
				a.kids.add(o);
			}
			if (!artist.isEmpty())
			{
				Obj a = container(m, "M$artists$" + artist, "M$artists", artist, "object.container.person.musicArtist");
				a.props.put("dc:creator", artist);
				a.props.put("upnp:artist", artist);
				a.kids.add(o);
			}
			if (!genre.isEmpty())
			{
				Obj a = container(m, "M$genres$" + genre, "M$genres", genre, "object.container.genre.musicGenre");
				a.props.put("upnp:genre", genre);
				a.kids.add(o);
			}
		}
		m.put(id, o);
		m.get(parent).kids.add(o);
	}

	static String mime(String file)
	{
		String ext = file.replaceFirst(".*\\.", "").toLowerCase();
		String[] known = { "mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/wav", "flac", "audio/flac", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png",
				"image/png", "gif", "image/gif", "mp4", "video/mp4", "avi", "video/x-msvideo", "mkv", "video/x-matroska", "wmv", "video/x-ms-wmv" };
		for (int k = 0; k < known.length; k += 2)
			if (known[k].equals(ext))
				return known[k + 1];
		return null;
	}

	/** The text frames of an ID3v2.3/2.4 tag (TIT2, TALB, TPE1, TCON...). */
	static Map<String, String> id3(File f)
	{
		Map<String, String> t = new HashMap<String, String>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			byte[] h = new byte[10];
			in.readFully(h);
			if (h[0] != 'I' || h[1] != 'D' || h[2] != '3' || h[3] < 3)
				return t;
			byte[] b = new byte[size(h, 6, true)];
			in.readFully(b);
			for (int i = 0; i + 10 <= b.length && b[i] != 0;)
			{
				int n = size(b, i + 4, h[3] >= 4);
				if (b[i] == 'T' && n > 1 && i + 10 + n <= b.length)
				{
					Charset cs = new Charset[] { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 }[b[i + 10] & 3];
					t.put(new String(b, i, 4, StandardCharsets.ISO_8859_1), new String(b, i + 11, n - 1, cs).replace("\u0000", "").trim());
				}
				i += 10 + n;
			}
		}
		catch (IOException e)
		{
		}
		return t;
	}

	private static int size(byte[] b, int i, boolean syncsafe)
	{
		int bits = syncsafe ? 7 : 8, n = 0;
		for (int k = 0; k < 4; k++)
			n = (n << bits) | (b[i + k] & (syncsafe ? 127 : 255));
		return n;
	}

	@Override
	protected Map<String, String> action(String service, String action, Map<String, String> in, HttpExchange ex) throws Fault
	{
		Map<String, String> out = new LinkedHashMap<String, String>();
		switch (action)
		{
		case "GetSearchCapabilities":
			out.put("SearchCaps", SEARCH_CAPS);
			return out;
		case "GetSortCapabilities":
			out.put("SortCaps", SORT_CAPS);
			return out;
		case "X_SetBookmark":
			if (!objects.containsKey(in.getOrDefault("ObjectID", "")))
				throw new Fault(701, "No such object");
			bookmarks.put(in.get("ObjectID"), number(in.get("PosSecond")));
			update++;
			return out;
		}
		Map<String, Obj> m = objects;
		List<Obj> list = new ArrayList<Obj>();
		if (action.equals("Browse"))
		{
			Obj o = m.get(in.getOrDefault("ObjectID", ""));
			if (o == null)
				throw new Fault(701, "No such object");
			if ("BrowseMetadata".equals(in.get("BrowseFlag")))
				list.add(o);
			else if ("BrowseDirectChildren".equals(in.get("BrowseFlag")))
				list.addAll(o.kids == null ? list : o.kids);
			else
				throw new Fault(402, "Invalid Args");
		}
		else
		{
			Obj o = m.get(in.getOrDefault("ContainerID", ""));
			if (o == null)
				throw new Fault(710, "No such container");
			Predicate<Obj> p;
			try
			{
				p = new Criteria(in.getOrDefault("SearchCriteria", "")).parse();
			}
			catch (RuntimeException e)
			{
				throw new Fault(708, "Unsupported or invalid search criteria");
			}
			LinkedHashSet<Obj> all = new LinkedHashSet<Obj>();
			subtree(o, all);
			for (Obj c : all)
				if (p.test(c))
					list.add(c);
		}
		String sort = in.getOrDefault("SortCriteria", "").trim();
		if (!sort.isEmpty())
		{
			Comparator<Obj> c = null;
			for (String key : sort.split(","))
			{
				String k = key.trim().replaceFirst("^[+-]", "");
				if (!("," + SORT_CAPS + ",").contains("," + k + ","))
					throw new Fault(709, "Unsupported or invalid sort criteria");
				Comparator<Obj> one = (x, y) -> compare(x.props.get(k), y.props.get(k));
				one = key.trim().startsWith("-") ? one.reversed() : one;
				c = c == null ? one : c.thenComparing(one);
			}
			list.sort(c);
		}
		int start = number(in.get("StartingIndex")), count = number(in.get("RequestedCount"));
		if (start < 0 || count < 0)
			throw new Fault(402, "Invalid Args");
		List<Obj> page = list.subList(Math.min(start, list.size()), count == 0 ? list.size() : Math.min(list.size(), start + count));
		StringBuilder d = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
				+ "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"urn:standin:sec\">");
		for (Obj o : page)
			didl(o, d);
		out.put("Result", d.append("</DIDL-Lite>").toString());
		out.put("NumberReturned", String.valueOf(page.size()));
		out.put("TotalMatches", String.valueOf(list.size()));
		out.put("UpdateID", String.valueOf(update));
		return out;
	}

	private static int number(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	static int compare(String a, String b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a.matches("\\d+") && b.matches("\\d+"))
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		return a.compareToIgnoreCase(b);
	}

	private static void subtree(Obj o, LinkedHashSet<Obj> all)
	{
		if (all.add(o) && o.kids != null)
			for (Obj c : o.kids)
				subtree(c, all);
	}

	private String url(Obj o)
	{
		return base + "/media/" + URLEncoder.encode(o.id(), StandardCharsets.UTF_8);
	}

	private void didl(Obj o, StringBuilder d)
	{
		String tag = o.kids != null ? "container" : "item";
		d.append('<').append(tag).append(" id=\"").append(esc(o.id())).append("\" parentID=\"").append(esc(o.props.get("@parentID"))).append("\" restricted=\"1\"");
		if (o.kids != null)
			d.append(" searchable=\"1\" childCount=\"").append(o.kids.size()).append('"');
		d.append('>');
		for (Map.Entry<String, String> e : o.props.entrySet())
			if (!e.getKey().startsWith("@") && !e.getKey().startsWith("res@"))
				d.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
		if (o.file == null)
		{
			d.append("</container>");
			return;
		}
		if (bookmarks.containsKey(o.id()))
			d.append("<sec:dcmInfo>BM=").append(bookmarks.get(o.id())).append("</sec:dcmInfo>");
		d.append("<res protocolInfo=\"http-get:*:").append(o.mime).append(":*\" size=\"").append(o.file.length()).append("\">").append(url(o)).append("</res>");
		if (o.mime.equals("image/jpeg"))
			d.append("<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\">").append(url(o)).append("</res>");
		d.append("</item>");
	}

	/** Serves /media/<object id> with byte ranges. */
	@Override
	protected boolean serve(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getRawPath();
		if (!path.startsWith("/media/"))
			return false;
		String id = URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8);
		Obj o = objects.get(id);
		File f = o == null ? null : o.file;
		if (f == null || !f.isFile())
			return false;
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes="))
		{
			String[] r = range.substring(6).split("-", 2);
			if (!r[0].isEmpty())
				from = Long.parseLong(r[0].trim());
			if (r.length > 1 && !r[1].trim().isEmpty())
				to = Math.min(to, Long.parseLong(r[1].trim()));
			if (from > to)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return true;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Content-Type", o.mime);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = Math.max(0, to - from + 1);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(range != null ? 206 : 200, head || n == 0 ? -1 : n);
		if (head || n == 0)
			return true;
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody())
		{
			in.seek(from);
			byte[] buf = new byte[65536];
			for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= r)
				out.write(buf, 0, r);
		}
		return true;
	}

	/** A ContentDirectory search criteria ("upnp:class derivedfrom \"...\" and (dc:title contains \"x\" or ...)"). */
	static class Criteria
	{
		private final List<String> tok = new ArrayList<String>();
		private int pos;

		Criteria(String s)
		{
			for (int i = 0; i < s.length();)
			{
				char c = s.charAt(i);
				if (Character.isWhitespace(c))
					i++;
				else if (c == '(' || c == ')')
					tok.add(String.valueOf(s.charAt(i++)));
				else if (c == '"')
				{
					StringBuilder b = new StringBuilder("\"");
					for (i++; i < s.length() && s.charAt(i) != '"'; i++)
						b.append(s.charAt(s.charAt(i) == '\\' && i + 1 < s.length() ? ++i : i));
					i++;
					tok.add(b.toString());
				}
				else
				{
					int j = i;
					while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()\"".indexOf(s.charAt(j)) < 0)
						j++;
					tok.add(s.substring(i, j));
					i = j;
				}
			}
		}

		Predicate<Obj> parse()
		{
			Predicate<Obj> p = or();
			if (pos != tok.size())
				throw new IllegalArgumentException("criteria");
			return p;
		}

		private String next()
		{
			return tok.get(pos++);
		}

		private boolean is(String word)
		{
			return pos < tok.size() && tok.get(pos).equalsIgnoreCase(word);
		}

		private Predicate<Obj> or()
		{
			Predicate<Obj> p = and();
			while (is("or"))
			{
				pos++;
				p = p.or(and());
			}
			return p;
		}

		private Predicate<Obj> and()
		{
			Predicate<Obj> p = rel();
			while (is("and"))
			{
				pos++;
				p = p.and(rel());
			}
			return p;
		}

		private Predicate<Obj> rel()
		{
			if (is("("))
			{
				pos++;
				Predicate<Obj> p = or();
				if (!next().equals(")"))
					throw new IllegalArgumentException("criteria");
				return p;
			}
			String prop = next(), op = next(), val = next().replaceFirst("^\"", "");
			String low = val.toLowerCase();
			switch (op)
			{
			case "=":
				return o -> val.equalsIgnoreCase(o.props.get(prop));
			case "!=":
				return o -> !val.equalsIgnoreCase(o.props.get(prop));
			case "contains":
				return o -> o.props.containsKey(prop) && o.props.get(prop).toLowerCase().contains(low);
			case "derivedfrom":
				return o -> o.props.containsKey(prop) && (o.props.get(prop).equals(val) || o.props.get(prop).startsWith(val + "."));
			}
			throw new IllegalArgumentException(op);
		}
	}

	public static void main(String[] args) throws Exception
	{
		MediaServer s = new MediaServer("uuid:" + UUID.nameUUIDFromBytes(String.join("|", args).getBytes(StandardCharsets.UTF_8)),
				System.getProperty("name", "Media server stand-in"));
		for (int k = 1; k < args.length; k++)
			s.a(new File(args[k]));
		s.start("127.0.0.1", Integer.getInteger("port", 0), args[0]);
		System.out.println("Media server " + s.udn + " at " + s.base + "/description.xml, SSDP " + args[0]);
	}
}
