package pcloud.a.f;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pcloud.a.n.StorageSessions;

/**
 * Transfers between this PC and a user's storage provider through the storage gateway (upload,
 * download of the files named or of all others, with sessions to resume, cancel and delete), and
 * play of the provider's media on this PC or on a renderer.
 * A storage is named in a body by SPName, UserID and token; its files by Files (the provider's ids).
 */
public class StorageTransfers
{
	private static final Logger log = LoggerFactory.getLogger(StorageTransfers.class);
	static final Map<String, StorageTransferWorker> workers = new ConcurrentHashMap<String, StorageTransferWorker>();

	static Response error(int status, String code)
	{
		return pcloud.g.n.a(Response.Status.fromStatusCode(status), new JSONObject().put("result", code), MediaType.APPLICATION_JSON).build();
	}

	private static boolean empty(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	/** The files of the storage {SPName, UserID, token}: [{id, name, size}]. */
	static JSONArray list(JSONObject storage) throws Exception
	{
		if (pcloud.a.c.a_2.n() == null)
			throw new StorageTransferWorker.Code("-80B310");
		HttpURLConnection c = (HttpURLConnection) new URL(pcloud.a.c.a_2.n() + "/storage/" + StorageStream.enc(storage.getString("SPName")) + "/"
				+ StorageStream.enc(storage.getString("UserID")) + "/files?token=" + StorageStream.enc(storage.optString("token"))).openConnection();
		if (c.getResponseCode() != 200)
			throw new StorageTransferWorker.Code(String.valueOf(c.getResponseCode()));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("files");
	}

	/** The files of the list named by ids, in their order (include), or all others (exclude). */
	static JSONArray pick(JSONArray all, JSONArray ids, boolean include)
	{
		JSONArray chosen = new JSONArray();
		for (int k = 0; k < (include ? ids.length() : 1); k++)
			for (int i = 0; i < all.length(); i++)
				if (include ? ids.get(k).equals(all.getJSONObject(i).getString("id")) : !ids.toList().contains(all.getJSONObject(i).getString("id")))
					chosen.put(all.getJSONObject(i));
		return chosen;
	}

	/** Upload (the body is a library selection or a file selection of the FILE tab) or download (the body names Files). */
	public static Response transfer(String controllerId, String sourceId, String targetId, String deleteAfterUpload, String cName, String sName,
			String tName, String relay, String contents, String direction, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject body;
		try
		{
			body = new JSONObject(contents);
		}
		catch (Exception e)
		{
			return error(400, "-60B311");
		}
		return start(controllerId, sourceId, targetId, deleteAfterUpload, cName, sName, tName, body, direction, true, request);
	}

	/** Download of every file of the storage but those named: <download><SPName/><UserID/><token/><Files><File>id</File>...</Files></download>. */
	public static Response downloadExclude(String controllerId, String sourceId, String targetId, String cName, String sName, String tName, String relay,
			String contents, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject body = new JSONObject();
		try
		{
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(contents)));
			for (String key : new String[] { "SPName", "UserID", "token" })
				if (d.getElementsByTagName(key).getLength() > 0)
					body.put(key, d.getElementsByTagName(key).item(0).getTextContent().trim());
			NodeList files = d.getElementsByTagName("File");
			JSONArray ids = new JSONArray();
			for (int i = 0; i < files.getLength(); i++)
				ids.put(files.item(i).getTextContent().trim());
			body.put("Files", ids);
		}
		catch (Exception e)
		{
			return error(400, "-60B311");
		}
		return start(controllerId, sourceId, targetId, "NO", cName, sName, tName, body, "Download", false, request);
	}

	private static Response start(String controllerId, String sourceId, String targetId, String deleteAfterUpload, String cName, String sName,
			String tName, JSONObject body, String direction, boolean include, HttpServletRequest request)
	{
		String account = pcloud.a.c.a_2.a(request);
		if (empty(controllerId) || empty(sourceId) || empty(targetId) || empty(deleteAfterUpload))
			return error(400, "-60B310");
		if (empty(body.optString("SPName")) || empty(body.optString("UserID")))
			return error(400, "-60B311");
		if (pcloud.a.c.a_2.n() == null)
			return error(400, "-80B310");
		JSONArray files = new JSONArray();
		long total = 0;
		try
		{
			if (direction.equals("Upload"))
			{
				ArrayList<File> local = new ArrayList<File>();
				if (body.has("view"))
					for (Object item : pcloud.a.h.SelectionFiles.files(body, account))
						local.add(new File(((pcloud.a.b.o) item).r()));
				else
					local = pcloud.a.g.FileSelections.files(body);
				for (File f : local)
					if (f.isFile())
						files.put(new JSONObject().put("id", f.getAbsolutePath()).put("name", f.getName()).put("size", f.length()));
			}
			else
				files = pick(list(body), body.getJSONArray("Files"), include);
		}
		catch (StorageTransferWorker.Code e)
		{
			return error(500, e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return error(400, "-60B311");
		}
		if (files.length() == 0)
			return error(406, "-80B311");
		for (int i = 0; i < files.length(); i++)
			total += files.getJSONObject(i).optLong("size");
		String sid = pcloud.a.n.t.a();
		StorageSessions.create(sid, controllerId, sourceId, targetId, cName, sName, tName, deleteAfterUpload, files, account).put("direction", direction)
				.put("SPName", body.getString("SPName")).put("UserID", body.getString("UserID")).put("token", body.optString("token"))
				.put("noOfTotalFiles", files.length()).put("totalBytes", total);
		StorageSessions.save(sid, account);
		run(sid, account);
		return Response.ok(new JSONObject().put("sessionId", sid).put("noOfTotalFiles", files.length()), MediaType.APPLICATION_JSON).build();
	}

	private static synchronized boolean run(String sid, String account)
	{
		if (workers.containsKey(sid))
			return false;
		StorageTransferWorker worker = new StorageTransferWorker(sid, account);
		workers.put(sid, worker);
		worker.start();
		return true;
	}

	/** Stops the session's worker and waits for it. */
	private static void halt(String sid) throws InterruptedException
	{
		StorageTransferWorker worker = workers.remove(sid);
		if (worker != null)
		{
			worker.halt();
			worker.join(10000);
		}
	}

	/** Cancels a session: it stops and is marked DELETED. */
	public static void cancel(String sid) throws InterruptedException
	{
		String account = pcloud.a.c.a_2.f();
		halt(sid);
		JSONObject s = StorageSessions.get(sid, account);
		if (s != null)
		{
			s.put("status", "DELETED").put("stopReason", "CANCEL");
			StorageSessions.save(sid, account);
		}
	}

	/** Deletes a session, its file list and what it had fetched; false when a file cannot be deleted. */
	public static boolean delete(String sid, String account)
	{
		try
		{
			halt(sid);
		}
		catch (InterruptedException e)
		{
			return false;
		}
		JSONObject list = StorageSessions.getFiles(sid, account);
		for (int i = 0; list != null && i < list.getJSONArray("files").length(); i++)
			if (StorageTransferWorker.part(sid, i).exists() && !StorageTransferWorker.part(sid, i).delete())
				return false;
		StorageSessions.delete(sid, account);
		return true;
	}

	/** Resumes a stopped session from where it stopped. */
	public static Response resume(String sid, HttpServletRequest request, HttpServletResponse response)
	{
		String account = pcloud.a.c.a_2.a(request);
		JSONObject s = StorageSessions.get(sid, account);
		if (s == null)
			return error(404, "-80B372");
		if (s.optString("status").matches("COMPLETED|DELETED"))
			return error(400, "-80B374");
		if (pcloud.a.c.a_2.n() == null)
			return error(400, "-80B310");
		if (!run(sid, account))
			return error(400, "-80B374");
		response.setContentLength(0);
		return Response.ok().build();
	}

	/** Stops the running storage transfers of the account (sign-out); they can be resumed. */
	public static void stop(String account) throws InterruptedException
	{
		for (Map.Entry<String, StorageTransferWorker> w : workers.entrySet())
			if (w.getValue().account.equals(account))
			{
				halt(w.getKey());
				JSONObject s = StorageSessions.get(w.getKey(), account);
				s.put("status", "STOPPED").put("stopReason", "PAUSE").put("stopReasonCode", "-910511");
				StorageSessions.save(w.getKey(), account);
			}
	}

	/** Where this PC serves a file of the storage: /api/pCloud/externalService/play/{user}/{provider}/{id}. */
	static String url(JSONObject storage, JSONObject file) throws Exception
	{
		return "http://" + pcloud.a.j.DeviceRegistry.localAddress() + ":" + pcloud.g.Settings.port() + "/api/pCloud/externalService/play/" + StorageStream.enc(storage.getString("UserID"))
				+ "/" + StorageStream.enc(storage.getString("SPName")) + "/"
				+ Base64.encodeBase64URLSafeString(StorageStream.enc(file.getString("id")).getBytes(StandardCharsets.UTF_8)) + "?token="
				+ StorageStream.enc(storage.optString("token"));
	}

	/** Media items of the storage's Files, each played through this PC's /api/pCloud/externalService/play/{user}/{provider}/{id}. */
	static ArrayList<pcloud.a.b.o> items(JSONObject storage) throws Exception
	{
		JSONArray files = pick(list(storage), storage.getJSONArray("Files"), true);
		ArrayList<pcloud.a.b.o> items = new ArrayList<pcloud.a.b.o>();
		for (int i = 0; i < files.length(); i++)
		{
			JSONObject f = files.getJSONObject(i);
			String mime = pcloud.a.b.o.mimeOf(f.getString("name"));
			pcloud.a.b.o item = new pcloud.a.b.o();
			item.w(url(storage, f));
			item.a(mime);
			item.setKind(mime.startsWith("image/") ? pcloud.a.b.EntryKind.b : mime.startsWith("video/") ? pcloud.a.b.EntryKind.c : mime.startsWith("audio/") ? pcloud.a.b.EntryKind.d : pcloud.a.b.EntryKind.h);
			item.j(FilenameUtils.getBaseName(f.getString("name")));
			item.n(String.valueOf(f.optLong("size")));
			items.add(item);
		}
		return items;
	}

	/**
	 * Plays the storage's media {SPName, UserID, token, Files} on this PC: their play list (the URLs
	 * this PC serves them at) goes to the video player's file for videos, else to the music player's.
	 */
	public static Response playMedia(String body, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ArrayList<pcloud.a.b.o> items = items(new JSONObject(body));
			if (items.isEmpty())
				return error(406, "-80B381");
			String player = items.get(0).a().startsWith("video/") ? pcloud.g.Settings.B : pcloud.g.Settings.A;
			if (!pcloud.a.l.MediaJson.writePlaylist(items, player, null, null))
				return error(400, "-60B380");
			return agent("MEDIA_PLAY", player);
		}
		catch (StorageTransferWorker.Code e)
		{
			return error(500, e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return error(400, "-60B380");
		}
	}

	/** Sends the command to the desktop agent: its result, or 500 -7083A1 when the agent can't be reached. */
	static Response agent(String command, String arg) throws InterruptedException
	{
		JSONObject r = asp.d.DesktopAgent.send(command, arg);
		if (r == null)
			return error(500, "-7083A1");
		return Response.ok(new JSONObject().put("result", r.getString("result")), MediaType.APPLICATION_JSON).build();
	}

	/** Plays the storage's media on renderer udn. */
	public static Response playOnRenderer(String udn, String body, HttpServletRequest request, HttpServletResponse response)
	{
		return playOnRenderer(udn, body, true, request, response);
	}

	/** Sets the storage's media as the playlist of renderer udn, and plays it when asked: {currentIndex, items, totalCount, plId}. */
	public static Response playOnRenderer(String udn, String storage, boolean play, HttpServletRequest request, HttpServletResponse response)
	{
		pcloud.a.j.DeviceRegistry manager = pcloud.a.j.DeviceRegistry.instance();
		if (udn == null || manager.renderer(udn) == null)
			return error(400, "-608378");
		try
		{
			ArrayList<pcloud.a.b.o> items = items(new JSONObject(storage));
			if (items.isEmpty())
				return error(406, "-608372");
			pcloud.a.b.Playlist list = new pcloud.a.b.Playlist(items, pcloud.a.b.RepeatMode.a, pcloud.a.b.ShuffleMode.a, udn);
			list.setSource(pcloud.a.b.ItemSource.c);
			manager.setPlaylist(udn, list);
			if (play)
				manager.playPlaylist(udn, list);
			JSONArray array = pcloud.a.l.MediaJson.playlistJson(list);
			return Response.ok(new JSONObject().put("currentIndex", list.currentIndex()).put("items", array).put("totalCount", array.length())
					.put("plId", list.id()), MediaType.APPLICATION_JSON).build();
		}
		catch (a.UpnpFault e)
		{
			return error(400, a.h.a_2.a(e.a(), "play"));
		}
		catch (StorageTransferWorker.Code e)
		{
			return error(500, e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return error(400, "-708373");
		}
	}

	/** Opens a file of the storage {SPName, UserID, token, Files:[id]} on this PC: fetched, then handed to the agent. */
	public static Response playFile(String body, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject storage = new JSONObject(body);
			JSONArray files = pick(list(storage), storage.getJSONArray("Files"), true);
			if (files.length() == 0)
				return error(404, "-80B381");
			File file = new File(pcloud.g.Settings.downloadFolder, new File(files.getJSONObject(0).getString("name")).getName());
			file.getParentFile().mkdirs();
			file.delete();
			new StorageTransferWorker(null, null).get(StorageStream.url(StorageTransferWorker.info(storage, files.getJSONObject(0).getString("id")), null), file, null);
			return agent("FILE_PLAY", file.getAbsolutePath());
		}
		catch (StorageTransferWorker.Code e)
		{
			return error(500, e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return error(400, "-60B380");
		}
	}
}
