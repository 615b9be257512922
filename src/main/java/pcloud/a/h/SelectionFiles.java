package pcloud.a.h;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.a.b.EntryKind;
import pcloud.a.b.p;
import pcloud.c.b_2;

/**
 * Turns a selection of the owner's library ({view, depth1:{status, items}, depth2:[{id, status,
 * items}]}, INCLUDE or EXCLUDE of ids) into the files it names.
 */
public class SelectionFiles
{
	/** The files of a selection {status, items} over one view (DOCUMENT, IMAGE, CLIP...). */
	@SuppressWarnings("rawtypes")
	public static ArrayList files(String view, JSONObject selection, String owner)
	{
		return files(new JSONObject().put("view", view).put("depth1", selection), owner);
	}

	/**
	 * The files of a selection (also when it is wrapped as {items:{...}}): for a view of files the
	 * ids are files; for ALBUM, ARTIST or GENRE they are groups of songs, which depth2 narrows.
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList files(JSONObject selection, String owner)
	{
		if (selection.optJSONObject("items") != null)
			selection = selection.getJSONObject("items");
		EntryKind kind = kind(selection.getString("view"));
		String sort = selection.optString("sort", "RECENT");
		b_2 library = b_2.a(owner);
		JSONObject depth1 = selection.getJSONObject("depth1");
		ArrayList<p> chosen = pick(library.a(kind, a.h.a_2.f(sort), a.h.a_2.e(sort), Integer.MAX_VALUE, "", "", ""),
				depth1.getString("status"), depth1.getJSONArray("items"));
		if (kind == EntryKind.b || kind == EntryKind.c || kind == EntryKind.d || kind == EntryKind.h)
			return chosen;
		JSONArray depth2 = selection.optJSONArray("depth2");
		LinkedHashSet<p> songs = new LinkedHashSet<p>();
		for (p group : chosen)
		{
			ArrayList<p> list = group.select(a.h.a_2.f(sort), "Title", a.h.a_2.e(sort), Integer.MAX_VALUE, "", "", "");
			for (int i = 0; depth2 != null && i < depth2.length(); i++)
			{
				JSONObject narrow = depth2.getJSONObject(i);
				if (group.e().equalsIgnoreCase(narrow.optString("id")))
					list = pick(list, narrow.getString("status"), narrow.getJSONArray("items"));
			}
			songs.addAll(list);
		}
		return new ArrayList<p>(songs);
	}

	/** INCLUDE: the entries with the ids, in the order given; EXCLUDE: all others. */
	private static ArrayList<p> pick(ArrayList<p> all, String status, JSONArray ids)
	{
		ArrayList<p> result = new ArrayList<p>();
		if ("INCLUDE".equalsIgnoreCase(status))
		{
			for (int i = 0; i < ids.length(); i++)
				for (p item : all)
					if (item.e().equalsIgnoreCase(ids.optString(i)) && !result.contains(item))
						result.add(item);
			return result;
		}
		for (p item : all)
		{
			boolean listed = false;
			for (int i = 0; i < ids.length() && !listed; i++)
				listed = item.e().equalsIgnoreCase(ids.optString(i));
			if (!listed)
				result.add(item);
		}
		return result;
	}

	private static EntryKind kind(String view)
	{
		switch (view.toUpperCase())
		{
			case "IMAGE": case "PHOTO": return EntryKind.b;
			case "CLIP": case "VIDEO": return EntryKind.c;
			case "SONG": case "MUSIC": return EntryKind.d;
			case "ALBUM": return EntryKind.e;
			case "ARTIST": return EntryKind.f;
			case "GENRE": return EntryKind.g;
			default: return EntryKind.h;
		}
	}
}
