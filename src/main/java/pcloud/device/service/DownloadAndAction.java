package pcloud.device.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import pcloud.e.a.a.PeerHttpClient;

/**
 * The download-and-action engine: GET sends a file (or thumbnail) of this PC, of a peer device, of a
 * storage provider or of a URL to the caller, through a cache in pcloud.g.Settings.downloadFolder; POST starts a session
 * (pcloud.a.n.DownloadActionSessions) whose worker downloads the file into that cache for this PC to open.
 */
class DownloadAndAction
{
	/** GET: the thumbnail of a library item of this PC, resized to "WxH" and turned when asked. */
	static Response sendThumbnail(String contentsId, String cache, String rotation, int orientation, String resize, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		try (InputStream in = pcloud.c.b_2.i(contentsId))
		{
			if (in == null)
				return Response.status(Response.Status.NOT_FOUND).build();
			return send(in, rotation, orientation, resize, response);
		}
	}

	/** GET: a file of this PC (its path in Base64, also as contents/file/...), with byte ranges. */
	static Response sendLocalFile(String path, String cache, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		pcloud.a.l.MediaSender.sendFile(local(path), request, response);
		return Response.status(response.getStatus()).build();
	}

	/** GET: a file at an http URL. */
	static Response sendUrlFile(String device, String cache, String fileName, String url, String spName, long mtime, boolean isThumbnail,
			String rotation, String resize, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return send(fetch(url, cache, fileName, mtime), isThumbnail, rotation, 0, resize, request, response);
	}

	/** GET: a file of the user's storage provider, through the storage gateway. */
	static Response sendStorageFile(String cache, String contentsId, String fileName, long fileSize, String spName, String userID, String token,
			long mtime, boolean isThumbnail, String rotation, String resize, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		return send(fetch(storage(spName, userID, contentsId, token), cache, fileName, mtime), isThumbnail, rotation, 0, resize, request,
				response);
	}

	/** GET: a file (or the thumbnail of an item) of a peer device, directly or through the relay. */
	static Response sendPeerFile(String relay, String device, String cache, String fileName, String path, String spName, long mtime,
			boolean isThumbnail, String rotation, int orientation, String resize, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String uri = "/api/pCloud/device/downloadAndAction" + PeerHttpClient.query("relay", "OFF", "device", "LOCAL", "fileID", path, "fileName", fileName,
				"currentTab", "FILE", "rotation", rotation, "orientation", String.valueOf(orientation), "isThumbnail", String.valueOf(isThumbnail),
				"resize", resize, "fileUrl", path);
		return send(fetch(peer(relay, device, uri), cache, fileName, mtime), false, rotation, 0, null, request, response);
	}

	/** POST: downloads a file of a DLNA media server (its http URL) to open it here. */
	static Response startDlna(JSONObject json, String discardable, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		return start(json, first(json).getString("Url"), discardable, "false", request);
	}

	/** POST: downloads a file of a peer device (directly, or through the relay when ON) to open it here. */
	static Response startPeer(JSONObject json, String discardable, HttpServletRequest request, HttpServletResponse response, String relay)
			throws IOException
	{
		JSONObject file = first(json);
		String uri = "/api/pCloud/device/downloadAndAction" + PeerHttpClient.query("relay", "OFF", "device", "LOCAL", "fileID", file.getString("Name"),
				"fileName", file.getString("Name"), "currentTab", "FILE", "rotation", json.getString("rotation"), "fileUrl", file.getString("Url"));
		return start(json, peer(relay, json.getString("device"), uri), discardable, "false", request);
	}

	/** POST: downloads a file of the user's storage provider (with SPName, UserID, token) or at an http URL to open it here. */
	static Response startStorage(JSONObject json, String duplication, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String url = first(json).getString("Url");
		if (!url.toLowerCase().startsWith("http"))
			url = storage(json.getString("SPName"), json.getString("UserID"), url, json.optString("token"));
		return start(json, url, json.getString("discardable"), duplication, request);
	}

	static JSONObject first(JSONObject json)
	{
		return json.getJSONArray("Files").getJSONObject(0);
	}

	static String local(String path)
	{
		return new String(Base64.decodeBase64(path.replaceFirst("^.*contents/file/", "")), StandardCharsets.UTF_8);
	}

	static String storage(String spName, String userId, String fileId, String token)
	{
		return pcloud.a.c.a_2.n() + "/storage/" + enc(spName) + "/" + enc(userId) + "/files/" + enc(fileId) + "?token=" + enc(token);
	}

	static String enc(String s)
	{
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String peer(String relay, String device, String uri)
	{
		return PeerHttpClient.url(device, pcloud.a.c.a_2.d(), "OFF".equalsIgnoreCase(relay) ? null : ":8080", uri);
	}

	/** Opens the source: the answer, or IOException when it is no 200 (j when the relay cannot reach the peer). */
	static CloseableHttpResponse open(String url) throws IOException
	{
		CloseableHttpResponse r = new PeerHttpClient().execute(new HttpGet(url));
		if (r.getStatusLine().getStatusCode() != 200)
		{
			r.close();
			throw new IOException(url + ": " + r.getStatusLine());
		}
		return r;
	}

	/** The cached copy of the URL, fetched again when cache is "no-cache" or the copy is older than mtime. */
	static File fetch(String url, String cache, String fileName, long mtime) throws Exception
	{
		String ext = FilenameUtils.getExtension(fileName);
		File file = new File(pcloud.g.Settings.downloadFolder, a.h.a_2.n(url) + (ext.isEmpty() ? "" : "." + ext));
		if (file.isFile() && !"no-cache".equalsIgnoreCase(cache) && file.lastModified() >= mtime)
			return file;
		try (CloseableHttpResponse r = open(url); InputStream in = r.getEntity().getContent())
		{
			FileUtils.copyInputStreamToFile(in, file);
		}
		return file;
	}

	static Response send(File file, boolean isThumbnail, String rotation, int orientation, String resize, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		if (isThumbnail && resize != null && resize.matches("\\d+x\\d+"))
			try (InputStream in = new FileInputStream(file))
			{
				return send(in, rotation, orientation, resize, response);
			}
		pcloud.a.l.MediaSender.sendFile(file.getPath(), request, response);
		return Response.status(response.getStatus()).build();
	}

	/** Sends an image, resized to "WxH" (at most 3000) and turned by -orientation when rotation is ON. */
	static Response send(InputStream in, String rotation, int orientation, String resize, HttpServletResponse response)
			throws Exception
	{
		response.setContentType("image/jpeg");
		OutputStream out = response.getOutputStream();
		if (resize != null && resize.matches("\\d+x\\d+"))
		{
			String[] wh = resize.split("x");
			pcloud.a.l.ImageScaler.scale(in, out, Math.min(3000, Integer.parseInt(wh[0])), Math.min(3000, Integer.parseInt(wh[1])), "jpg",
					"ON".equalsIgnoreCase(rotation) ? -orientation : 0);
		}
		else
			IOUtils.copy(in, out);
		out.close();
		return Response.ok().build();
	}

	/**
	 * Starts the session of the account: its worker reads the source into the cache, under the file's
	 * name (beside a copy of that name when duplication is "true"). {sessionId, contentUrl, result}.
	 */
	static Response start(JSONObject json, String url, String discardable, String duplication, HttpServletRequest request) throws IOException
	{
		String name = FilenameUtils.getName(first(json).getString("Name"));
		File target = new File(pcloud.g.Settings.downloadFolder, name);
		if ("true".equalsIgnoreCase(duplication))
			target = a.h.a_2.l(target.getPath());
		CloseableHttpResponse source = open(url);
		String sid = UUID.randomUUID().toString();
		String contentUrl = "contents/file/" + Base64.encodeBase64URLSafeString(target.getPath().getBytes(StandardCharsets.UTF_8));
		JSONObject session = new JSONObject().put("id", sid).put("status", "RECEIVING").put("device", json.getString("device"))
				.put("fileName", name).put("cacheFileName", target.getPath()).put("contentUrl", contentUrl).put("discardable", discardable)
				.put("receivedBytes", 0).put("totalBytes", source.getEntity().getContentLength());
		pcloud.a.a.DownloadActionWorker worker = new pcloud.a.a.DownloadActionWorker(session, source, target);
		pcloud.a.n.DownloadActionSessions.add(sid, session, worker, pcloud.a.c.a_2.a(request));
		worker.start();
		return Response.ok(new JSONObject().put("sessionId", sid).put("contentUrl", contentUrl).put("result", "OK"), MediaType.APPLICATION_JSON)
				.build();
	}
}
