package pcloud.a.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The playlist of a renderer: its items, where they come from, the current one, repeat and shuffle
 * (the play order), and an id that is new with each list.
 */
public class Playlist
{
	private final ArrayList<o> items = new ArrayList<o>();
	private final ArrayList<Integer> order = new ArrayList<Integer>();
	private final String id = UUID.randomUUID().toString();
	private int pos;
	private RepeatMode repeat;
	private ShuffleMode shuffle = ShuffleMode.OFF;
	private ItemSource source = ItemSource.a;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Playlist(ArrayList list, RepeatMode repeat, ShuffleMode shuffle, String udn)
	{
		items.addAll(list);
		this.repeat = repeat;
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		setShuffle(shuffle);
	}

	/** The index of the current item. */
	public synchronized int currentIndex()
	{
		return order.isEmpty() ? 0 : order.get(pos);
	}

	public String id()
	{
		return id;
	}

	public RepeatMode repeat()
	{
		return repeat;
	}

	public ShuffleMode shuffle()
	{
		return shuffle;
	}

	public void setSource(ItemSource source)
	{
		this.source = source;
	}

	public void setRepeat(RepeatMode repeat)
	{
		this.repeat = repeat;
	}

	/** Sets shuffle: a new random order that starts at the current item, or the list order again. */
	public synchronized void setShuffle(ShuffleMode shuffle)
	{
		int cur = currentIndex();
		this.shuffle = shuffle;
		Collections.sort(order);
		if (shuffle == ShuffleMode.ON)
		{
			Collections.shuffle(order);
			order.remove(Integer.valueOf(cur));
			order.add(0, cur);
		}
		pos = Math.max(0, order.indexOf(cur));
	}

	/** The number of items. */
	public int size()
	{
		return items.size();
	}

	public o item(int index)
	{
		return items.get(index);
	}

	/** The URL a renderer fetches item index from: this PC's /api/pCloud/DMR/{id} for a library item. */
	public String itemUrl(int index)
	{
		o item = items.get(index);
		return source == ItemSource.a ? "http://" + pcloud.a.j.DeviceRegistry.localAddress() + ":" + pcloud.g.Settings.port() + "/api/pCloud/DMR/" + item.e() : item.uri;
	}

	/** The DIDL-Lite metadata of item index. */
	public String itemMetadata(int index)
	{
		return items.get(index).metadata(itemUrl(index), source);
	}

	/** Makes item index the current one. */
	public synchronized void setCurrent(int index)
	{
		if (index < 0 || index >= items.size())
			throw new IndexOutOfBoundsException("no item " + index);
		pos = order.indexOf(index);
	}

	/**
	 * Moves to the next item in play order and gives its index; at the end of the list it starts
	 * again when asked by the user or with repeat ALL (a new order with shuffle), else gives -1. After
	 * the end of a track (user false) repeat ONE stays on it.
	 */
	public synchronized int next(boolean user)
	{
		if (items.isEmpty())
			return -1;
		if (!user && repeat == RepeatMode.ONE)
			return currentIndex();
		if (pos + 1 < order.size())
			pos++;
		else if (user || repeat == RepeatMode.ALL)
		{
			if (shuffle == ShuffleMode.ON)
				Collections.shuffle(order);
			pos = 0;
		}
		else
			return -1;
		return currentIndex();
	}

	/** Moves to the previous item in play order (from the first to the last) and gives its index. */
	public synchronized int previous()
	{
		pos = pos > 0 ? pos - 1 : Math.max(0, order.size() - 1);
		return currentIndex();
	}

	/** Whether the list holds no photo (no slide show). */
	public boolean noPhotos()
	{
		for (o item : items)
			if (item.kind == EntryKind.b)
				return false;
		return true;
	}

	/** The slide show of the list's photos as a DIDL-Lite document (DIDL-S), with the URLs they are fetched from. */
	public Document slideShow()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) doc.appendChild(o.didl(doc));
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).kind == EntryKind.b)
					root.appendChild(items.get(i).didlItem(doc, itemUrl(i), source));
			return doc;
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
