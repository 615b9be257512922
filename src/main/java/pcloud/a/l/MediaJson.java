package pcloud.a.l;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.a.b.EntryKind;
import pcloud.a.b.o;
import pcloud.a.b.p;

/**
 * Media items as JSON (a renderer's playlist, the metadata asked by another device), and the media
 * of another device: the request for a selection's metadata and the items made of its answer.
 */
public class MediaJson
{
	private static JSONObject json(o item)
	{
		JSONObject json = new JSONObject().put("id", item.e()).put("title", item.q()).put("mime", item.a())
				.put("thumbnailUri", item.f()).put("duration", item.F()).put("size", item.v());
		if (item.O() == EntryKind.d)
			json.put("artist", item.y()).put("album", item.A()).put("genre", item.B());
		return json;
	}

	/** The items of a renderer's playlist, each with the URL the renderer fetches it from. */
	public static JSONArray playlistJson(pcloud.a.b.Playlist list)
	{
		JSONArray items = new JSONArray();
		for (int i = 0; i < list.size(); i++)
			items.put(json(list.item(i)).put("index", i).put("uri", list.itemUrl(i)));
		return items;
	}

	/** The metadata of library items, each with its content URL on this PC. */
	public static JSONArray libraryJson(ArrayList<p> list)
	{
		JSONArray items = new JSONArray();
		for (p item : list)
			items.put(json((o) item).put("uri", ((o) item).G()));
		return items;
	}

	/** The request for the metadata of a device selection {device, items}: {items}. */
	public static JSONObject metaRequest(JSONObject selection)
	{
		return new JSONObject().put("items", selection.getJSONObject("items"));
	}

	/**
	 * Asks device peerId (through the relay when relay is "ON") for the metadata of a selection and
	 * gives its items, which renderers fetch through this PC's /contents/AllShare/remote/{peer}/.
	 */
	public static ArrayList<o> fetchItems(JSONObject request, String peerId, String relay) throws IOException
	{
		return items(pcloud.e.a.a.PeerHttpClient.json(metaInfo(request, peerId, relay)), peerId, relay);
	}

	static HttpPost metaInfo(JSONObject request, String peerId, String relay)
	{
		HttpPost post = new HttpPost(pcloud.e.a.a.PeerHttpClient.url(peerId, pcloud.a.c.a_2.d(), "ON".equals(relay) ? ":8080" : "",
				"/api/pCloud/device/player/metaInfo"));
		post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
		return post;
	}

	static ArrayList<o> items(JSONObject metaInfo, String peerId, String relay)
	{
		JSONArray items = metaInfo.getJSONArray("items");
		String remote = "http://" + pcloud.a.j.DeviceRegistry.localAddress() + ":" + pcloud.g.Settings.port() + "/contents/AllShare/remote/" + peerId + "/";
		String query = relay == null ? "" : "?relay=" + relay;
		ArrayList<o> list = new ArrayList<o>();
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject m = items.getJSONObject(i);
			String mime = m.optString("mime");
			o item = new o();
			item.w(remote + "api/pCloud/DMR/" + m.getString("id") + query);
			item.setId(m.getString("id"));
			item.a(mime);
			item.setKind(mime.startsWith("image/") ? EntryKind.b : mime.startsWith("audio/") ? EntryKind.d : mime.startsWith("video/") ? EntryKind.c : EntryKind.h);
			item.j(m.optString("title"));
			item.v(m.optString("duration"));
			item.n(m.optString("size"));
			item.p(m.optString("artist"));
			item.q(m.optString("album"));
			item.r(m.optString("genre"));
			if (!m.optString("thumbnailUri").isEmpty())
				item.x(remote + m.getString("thumbnailUri") + query);
			list.add(item);
		}
		return list;
	}

	/** Asks the device named in the request for the metadata of its selection: the answer, or {"error": ...}. */
	public static JSONObject askMetaInfo(JSONObject request, String relay)
	{
		try
		{
			return pcloud.e.a.a.PeerHttpClient.json(metaInfo(metaRequest(request), request.getString("device"), relay));
		}
		catch (Exception e)
		{
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}

	/** The items of device's metadata answer, fetched through this PC (and the relay unless relay is "OFF"). */
	public static ArrayList<o> answerItems(JSONObject metaInfo, String device, String relay)
	{
		return items(metaInfo, device, relay);
	}

	/** Items made of metadata the client gives: uri, mimeType, title, bookmark; LOCAL ones from the library. */
	public static ArrayList<o> clientItems(JSONArray metaList, String device, String account)
	{
		ArrayList<o> list = new ArrayList<o>();
		for (int i = 0; i < metaList.length(); i++)
		{
			JSONObject m = metaList.getJSONObject(i);
			p local = "LOCAL".equalsIgnoreCase(device) ? pcloud.c.b_2.a(account).e(m.optString("id", m.optString("uri"))) : null;
			if (local != null)
			{
				list.add((o) local);
				continue;
			}
			String mime = m.optString("mimeType");
			o item = new o();
			item.w(m.getString("uri"));
			if (m.has("id"))
				item.setId(m.getString("id"));
			item.a(mime);
			item.setKind(mime.startsWith("image/") ? EntryKind.b : mime.startsWith("audio/") ? EntryKind.d : mime.startsWith("video/") ? EntryKind.c : EntryKind.h);
			item.j(m.optString("title"));
			item.b(m.optLong("bookmark"));
			list.add(item);
		}
		return list;
	}

	/** Writes the play list of the items (M3U: local paths, or URLs) to the file the player is given. */
	public static boolean writePlaylist(ArrayList<o> items, String playerFile, String device, String udn)
	{
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (o item : items)
		{
			m3u.append("#EXTINF:").append(item.F() / 1000).append(',').append(item.q()).append('\n');
			if (item.k() > 0)
				m3u.append("#EXTVLCOPT:start-time=").append(item.k()).append('\n');
			m3u.append(item.uri().isEmpty() ? item.r() : item.uri()).append('\n');
		}
		try
		{
			java.io.File file = new java.io.File(playerFile);
			file.getParentFile().mkdirs();
			java.nio.file.Files.write(file.toPath(), m3u.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Fills the bookmarks of the items from the media server udn. */
	public static void fillBookmarks(ArrayList<o> items, String udn) throws Exception
	{
		a.e.UpnpDevice dev = pcloud.a.j.DeviceRegistry.instance().device(udn);
		for (o item : items)
		{
			ArrayList<a.c.c> found = a.f.d.a.ContentDirectory.browse(dev, item.e(), a.e.BrowseFlag.a, "*", 0, 1, "").objects();
			if (!found.isEmpty())
				item.b(found.get(0).l());
		}
	}

	/** Fills the bookmarks of the items {"items":[ids]} from the library of the device. */
	public static void fillDeviceBookmarks(ArrayList<o> items, JSONObject ids, String device, String relay, String account) throws Exception
	{
		for (o item : items)
		{
			org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(pcloud.e.a.a.PeerHttpClient.url(device,
					pcloud.a.c.a_2.d(), "ON".equals(relay) ? ":8080" : "", "/api/pCloud/device/media/video/clips/" + item.e()));
			item.b(pcloud.e.a.a.PeerHttpClient.json(get).optLong("bookmark"));
		}
	}
}
