package pcloud.a.b;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;

import pcloud.device.service.VideoManagerService;

/**
 * An entry of the media library: a file (o), or a node holding entries (an album, artist or genre,
 * or all entries of one kind). e() is its id.
 */
public class p
{
	/** Title order: English with Korean before Latin, as the jump index of the lists compares. */
	static final Collator TITLES;
	private static final String CHOSEONG = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e";

	static
	{
		try
		{
			TITLES = new RuleBasedCollator(((RuleBasedCollator) Collator.getInstance(Locale.ENGLISH)).getRules()
					+ VideoManagerService.kr_en).freeze();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected String id = "";
	protected String title = "";
	protected long time;
	protected EntryKind kind;
	protected final ArrayList<p> items = new ArrayList<p>();

	public p()
	{
	}

	public p(EntryKind kind, String id, String title)
	{
		this.kind = kind;
		this.id = id;
		this.title = title;
	}

	public String e()
	{
		return id;
	}

	/** The entries held. */
	public List<p> entries()
	{
		return items;
	}

	public void add(p item)
	{
		synchronized (items)
		{
			items.add(item);
			time = Math.max(time, item.time);
		}
	}

	public boolean remove(p item)
	{
		synchronized (items)
		{
			return items.remove(item);
		}
	}

	/**
	 * A new list of the entries held whose title holds search and whose text holds searchAll, sorted
	 * by key ("Date", else the title) then by then, reversed when desc, at most max.
	 */
	public ArrayList<p> select(String key, String then, boolean desc, int max, String x, String search, String searchAll)
	{
		String s = search == null ? "" : search.toLowerCase();
		String all = searchAll == null ? "" : searchAll.toLowerCase();
		ArrayList<p> list = new ArrayList<p>();
		synchronized (items)
		{
			for (p i : items)
				if (i.title.toLowerCase().contains(s) && (all.isEmpty() || i.text().toLowerCase().contains(all)))
					list.add(i);
		}
		Comparator<p> order = order(key).thenComparing(order(then));
		list.sort(desc ? order.reversed() : order);
		return max < list.size() ? new ArrayList<p>(list.subList(0, max)) : list;
	}

	private static Comparator<p> order(String key)
	{
		if ("Date".equalsIgnoreCase(key))
			return Comparator.comparingLong(i -> i.time);
		return (x, y) -> TITLES.compare(x.title, y.title);
	}

	/** The text that searchAll looks in. */
	protected String text()
	{
		return title;
	}

	/** The index letter of a title: "#" before a digit or sign, the first consonant of Hangul, else the capital. */
	protected static String letter(String title)
	{
		if (title == null || title.isEmpty())
			return "#";
		char c = title.charAt(0);
		if (c >= 0xAC00 && c <= 0xD7A3)
			return String.valueOf(CHOSEONG.charAt((c - 0xAC00) / 588));
		return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
	}

	/** The thumbnail of the first song held that has album art. */
	protected String art()
	{
		synchronized (items)
		{
			for (p i : items)
				if (i instanceof o && !((o) i).f().isEmpty())
					return ((o) i).f();
		}
		return "";
	}

	/** How many albums the songs held belong to. */
	protected int albums()
	{
		HashSet<String> ids = new HashSet<String>();
		synchronized (items)
		{
			for (p i : items)
				ids.add(((o) i).z());
		}
		return ids.size();
	}
}
