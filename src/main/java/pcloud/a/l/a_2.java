package pcloud.a.l;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.a.b.n;
import pcloud.a.b.o;
import pcloud.a.b.p;

/**
 * Media items as JSON (a renderer's playlist, the metadata asked by another device), and the media
 * of another device: the request for a selection's metadata and the items made of its answer.
 */
public class a_2
{
	private static JSONObject json(o item)
	{
		JSONObject json = new JSONObject().put("id", item.e()).put("title", item.q()).put("mime", item.a())
				.put("thumbnailUri", item.f()).put("duration", item.F()).put("size", item.v());
		if (item.O() == n.d)
			json.put("artist", item.y()).put("album", item.A()).put("genre", item.B());
		return json;
	}

	/** The items of a renderer's playlist, each with the URL the renderer fetches it from. */
	public static JSONArray a(pcloud.a.b.d list)
	{
		JSONArray items = new JSONArray();
		for (int i = 0; i < list.f(); i++)
			items.put(json(list.a(i)).put("index", i).put("uri", list.b(i)));
		return items;
	}

	/** The metadata of library items, each with its content URL on this PC. */
	public static JSONArray a(ArrayList<p> list)
	{
		JSONArray items = new JSONArray();
		for (p item : list)
			items.put(json((o) item).put("uri", ((o) item).G()));
		return items;
	}

	/** The request for the metadata of a device selection {device, items}: {items}. */
	public static JSONObject a(JSONObject selection)
	{
		return new JSONObject().put("items", selection.getJSONObject("items"));
	}

	/**
	 * Asks device peerId (through the relay when relay is "ON") for the metadata of a selection and
	 * gives its items, which renderers fetch through this PC's /contents/AllShare/remote/{peer}/.
	 */
	public static ArrayList<o> a(JSONObject request, String peerId, String relay) throws IOException
	{
		HttpPost post = new HttpPost(pcloud.e.a.a.a_2.a(peerId, pcloud.a.c.a_2.d(), "ON".equals(relay) ? ":8080" : "",
				"/api/pCloud/device/player/metaInfo"));
		post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
		JSONArray items = pcloud.e.a.a.a_2.json(post).getJSONArray("items");
		String remote = "http://" + pcloud.a.j.a_2.b() + ":" + pcloud.g.c_2.k() + "/contents/AllShare/remote/" + peerId + "/";
		ArrayList<o> list = new ArrayList<o>();
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject m = items.getJSONObject(i);
			String mime = m.optString("mime");
			o item = new o();
			item.w(remote + "api/pCloud/DMR/" + m.getString("id") + "?relay=" + relay);
			item.a(mime);
			item.a(mime.startsWith("image/") ? n.b : mime.startsWith("audio/") ? n.d : mime.startsWith("video/") ? n.c : n.h);
			item.j(m.optString("title"));
			item.v(m.optString("duration"));
			item.n(m.optString("size"));
			item.p(m.optString("artist"));
			item.q(m.optString("album"));
			item.r(m.optString("genre"));
			if (!m.optString("thumbnailUri").isEmpty())
				item.x(remote + m.getString("thumbnailUri") + "?relay=" + relay);
			list.add(item);
		}
		return list;
	}
}
