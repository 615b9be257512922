package pcloud.c;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.b.Album;
import pcloud.a.b.Artist;
import pcloud.a.b.Genre;
import pcloud.a.b.EntryKind;
import pcloud.a.b.o;
import pcloud.a.b.p;

/**
 * The media library of one account: the media files under its shared folders (pcloud.a.c.a_2.j),
 * read by scans in the background and kept up to date by a folder watcher. Its revisions and the
 * video bookmarks are kept in <data folder>/library/<account>.json.
 */
public class b_2
{
	private static final Logger log = LoggerFactory.getLogger(b_2.class);
	private static final Map<String, b_2> libraries = new ConcurrentHashMap<String, b_2>();
	private static final Map<WatchKey, Path> watched = new ConcurrentHashMap<WatchKey, Path>();
	private static final Set<String> quiet = Collections.synchronizedSet(new HashSet<String>());
	private static WatchService watcher;

	private final String owner;
	private final File stateFile;
	private final JSONObject state;
	private volatile Map<EntryKind, p> roots = new EnumMap<EntryKind, p>(EntryKind.class);
	private volatile Map<String, p> index = new ConcurrentHashMap<String, p>();
	private volatile Map<String, o> files = new ConcurrentHashMap<String, o>();
	private volatile Set<Path> dirs = new HashSet<Path>();
	private boolean scanning, again;

	private b_2(String owner)
	{
		this.owner = owner;
		stateFile = new File(new File(pcloud.g.Settings.dataFolder, "library"), DigestUtils.md5Hex(owner) + ".json");
		JSONObject s = new JSONObject();
		try
		{
			if (stateFile.isFile())
				s = new JSONObject(FileUtils.readFileToString(stateFile, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			log.error(stateFile + ": " + e.getMessage());
		}
		for (String key : new String[] { "revisions", "signatures", "bookmarks" })
			if (!s.has(key))
				s.put(key, new JSONObject());
		state = s;
		for (EntryKind kind : EntryKind.values())
			roots.put(kind, new p(kind, kind.name(), ""));
	}

	/** Starts the libraries of the accounts known here: each scans its folders. */
	public static void startAll()
	{
		for (String account : pcloud.a.c.a_2.g())
			a(account);
	}

	/** The library of the account, made and scanned on first use. */
	public static b_2 a(String owner)
	{
		b_2 lib = libraries.get(owner);
		if (lib != null)
			return lib;
		synchronized (libraries)
		{
			lib = libraries.get(owner);
			if (lib == null)
			{
				lib = new b_2(owner);
				libraries.put(owner, lib);
				lib.d();
			}
		}
		return lib;
	}

	/** Whether a scan is running. */
	public boolean b()
	{
		synchronized (this)
		{
			return scanning;
		}
	}

	/** Whether files changed in the folders since the last scan: never, as the watcher rescans at once. */
	public boolean c()
	{
		return false;
	}

	/** Rescans the folders in the background (once more after the running scan, if one runs). */
	public void d()
	{
		synchronized (this)
		{
			if (scanning)
			{
				again = true;
				return;
			}
			scanning = true;
		}
		Thread t = new Thread(() -> {
			while (true)
			{
				try
				{
					scan();
				}
				catch (Throwable e)
				{
					log.error("scan of " + owner + ": " + e, e);
				}
				synchronized (this)
				{
					if (!again)
					{
						scanning = false;
						return;
					}
					again = false;
				}
			}
		});
		t.setName("MediaScanner");
		t.setDaemon(true);
		t.start();
	}

	private void scan() throws Exception
	{
		long start = System.currentTimeMillis();
		Map<String, o> old = files, found = new ConcurrentHashMap<String, o>();
		Set<Path> seen = new HashSet<Path>();
		for (String folder : pcloud.a.c.a_2.j(owner))
			walk(new File(folder), old, found, seen);
		Map<EntryKind, p> nodes = new EnumMap<EntryKind, p>(EntryKind.class);
		Map<String, p> ids = new ConcurrentHashMap<String, p>();
		for (EntryKind kind : EntryKind.values())
			nodes.put(kind, new p(kind, kind.name(), ""));
		for (o item : found.values())
		{
			item.b(state.getJSONObject("bookmarks").optLong(item.e()));
			add(nodes, ids, item);
		}
		synchronized (this)
		{
			files = found;
			index = ids;
			roots = nodes;
			dirs = seen;
		}
		revise();
		watch();
		log.info("scan of " + owner + ": " + found.size() + " files in " + (System.currentTimeMillis() - start) + " ms");
	}

	private static void walk(File dir, Map<String, o> old, Map<String, o> found, Set<Path> seen) throws Exception
	{
		File[] list = dir.listFiles();
		if (list == null || !seen.add(dir.getCanonicalFile().toPath()))
			return;
		for (File file : list)
		{
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory())
			{
				walk(file, old, found, seen);
				continue;
			}
			String path = file.getAbsolutePath();
			o item = old.get(path);
			if (item == null || item.j() != file.lastModified() || item.v() != file.length())
			{
				item = new o();
				item.k(path);
			}
			if (item.O() != null)
				found.put(path, item);
		}
	}

	/** Files the item under its kind, and a song under its album, artist and genre. */
	private static void add(Map<EntryKind, p> nodes, Map<String, p> ids, o item)
	{
		nodes.get(item.O()).add(item);
		ids.put(item.e(), item);
		if (item.O() != EntryKind.d)
			return;
		String[] names = { item.A(), item.y(), item.B() };
		EntryKind[] kinds = { EntryKind.e, EntryKind.f, EntryKind.g };
		for (int i = 0; i < 3; i++)
		{
			String id = i == 0 ? item.z() : o.id(kinds[i].name() + ":" + names[i].toLowerCase());
			p group = ids.get(id);
			if (group == null)
			{
				group = i == 0 ? new Album(id, names[i]) : i == 1 ? new Artist(id, names[i]) : new Genre(id, names[i]);
				ids.put(id, group);
				nodes.get(kinds[i]).add(group);
			}
			group.add(item);
		}
	}

	/** Counts a new revision of each kind whose files differ from the last scan's. */
	private synchronized void revise()
	{
		JSONObject signatures = state.getJSONObject("signatures");
		boolean changed = false;
		for (f counter : f.values())
		{
			if (counter == f.e)
				continue;
			StringBuilder all = new StringBuilder();
			ArrayList<String> keys = new ArrayList<String>();
			for (p item : roots.get(counter.kind).entries())
				keys.add(item.e() + ((o) item).j() + ":" + ((o) item).v());
			Collections.sort(keys);
			keys.forEach(all::append);
			String sign = DigestUtils.md5Hex(all.toString());
			if (!sign.equals(signatures.optString(counter.name(), DigestUtils.md5Hex(""))))
			{
				signatures.put(counter.name(), sign);
				count(counter);
				changed = true;
			}
		}
		if (changed)
			save();
	}

	private void count(f counter)
	{
		JSONObject revisions = state.getJSONObject("revisions");
		revisions.put(counter.name(), revisions.optLong(counter.name()) + 1);
		revisions.put(f.e.name(), revisions.optLong(f.e.name()) + 1);
	}

	private synchronized void save()
	{
		try
		{
			FileUtils.writeStringToFile(stateFile, state.toString(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			log.error(stateFile + ": " + e.getMessage());
		}
	}

	/** Watches the folders of every library; a change makes the libraries holding it read their folders again. */
	private synchronized void watch() throws Exception
	{
		synchronized (watched)
		{
			if (watcher == null)
			{
				watcher = FileSystems.getDefault().newWatchService();
				Thread t = new Thread(b_2::events);
				t.setName("LibraryWatcher");
				t.setDaemon(true);
				t.start();
			}
			Set<Path> wanted = new HashSet<Path>();
			for (b_2 lib : libraries.values())
				wanted.addAll(lib.dirs);
			watched.entrySet().removeIf(e -> {
				if (wanted.contains(e.getValue()))
					return false;
				e.getKey().cancel();
				return true;
			});
			for (Path dir : dirs)
				if (!watched.containsValue(dir))
					watched.put(dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), dir);
		}
	}

	private static void events()
	{
		while (true)
		{
			try
			{
				WatchKey key = watcher.take();
				Path dir = watched.get(key);
				for (WatchEvent<?> event : key.pollEvents())
				{
					Path file = dir == null || event.context() == null ? null : dir.resolve((Path) event.context());
					if (file != null && !file.getFileName().toString().startsWith(".") && !quiet.contains(file.toString()))
						for (b_2 lib : libraries.values())
							if (lib.dirs.contains(dir))
								lib.d();
				}
				key.reset();
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (Exception e)
			{
				log.error("watcher: " + e.getMessage());
			}
		}
	}

	/** A new list of the entries of a kind, sorted by key (a.h.a_2.f) and desc, searched. */
	public ArrayList<p> a(EntryKind kind, String key, boolean desc, int max, String x, String search, String searchAll)
	{
		return roots.get(kind).select(key, "Title", desc, max, x, search, searchAll);
	}

	/** The node holding every entry of a kind. */
	public p root(EntryKind kind)
	{
		return roots.get(kind);
	}

	public long a(f counter)
	{
		synchronized (this)
		{
			return state.getJSONObject("revisions").optLong(counter.name());
		}
	}

	/** The entry of that kind with the id, or null. */
	public p entry(String id, EntryKind kind)
	{
		p item = id == null ? null : index.get(id.toUpperCase());
		return item != null && (item instanceof o ? ((o) item).O() : kindOf(item)) == kind ? item : null;
	}

	private static EntryKind kindOf(p group)
	{
		return group instanceof Album ? EntryKind.e : group instanceof Artist ? EntryKind.f : EntryKind.g;
	}

	/** The file with the id (or the content URL ending in it), or null. */
	public p e(String id)
	{
		p item = id == null ? null : index.get(id.substring(id.lastIndexOf('/') + 1).toUpperCase());
		return item instanceof o ? item : null;
	}

	/** Drops a file (whose file was deleted) from the library, and counts a new revision. */
	public void b(String id, EntryKind kind)
	{
		p item = entry(id, kind);
		if (!(item instanceof o))
			return;
		synchronized (this)
		{
			files.remove(((o) item).r());
			index.remove(item.e());
			roots.get(kind).remove(item);
			for (EntryKind group : new EntryKind[] { EntryKind.e, EntryKind.f, EntryKind.g })
				for (p node : new ArrayList<p>(roots.get(group).entries()))
					if (node.remove(item) && node.entries().isEmpty())
					{
						roots.get(group).remove(node);
						index.remove(node.e());
					}
			for (f counter : f.values())
				if (counter.kind == kind)
					count(counter);
			save();
		}
	}

	/** Keeps where a video was left, in seconds; false when there is no such video. */
	public boolean a(String id, long seconds)
	{
		p item = entry(id, EntryKind.c);
		if (item == null)
			return false;
		((o) item).b(seconds);
		synchronized (this)
		{
			state.getJSONObject("bookmarks").put(item.e(), seconds);
			save();
		}
		return true;
	}

	/** The bytes of all files of a kind. */
	public long totalBytes(EntryKind kind)
	{
		long total = 0;
		for (p item : new ArrayList<p>(roots.get(kind).entries()))
			total += ((o) item).v();
		return total;
	}

	/** Names missing artists, albums and genres in the language ("ko..." or another), and reads the files again. */
	public void setLanguage(String language)
	{
		o.unknown = language != null && language.startsWith("ko") ? "<\uc54c \uc218 \uc5c6\uc74c>" : "<unknown>";
		files = new ConcurrentHashMap<String, o>();
		d();
	}

	/** The content URL of a file named "<kind>:<id>", "" when there is none. */
	public String g(String file)
	{
		p item = file == null ? null : e(file.substring(file.indexOf(':') + 1));
		return item == null ? "" : ((o) item).G();
	}

	/** Fills the item from the file with the id in any library; false when there is none. */
	public static boolean a(String id, o item)
	{
		o found = find(id);
		if (found == null)
			return false;
		try
		{
			for (Class<?> c = o.class; c != Object.class; c = c.getSuperclass())
				for (Field field : c.getDeclaredFields())
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
					{
						field.setAccessible(true);
						field.set(item, field.get(found));
					}
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			return false;
		}
		return true;
	}

	private static o find(String id)
	{
		for (b_2 lib : libraries.values())
		{
			p item = lib.e(id);
			if (item != null)
				return (o) item;
		}
		return null;
	}

	/** The thumbnail (JPEG) of a file: a photo made small, kept under the data folder, or the album art of a song; null when none. */
	public static InputStream i(String id)
	{
		o item = find(id);
		try
		{
			if (item == null || !item.H())
				return null;
			if (item.O() == EntryKind.d)
			{
				byte[] art = item.albumArt();
				return art == null ? null : new ByteArrayInputStream(art);
			}
			File thumb = new File(new File(pcloud.g.Settings.dataFolder, "thumbnails"), item.e() + ".jpg");
			if (!thumb.isFile() || thumb.lastModified() < item.j())
			{
				BufferedImage image = ImageIO.read(new File(item.r()));
				if (image == null)
					return null;
				double scale = Math.min(1, 320.0 / Math.max(image.getWidth(), image.getHeight()));
				int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
				BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
				thumb.getParentFile().mkdirs();
				ImageIO.write(small, "jpg", thumb);
			}
			return new FileInputStream(thumb);
		}
		catch (Exception e)
		{
			log.error("thumbnail of " + id + ": " + e.getMessage());
			return null;
		}
	}

	/** The watcher leaves the path alone (a file being moved in) until d(path). */
	public static void ignore(String path)
	{
		quiet.add(path);
	}

	public static void unignore(String path)
	{
		quiet.remove(path);
	}

	/** A file was added: the libraries sharing its folder read their folders again. */
	public static void fileAdded(String path)
	{
		for (b_2 lib : libraries.values())
			for (Path dir : lib.dirs)
				if (new File(path).getAbsoluteFile().toPath().startsWith(dir))
				{
					lib.d();
					break;
				}
	}
}
