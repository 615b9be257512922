package pcloud.e.b;

import java.util.Vector;

import org.json.JSONObject;

/**
 * The groups this PC belongs to, as the presence server has them registered.
 */
public class Groups
{
	private static final Vector<String> groups = new Vector<String>();

	/** Reads this PC's groups from its presence entry (none when signed out or not registered). */
	public static synchronized void refresh()
	{
		groups.clear();
		String peerId = pcloud.a.c.a_2.d();
		JSONObject entry = peerId == null ? null : pcloud.a.c.a_2.peer(peerId);
		if (entry != null && !entry.optString("groupId").isEmpty())
			groups.add(entry.getString("groupId"));
	}

	/** Adds the ids of this PC's groups to the list. */
	public static synchronized void addTo(Vector<String> ids)
	{
		ids.addAll(groups);
	}
}
