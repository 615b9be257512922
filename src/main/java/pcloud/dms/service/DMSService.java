/*
 * Exposes a JAX-RS resource under /DMS that drives the local media server and its UPnP clients,
 * queries remote media servers, and starts and manages download sessions from them. The local and
 * client endpoints pass straight through to the shared MediaServerManager singleton and wrap its
 * answers in JSON. The remote list endpoints build a UPnP ContentDirectory search string from a
 * JSON body: a media class, an include or exclude list of object ids, and for list.meta a sort and
 * page window. Browsing walks containers through Base64 URL-safe object ids and adds a ".." row
 * below the root. Failures go through errorResponse, which returns a JSON "result" code with a
 * chosen HTTP status.
 */
package pcloud.dms.service;

import a.DeviceDescription;
import a.f.BrowseResult;
import a.UpnpFault;

import com.sec.allshare.ERROR;
import com.sec.allshare.local.ClientInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.soap.SOAPException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.FileNames;

/**
 * The manager, registry and continuousPlay flag are static, so every instance of this resource
 * shares them; only clientLock belongs to a single instance.
 */
@Path("/DMS")
public class DMSService {
	private static Logger logger = LoggerFactory.getLogger(DMSService.class);
	private static pcloud.g.MediaServerManager dmsManager = pcloud.g.MediaServerManager.instance();
	private static pcloud.a.j.DeviceRegistry deviceManager = pcloud.a.j.DeviceRegistry.instance();
	/**
	 * Kept only in this static field: setContinuouPlay writes it and getContinuouPlay reads it, so
	 * its value is shared by all requests.
	 */
	private static boolean continuousPlay = false;

	/**
	 * Because this lock is an instance field, it only serialises getClientList calls that run on
	 * the same DMSService object.
	 */
	private Object clientLock = new Object();

	// CLIENTS
	@GET
	@Path("/clients")
	@Produces("application/json")
	public JSONObject getClientList() {
		// Builds one JSON row per known client under clientLock, then adds allowedCount outside
		// the lock, so the count is read separately from the list and may come from a later
		// moment.
		JSONObject ret = new JSONObject();
		JSONObject client = null;

		JSONArray arr = new JSONArray();
		synchronized (clientLock) {
			ArrayList<ClientInfo> clients = dmsManager.clients();
			for (ClientInfo c : clients) {
				client = new JSONObject();
				client.put("name", c.getUserAgent());
				client.put("ip", c.getAddress());
				client.put("port", c.getPort());
				client.put("mac", c.getMAC());
				client.put("allowed", c.isAllowed());
				arr.put(client);
			}
		}
		ret.put("allowedCount", dmsManager.allowedCount());
		ret.put("clients", arr);
		return ret;
	}

	/**
	 * A missing mac skips the manager and reports INVALID_ARGUMENT; otherwise the ERROR value
	 * returned by allow is sent back as text together with the new allowed count.
	 */
	@POST
	@Path("/clients/allow")
	@Produces("application/json")
	public Response allowClient(@QueryParam("mac") String mac) {
		JSONObject ret = new JSONObject();
		ERROR allowres = ERROR.FAIL;
		if (mac == null)
			allowres = ERROR.INVALID_ARGUMENT;
		else
			allowres = dmsManager.allow(mac);
		ret.put("allowedCount", dmsManager.allowedCount());
		ret.put("result", allowres.toString());
		return Response.ok(ret).build();
	}

	/**
	 * Without a mac every client is denied; an empty mac is still passed to deny. The result is
	 * always SUCCESS, whatever the manager did.
	 */
	@POST
	@Path("/clients/deny")
	@Produces("application/json")
	public Response denyClient(@QueryParam("mac") String mac) {
		JSONObject ret = new JSONObject();
		if (mac == null)
			dmsManager.denyAll();
		else
			dmsManager.deny(mac);
		ret.put("allowedCount", dmsManager.allowedCount());
		ret.put("result", ERROR.SUCCESS);
		return Response.ok(ret).build();
	}

	/**
	 * Unlike denyClient, both a null and an empty mac fall through to forgetAll, so an empty query
	 * value clears every remembered client.
	 */
	@POST
	@Path("/clients/delete")
	@Produces("application/json")
	public Response deleteClient(@QueryParam("mac") String mac) {
		if (mac != null && !mac.isEmpty()) {
			dmsManager.forget(mac);
		} else {
			dmsManager.forgetAll();
		}
		JSONObject ret = new JSONObject();
		ret.put("result", "SUCCESS");
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	// LOCAL
	@GET
	@Path("/local/continuousPlay")
	@Produces("application/json")
	public Response getContinuouPlay() {
		// Reports the static flag as {"continuous": true|false}; it is false until a POST sets it.
		JSONObject ret = new JSONObject();
		ret.put("continuous", continuousPlay);
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * A missing or unparsable enable parameter is bound by JAX-RS as false, which turns the flag
	 * off.
	 */
	@POST
	@Path("/local/continuousPlay")
	@Produces("application/json")
	public Response setContinuouPlay(@QueryParam("enable") boolean enable) {
		continuousPlay = enable;
		return Response.ok().build();
	}

	/**
	 * Maps the manager's visibility to the strings "visible" or "hidden", the same two words
	 * setDMSMode accepts.
	 */
	@GET
	@Path("/local/mode")
	@Produces("application/json")
	public Response getDMSMode() {
		JSONObject ret = new JSONObject();
		boolean enable = dmsManager.isVisible();
		ret.put("mode", enable ? "visible" : "hidden");
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Only "visible" or "hidden" (any case) change the mode. Any other word leaves result false,
	 * and a null mode throws inside the try, is caught and is reported as FAIL.
	 */
	@POST
	@Path("/local/mode")
	@Produces("application/json")
	public Response setDMSMode(@QueryParam("mode") String mode) {
		boolean result = false;
		try {
			if (mode.equalsIgnoreCase("visible")) {
				dmsManager.show();
				result = true;
			} else if (mode.equalsIgnoreCase("hidden")) {
				dmsManager.hide();
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		JSONObject ret = new JSONObject();
		ret.put("result", result ? "SUCCESS" : "FAIL");
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Lists the manager's folder paths as a JSON array; a JSONException on put is swallowed, which
	 * would leave the "folders" key out of the reply.
	 */
	@GET
	@Path("/local/folders")
	public Response getFolders() {
		JSONObject ret = new JSONObject();
		JSONArray arr = new JSONArray();
		for (String path : dmsManager.folders()) {
			arr.put(path);
		}
		try {
			ret.put("folders", arr);
		} catch (JSONException e) {
		}
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Returns both the general status and the scan status; if either put fails the reply holds
	 * only the keys set before the failure.
	 */
	@GET
	@Path("/local/status")
	public Response getStatus() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", dmsManager.status());
			ret.put("scan", dmsManager.scanStatus());
		} catch (JSONException e) {
		}
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * The whole raw request body is taken as the folder path, with no trimming or decoding.
	 */
	@POST
	@Path("/local/folders/add")
	public Response addFolder(String folderPath) {
		dmsManager.addFolder(folderPath);
		return Response.ok().build();
	}

	/**
	 * The flag is true only for "true" in any case; every other value passes false.
	 */
	@POST
	@Path("/local/popup")
	public Response setPopupMode(@QueryParam("mode") String mode) {
		pcloud.a.c.a_2.b(mode.equalsIgnoreCase("true"));
		return Response.ok().build();
	}

	/**
	 * If put throws, the reply is an empty JSON object rather than an error.
	 */
	@GET
	@Path("/local/popup")
	@Produces("application/json")
	public Response getPopupMode() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("mode", pcloud.a.c.a_2.c());
		} catch (JSONException e) {
		}
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Same raw-body convention as addFolder: the body text is the path handed to removeFolder.
	 */
	@POST
	@Path("/local/folders/remove")
	public Response removeFolder(String folderPath) {
		dmsManager.removeFolder(folderPath);
		return Response.ok().build();
	}

	/**
	 * The raw body names the folder to rescan; the reply is 200 without waiting on any scan
	 * result.
	 */
	@POST
	@Path("/local/folders/rescan")
	public Response rescanFolder(String folderPath) {
		dmsManager.rescan(folderPath);
		return Response.ok().build();
	}

	/**
	 * Takes no input and always answers 200 with an empty body.
	 */
	@POST
	@Path("/local/folders/clear")
	public Response clearFolders() {
		dmsManager.clearFolders();
		return Response.ok().build();
	}

	/**
	 * Returns id, udn and friendlyName; a failing put stops the remaining keys from being added.
	 */
	@GET
	@Path("/local/info")
	@Produces("application/json")
	public Response getInfo() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("id", dmsManager.id());
			ret.put("udn", dmsManager.udn());
			ret.put("friendlyName", dmsManager.name());
		} catch (JSONException e) {
		}
		return Response.ok(ret, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * The raw body becomes the new name; the reply carries no confirmation of what the manager
	 * stored.
	 */
	@POST
	@Path("/local/name")
	public Response setFriendlyName(String friendlyName) {
		dmsManager.rename(friendlyName);
		return Response.ok().build();
	}

	// REMOTE
	@Path("/servers")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServers(@Context HttpServletRequest request, @Context HttpServletResponse response) {

		// Triggers a server search and then reads whatever servers the registry holds at that
		// point; each entry is cast to RemoteMediaServer to read its name and search and sort
		// capabilities.
		deviceManager.searchServers();

		JSONArray jsonArray = new JSONArray();
		for (Iterator iterator = deviceManager.servers().iterator(); iterator.hasNext();) {
			DeviceDescription entry = (DeviceDescription) iterator.next();
			a.a.a.RemoteMediaServer server = (a.a.a.RemoteMediaServer) entry;
			JSONObject obj = new JSONObject();
			obj.put("udn", server.udn());
			obj.put("name", server.name());
			obj.put("SearchCaps", server.searchCapabilities());
			obj.put("SortCaps", server.sortCapabilities());
			jsonArray.put(obj);
		}

		return Response.ok(jsonArray, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Expects {"udn", "items": {"view", "depth1": {"status", "items": [ids]}}} and returns the ids
	 * of matching objects as a JSON array; an empty udn returns an empty array without contacting
	 * any device.
	 */
	@Path("/media/list")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getList(String jsonString, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONArray jsonArray = new JSONArray();

		JSONObject bodyObj = new JSONObject(jsonString);
		String udn = bodyObj.getString("udn");

		if (udn != null && !udn.isEmpty()) {
			a.e.UpnpDevice remoteDevice = deviceManager.device(udn);

			JSONObject itemsObj = bodyObj.getJSONObject("items");
			String view = itemsObj.getString("view");

			// The selection holds status ("EXCLUDE" switches to not-equal tests) and the ordered
			// id list that the filter below is built from.
			ListSelection dmsFilter = new ListSelection(this);
			JSONObject depth1Obj = itemsObj.getJSONObject("depth1");
			dmsFilter.status = depth1Obj.getString("status");
			JSONArray items = depth1Obj.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				dmsFilter.ids.add(items.getString(i));
			}

			// Searches start at container "0", the ContentDirectory root, so matches are drawn
			// from the whole server.
			String folderId = "0";
			StringBuilder query = new StringBuilder();

			// view picks the UPnP class tree to search: SONG audio, IMAGE image, CLIP video.
			if (view.equalsIgnoreCase("SONG")) {
				query.append("upnp:class derivedfrom \"object.item.audioItem\"");
			} else if (view.equalsIgnoreCase("IMAGE")) {
				query.append("upnp:class derivedfrom \"object.item.imageItem\"");
			} else if (view.equalsIgnoreCase("CLIP")) {
				query.append("upnp:class derivedfrom \"object.item.videoItem\"");
			}

			// Include mode ORs equality tests; EXCLUDE mode ANDs inequality tests so that every
			// listed id is ruled out.
			String searchFormat = "@id = \"%s\" or ";
			String lastSearchFormat = "@id = \"%s\")";
			if (dmsFilter.status.equalsIgnoreCase("EXCLUDE")) {
				searchFormat = "@id != \"%s\" and ";
				lastSearchFormat = "@id != \"%s\")";
			}

			// The id group is appended to the class test with "and", so for ids [x, y] in include
			// mode the query ends with ' and (@id = "x" or @id = "y")'.
			StringBuilder filterStr = new StringBuilder(" and (");

			int i = 0;

			// The loop writes all ids but the last with the joining format and leaves i at size-1,
			// so the last id is written with the closing format and no trailing "or"/"and".
			for (i = 0; i < dmsFilter.ids.size() - 1; ++i) {
				filterStr.append(String.format(searchFormat, escapeSearchValue(dmsFilter.ids.get(i))));
			}
			// with no ids, @id = "" selects nothing and @id != "" everything
			filterStr.append(String.format(lastSearchFormat, escapeSearchValue(dmsFilter.ids.isEmpty() ? "" : dmsFilter.ids.get(i))));

			query.append(filterStr);

			BrowseResult result = null;
			try {
				// Start index 0 with count 0 asks the server for all matches in one call, which is
				// what lets this endpoint return every id without paging.
				result = a.f.d.a.ContentDirectory.search(remoteDevice, folderId, query.toString(), "*", 0, 0, "");
			} catch (UpnpFault e) {
				// A UPnP fault is mapped to an error code from the fault's value and returned as
				// 400.
				return errorResponse(a.h.a_2.a(e.a(), ""), Status.BAD_REQUEST.getStatusCode(), request, response);
			}
			ArrayList<a.c.c> mlist = result.objects();

			for (a.c.c media : mlist) {
				jsonArray.put(media.a());
			}

			return Response.ok(jsonArray, MediaType.APPLICATION_JSON).build();
		} // if udn
		return Response.ok(jsonArray, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Builds the same class and id query as getList and returns only how many objects matched and
	 * a summed "size" over their primary res entries, not the objects.
	 */
	@Path("/media/list.info")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getListInfo(String jsonString, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONObject retjson = new JSONObject();

		JSONObject bodyObj = new JSONObject(jsonString);
		String udn = bodyObj.getString("udn");

		if (udn != null && !udn.isEmpty()) {
			a.e.UpnpDevice remoteDevice = deviceManager.device(udn);

			JSONObject itemsObj = bodyObj.getJSONObject("items");
			String view = itemsObj.getString("view");

			ListInfoSelection dmsInfo = new ListInfoSelection(this);
			JSONObject depth1Obj = itemsObj.getJSONObject("depth1");
			dmsInfo.status = depth1Obj.getString("status");
			JSONArray items = depth1Obj.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				dmsInfo.ids.add(items.getString(i));
			}

			String folderId = "0";
			StringBuilder query = new StringBuilder();

			if (view.equalsIgnoreCase("SONG")) {
				query.append("upnp:class derivedfrom \"object.item.audioItem\"");
			} else if (view.equalsIgnoreCase("IMAGE")) {
				query.append("upnp:class derivedfrom \"object.item.imageItem\"");
			} else if (view.equalsIgnoreCase("CLIP")) {
				query.append("upnp:class derivedfrom \"object.item.videoItem\"");
			}

			String searchFormat = "@id = \"%s\" or ";
			String lastSearchFormat = "@id = \"%s\")";
			if (dmsInfo.status.equalsIgnoreCase("EXCLUDE")) {
				searchFormat = "@id != \"%s\" and ";
				lastSearchFormat = "@id != \"%s\")";
			}

			StringBuilder filterStr = new StringBuilder(" and (");
			int i = 0;

			for (i = 0; i < dmsInfo.ids.size() - 1; ++i) {
				filterStr.append(String.format(searchFormat, escapeSearchValue(dmsInfo.ids.get(i))));
			}

			// with no ids, @id = "" selects nothing and @id != "" everything
			filterStr.append(String.format(lastSearchFormat, escapeSearchValue(dmsInfo.ids.isEmpty() ? "" : dmsInfo.ids.get(i))));

			query.append(filterStr);

			BrowseResult result = null;
			try {
				result = a.f.d.a.ContentDirectory.search(remoteDevice, folderId, query.toString(), "*", 0, 0, "");
			} catch (UpnpFault e) {
				return errorResponse(a.h.a_2.a(e.a(), ""), Status.BAD_REQUEST.getStatusCode(), request, response);
			}
			ArrayList<a.c.c> mlist = result.objects();

			// totalsize adds up the value returned for each object's first res, so for three
			// matches returning 100, 200 and 0 the reply size is 300.
			long totalsize = 0;
			for (a.c.c media : mlist) {
				totalsize += AllShareService.a(media.u().a(), 0);
			}

			// count uses the server's returned count rather than the length of the parsed object
			// list.
			retjson.put("count", result.returned());
			retjson.put("size", totalsize);

			return Response.ok(retjson, MediaType.APPLICATION_JSON).build();
		} // if udn
		return Response.ok(retjson, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Same query as getList plus "sort", "start" and "maxItems" from the body; replies with one
	 * page of items, count, summed size and first/last page flags as strings.
	 */
	@Path("/media/list.meta")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getListMeta(String jsonString, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONObject retjson = new JSONObject();

		JSONObject bodyObj = new JSONObject(jsonString);
		String udn = bodyObj.getString("udn");

		if (udn != null && !udn.isEmpty()) {
			a.e.UpnpDevice remoteDevice = deviceManager.device(udn);

			// sort, start and maxItems are read with getString/getInt, so a body missing any of
			// them throws a JSONException instead of falling back to defaults.
			String sort = bodyObj.getString("sort");
			int startIndex = bodyObj.getInt("start");
			int maxResults = bodyObj.getInt("maxItems");

			JSONObject itemsObj = bodyObj.getJSONObject("items");
			String view = itemsObj.getString("view");

			ListMetaSelection dmsFilter = new ListMetaSelection(this);
			JSONObject depth1Obj = itemsObj.getJSONObject("depth1");
			dmsFilter.status = depth1Obj.getString("status");
			JSONArray items = depth1Obj.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				dmsFilter.ids.add(items.getString(i));
			}

			String folderId = "0";
			StringBuilder query = new StringBuilder();

			if (view.equalsIgnoreCase("SONG")) {
				query.append("upnp:class derivedfrom \"object.item.audioItem\"");
			} else if (view.equalsIgnoreCase("IMAGE")) {
				query.append("upnp:class derivedfrom \"object.item.imageItem\"");
			} else if (view.equalsIgnoreCase("CLIP")) {
				query.append("upnp:class derivedfrom \"object.item.videoItem\"");
			}

			String searchFormat = "@id = \"%s\" or ";
			String lastSearchFormat = "@id = \"%s\")";
			if (dmsFilter.status.equalsIgnoreCase("EXCLUDE")) {
				searchFormat = "@id != \"%s\" and ";
				lastSearchFormat = "@id != \"%s\")";
			}

			StringBuilder filterStr = new StringBuilder(" and (");

			int i = 0;

			for (i = 0; i < dmsFilter.ids.size() - 1; ++i) {
				filterStr.append(String.format(searchFormat, escapeSearchValue(dmsFilter.ids.get(i))));
			}
			// with no ids, @id = "" selects nothing and @id != "" everything
			filterStr.append(String.format(lastSearchFormat, escapeSearchValue(dmsFilter.ids.isEmpty() ? "" : dmsFilter.ids.get(i))));

			query.append(filterStr);

			StringBuilder sortBuilder = new StringBuilder();
			// Sort names map to UPnP sort criteria, "+" ascending and "-" descending; RECENT and
			// OLD are aliases for DESC_DATE and ASC_DATE. An unknown name leaves the criteria
			// empty.
			switch (sort.toUpperCase()) {
			case "ATOZ":
				sortBuilder.append("+dc:title");
				break;
			case "ZTOA":
				sortBuilder.append("-dc:title");
				break;
			case "DESC_TIME":
				sortBuilder.append("-res@duration");
				break;
			case "ASC_TIME":
				sortBuilder.append("+res@duration");
				break;
			case "DESC_ALBUM":
				sortBuilder.append("-upnp:album");
				break;
			case "ASC_ALBUM":
				sortBuilder.append("+upnp:album");
				break;
			case "DESC_ARTIST":
				sortBuilder.append("-dc:creator");
				break;
			case "ASC_ARTIST":
				sortBuilder.append("+dc:creator");
				break;
			case "DESC_GENRE":
				sortBuilder.append("-upnp:genre");
				break;
			case "ASC_GENRE":
				sortBuilder.append("+upnp:genre");
				break;
			case "RECENT":
			case "DESC_DATE":
				sortBuilder.append("-dc:date");
				break;
			case "OLD":
			case "ASC_DATE":
				sortBuilder.append("+dc:date");
				break;

			} // switch

			// a negative maxItems pages backwards from the start index, at most back to 0; from
			// start 0 the page is empty
			boolean nothingBefore = maxResults < 0 && startIndex == 0;
			// Examples: start 10, maxItems -4 gives pageStart 6 and count 4 (items 6 to 9); start
			// 2, maxItems -5 gives pageStart 0 and count 2; start 0, maxItems -3 gives count 0.
			int pageStart = startIndex;
			if (maxResults < 0) {
				pageStart = Math.max(pageStart + maxResults, 0);
				maxResults = startIndex - pageStart;
			}

			BrowseResult result = null;
			try {
				// The sort is sent only if the device reports it can sort by it, otherwise "" asks
				// for the server's own order.
				result = a.f.d.a.ContentDirectory.search(remoteDevice, folderId, query.toString(), "*", pageStart, maxResults, remoteDevice.canSort(sortBuilder.toString()) ? sortBuilder.toString() : "");
			} catch (UpnpFault e) {
				return errorResponse(a.h.a_2.a(e.a(), ""), Status.BAD_REQUEST.getStatusCode(), request, response);
			}
			// A count of 0 would ask the server for every match, so the start-0 backward case
			// replaces the result with an empty list while keeping total and updateId for the page
			// flags.
			if (nothingBefore)
				result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());

			int totalCount = result.total();
			int returnCount = result.returned();
			// First page means the window starts at 0; last page means the window end (pageStart +
			// returned) reaches the server's total, e.g. 40 + 10 >= 50.
			String firstpage = (pageStart == 0) ? "true" : "false";
			String lastpage = ((pageStart + returnCount) >= totalCount) ? "true" : "false";

			long totalsize = 0;

			JSONArray jsonArray = new JSONArray();
			// index is 1-based in the full result, so a page starting at 20 numbers its items 21,
			// 22 and so on.
			int index = pageStart + 1;
			for (a.c.c media : result.objects()) {
				JSONObject json = new JSONObject();
				json.put("id", media.a());
				json.put("thumbnailUri", media.e().value);
				json.put("index", index++);
				json.put("uri", media.u().d());
				json.put("title", media.d());
				json.put("id", media.a());
				jsonArray.put(json);

				totalsize += AllShareService.a(media.u().a(), 0);
			}
			retjson.put("items", jsonArray);
			retjson.put("count", result.returned());
			retjson.put("size", totalsize);
			retjson.put("isFirstpage", firstpage);
			retjson.put("isLastpage", lastpage);

			return Response.ok(retjson, MediaType.APPLICATION_JSON).build();
		} // if udn
		return Response.ok(retjson, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Validates the udn and type, drops items whose "size" is not positive, creates a download
	 * session and starts a daemon worker thread for it; the reply carries the new sessionId.
	 */
	@POST
	@Path("/download")
	@Consumes("application/json")
	@Produces("application/json")
	public Response download(String jsonString, @QueryParam("sName") String sName, @QueryParam("tName") String tName, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		// The value derived from the request here scopes the session to its caller; the session
		// lookup, save and delete calls in this class all pass it along with the session id.
		String account = pcloud.a.c.a_2.a(request);

		String sessionId = null;
		try {
			JSONObject bodyObj = new JSONObject(jsonString);

			String udn = bodyObj.getString("udn");
			String type = bodyObj.getString("type");

			a.e.UpnpDevice device = deviceManager.device(udn);
			// An unknown udn and an unsupported type both answer with the same code and 400, so
			// the client cannot tell them apart from the code.
			if (device == null) {
				return errorResponse("-708300", Status.BAD_REQUEST.getStatusCode(), request, response);
			}

			// check type conditions
			if (!type.equalsIgnoreCase("PHOTO") && !type.equalsIgnoreCase("MUSIC") && !type.equalsIgnoreCase("VIDEO") && !type.equalsIgnoreCase("FILE")) {
				return errorResponse("-708300", Status.BAD_REQUEST.getStatusCode(), request, response);
			}

			JSONArray bodyArr = bodyObj.getJSONArray("items");

			// filter 0 size item
			JSONArray filterd = new JSONArray();
			for (int i = 0; i < bodyArr.length(); i++) {
				JSONObject fileObj = bodyArr.getJSONObject(i);
				// getLong throws when an item lacks "size", and the JSONException handler turns
				// that into a 400 for the whole request.
				long size = fileObj.getLong("size");

				if (size > 0)
					filterd.put(fileObj);
			}

			// If every item had size 0 or less there is nothing to fetch, and the request is
			// refused with 406 before any session is made.
			if (filterd.length() == 0) {
				return errorResponse("-708303", Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
			}

			// The worker gets the filtered list, while the session record stores the original list
			// below, so zero-size items stay visible in the session but are never downloaded.
			bodyObj.put("items", filterd); // replace new JSONArray

			// A null id means the session could not be created; no thread is started in that case.
			sessionId = pcloud.a.n.DmsDownloadSessions.create(account, "", udn, "", "PC", sName, tName, 1, type);
			if (sessionId == null) {
				return errorResponse("-708300", Status.BAD_REQUEST.getStatusCode(), request, response);
			}

			JSONObject originalObj = new JSONObject(jsonString);

			JSONArray items = originalObj.getJSONArray("items");
			pcloud.a.n.DmsDownloadSessions.setItems(sessionId, items, account);

			pcloud.a.d.DmsDownloadThread dmsDownThread = new pcloud.a.d.DmsDownloadThread(bodyObj, sessionId, false, account);
			// The thread is registered under the session id before it starts, so abortDownload can
			// find it from the moment the reply is sent.
			pcloud.a.d.DmsDownloadThread.register(sessionId, dmsDownThread);
			dmsDownThread.setName("DmsDownloadThread");
			dmsDownThread.setDaemon(true);
			dmsDownThread.start();

			JSONObject retObj = new JSONObject();

			retObj.put("sessionId", sessionId);
			retObj.put("result", "OK");

			return Response.ok(retObj, MediaType.APPLICATION_JSON).build();
		} catch (JSONException je) {
			logger.error(je.getMessage(), je);
			pcloud.a.d.DmsDownloadThread.remove(sessionId);
			return errorResponse("-708300", Status.BAD_REQUEST.getStatusCode(), request, response);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			pcloud.a.d.DmsDownloadThread.remove(sessionId);
			return errorResponse("-708304", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
	}

	/**
	 * Returns the stored session JSON for this caller; an unknown session, or one belonging to
	 * another caller, gets an error code with 500.
	 */
	@GET
	@Path("/download/sessions/{sessionId}")
	public Response getDownloadSession(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		String account = pcloud.a.c.a_2.a(request);
		JSONObject json = pcloud.a.n.DmsDownloadSessions.get(sessionId, account);
		if (json != null) {
			try {
				// With Connection: close the length is set from the two-space indented UTF-8 form
				// of the JSON.
				String connection = request.getHeader("Connection");
				if ("close".equalsIgnoreCase(connection)) {
					String jsonString = json.toString(2);
					response.setContentLength(jsonString.getBytes(StandardCharsets.UTF_8).length);
				}
			} catch (Exception e) {
			}

			return Response.ok(json, MediaType.APPLICATION_JSON).build();
		}
		return errorResponse("-708304", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
	}

	/**
	 * Resumes a session only if its status is exactly "STOPPED"; any other status, like a missing
	 * session, answers 404.
	 */
	@PUT
	@Path("/download/sessions/{sessionId}")
	public Response resumeDownloadPut(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		String account = pcloud.a.c.a_2.a(request);

		JSONObject sessionObj = pcloud.a.n.DmsDownloadSessions.get(sessionId, account);

		if (sessionObj == null) {
			logger.error("Fail to find session");
			return Response.status(Status.NOT_FOUND).build();
		}

		String status = sessionObj.getString("status");
		if (!status.equals("STOPPED")) {
			logger.error(new StringBuilder("Session status is wrong:").append(status).toString());
			return Response.status(Status.NOT_FOUND).build();
		}

		// A null body and true flag make the worker take its work from the stored session rather
		// than from a request.
		pcloud.a.d.DmsDownloadThread resumeThread = new pcloud.a.d.DmsDownloadThread(null, sessionId, true, account);
		resumeThread.setName("ResumeDmsDownThread");
		resumeThread.setDaemon(true);
		resumeThread.start();

		pcloud.a.d.DmsDownloadThread.register(sessionId, resumeThread);

		return Response.ok().build();
	}

	/**
	 * Like the PUT variant but first checks that the source device is still known; if it is not,
	 * the session is saved again as stopped for a network reason and no thread starts.
	 */
	@POST
	@Path("/download/sessions/{sessionId}")
	public Response resumeDownload(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		String account = pcloud.a.c.a_2.a(request);

		JSONObject sessionObj = pcloud.a.n.DmsDownloadSessions.get(sessionId, account);

		if (sessionObj == null) {
			logger.error("Fail to find session");
			return Response.status(Status.NOT_FOUND).build();
		}

		String status = sessionObj.getString("status");
		if (!status.equals("STOPPED")) {
			logger.error(new StringBuilder("Session status is wrong:").append(status).toString());
			return Response.status(Status.NOT_FOUND).build();
		}

		String sourceId = sessionObj.getString("sourceId");
		if (deviceManager.device(sourceId) == null) {
			sessionObj.put("status", "STOPPED");
			sessionObj.put("stopReason", "NETWORK");
			sessionObj.put("stopReasonCode", "-708334");

			pcloud.a.n.DmsDownloadSessions.save(sessionId, account);
		} else {
			pcloud.a.d.DmsDownloadThread resumeThread = new pcloud.a.d.DmsDownloadThread(null, sessionId, true, account);
			resumeThread.setName("ResumeDmsDownThread");
			resumeThread.setDaemon(true);
			resumeThread.start();

			pcloud.a.d.DmsDownloadThread.register(sessionId, resumeThread);
		}

		// Both branches answer 200, so a caller must read the session afterwards to see whether
		// the resume started or was marked as a network stop.
		return Response.ok().build();
	}

	/**
	 * Stops and waits for the worker before deleting the session, so the record is removed only
	 * after the thread has ended or the wait was interrupted.
	 */
	@DELETE
	@Path("/download/sessions/{sessionId}")
	public Response abortDownload(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/DMS/download/sessions/{sessionId} (start)");

		String account = pcloud.a.c.a_2.a(request);

		try {
			// remove both takes the thread out of the registry and returns it; when no thread is
			// registered the session is still deleted.
			pcloud.a.d.DmsDownloadThread dmsdownload = pcloud.a.d.DmsDownloadThread.remove(sessionId);
			if (dmsdownload != null) {
				dmsdownload.halt();
				dmsdownload.join();
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("ABORT DOWNLOAD : Thread Stopped");

		boolean ret = pcloud.a.n.DmsDownloadSessions.delete(sessionId, account);

		logger.info("/DMS/download/sessions/{sessionId} (end)");

		if (ret) {
			return Response.ok().build();
		}
		return errorResponse("-708304", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
	}

	/**
	 * Deletes only the stored session info and leaves any running thread alone; it answers 200
	 * even when the delete reports false.
	 */
	@DELETE
	@Path("/download/sessions/{sessionId}/sessionInfo")
	public Response deleteDownloadSession(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/DMS/download/sessions/{sessionId}/sessionInfo (start)");

		String account = pcloud.a.c.a_2.a(request);

		boolean ret = pcloud.a.n.DmsDownloadSessions.delete(sessionId, account);

		logger.info(new StringBuilder("Delete session result=").append(ret).toString());
		logger.info("/DMS/download/sessions/{sessionId}/sessionInfo (end)");

		return Response.ok().build();
	}

	/**
	 * Browses the server's root: the empty uri makes browseDirectory keep object id "0". A UPnP
	 * fault here is answered with 500, whereas the {uri} variant answers the same fault with 400.
	 */
	@GET
	@Path("/browse/")
	public Response browse(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int startIndex, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/DMS/browse (start)");

		a.e.UpnpDevice device = deviceManager.device(udn);
		if (device == null) {
			return errorResponse("-608378", Status.BAD_REQUEST.getStatusCode(), request, response);
		}

		try {
			JSONObject json = browseDirectory(device, "", sort, startIndex, maxItems);

			logger.info("/DMS/browse (end)");

			return Response.ok(json, MediaType.APPLICATION_JSON).build();
		} catch (UpnpFault e) {
			String errorcode = a.h.a_2.a(e.a(), "");

			logger.error(String.format("[UPnPException] %s - %s : %s (%s)", device.name(), e.a(), e.b(), errorcode));

			return errorResponse(errorcode, Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		} catch (SOAPException e) {
			logger.error(e.getMessage());
			return errorResponse("-6111C0", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
	}

	/**
	 * uri is the Base64 URL-safe object id that browseDirectory emits for directory rows and for
	 * "..", so a client follows links by putting that value in this path.
	 */
	@GET
	@Path("/browse/{uri}")
	public Response browse(@PathParam("uri") String uri, @QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int startIndex, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/DMS/browse/{uri}(start)");

		a.e.UpnpDevice device = deviceManager.device(udn);
		if (device == null) {
			return errorResponse("-608378", Status.BAD_REQUEST.getStatusCode(), request, response);
		}

		try {
			JSONObject json = browseDirectory(device, uri, sort, startIndex, maxItems);

			logger.info("/DMS/browse/{uri}(end)");

			return Response.ok(json, MediaType.APPLICATION_JSON).build();
		} catch (UpnpFault e) {
			String errorcode = a.h.a_2.a(e.a(), "");

			logger.error(String.format("[UPnPException] %s - %s : %s (%s)", device.name(), e.a(), e.b(), errorcode));

			return errorResponse(errorcode, Status.BAD_REQUEST.getStatusCode(), request, response);
		} catch (SOAPException e) {
			logger.error(new StringBuilder("[SOAPException] ").append(e.getMessage()).toString());
			return errorResponse("-6111C0", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
	}

	/**
	 * Turns a Base64 object id into one page of ContentDirectory children with UI-ready rows. A
	 * non-empty id is first queried to confirm it answers and to learn its parent for the ".."
	 * row; the page window is then adjusted for negative counts and for the ".." slot before the
	 * children are fetched and sorted by MIME into image, audio and video rows.
	 */
	private JSONObject browseDirectory(a.e.UpnpDevice device, String base64dir, String sort, int iStartIndex, int iMaxItems) throws UpnpFault, SOAPException {
		String id = "0";

		String parentDir = "0";
		String sortBy = "";

		StringBuilder sortCriteria = new StringBuilder();
		// Unlike getListMeta, this mapping also knows DESC_SIZE and ASC_SIZE but has no album,
		// artist, genre or DESC/ASC_DATE names; unknown or null sort gives an empty criterion.
		if (sort != null && !sort.isEmpty()) {
			switch (sort.toUpperCase()) {
			case "ATOZ":
				sortCriteria.append("+dc:title");
				break;
			case "ZTOA":
				sortCriteria.append("-dc:title");
				break;
			case "DESC_TIME":
				sortCriteria.append("-res@duration");
				break;
			case "ASC_TIME":
				sortCriteria.append("+res@duration");
				break;
			case "RECENT":
				sortCriteria.append("-dc:date");
				break;
			case "OLD":
				sortCriteria.append("+dc:date");
				break;
			case "DESC_SIZE":
				sortCriteria.append("-res@size");
				break;
			case "ASC_SIZE":
				sortCriteria.append("+res@size");
				break;
			}
		}

		if (device.canSort(sortCriteria.toString()))
			sortBy = sortCriteria.toString();

		if (base64dir != null && base64dir.length() != 0) {
			// commons-codec decodes both standard and URL-safe Base64, so the URL-safe ids written
			// below decode back to the same object id.
			id = new String(Base64.decodeBase64(base64dir), StandardCharsets.UTF_8);

			// check upnp response
			BrowseResult result = a.f.d.a.ContentDirectory.browse(device, id, a.e.BrowseFlag.a, "*", 0, 0, "");

			ArrayList<a.c.c> mlist = result.objects();

			// An empty answer whose updateId holds a "[SOAPEXCEPTION] ... Message send failed"
			// text makes the device be forgotten and throws SOAPException; any other empty answer
			// becomes fault 802.
			if (mlist.isEmpty()) {
				if (result.updateId().toUpperCase().startsWith("[SOAPEXCEPTION]") && result.updateId().endsWith("Message send failed")) {
					deviceManager.forget(device.udn());
					throw new SOAPException(result.updateId());
				}
				throw new UpnpFault(802, "Browse response is empty");
			}

			a.c.c dirItem = result.objects().get(0);
			// Only the first returned object's parentId is kept; it becomes the uri of the ".."
			// row.
			parentDir = dirItem.parentId();
			dirItem.d();
		}

		int maxItems = iMaxItems;
		int startIndex = iStartIndex;

		// a negative maxItems pages backwards from the start index; from start 0 the page is empty
		boolean nothingBefore = maxItems < 0 && startIndex == 0;
		// Examples: start 3, maxItems -5 becomes start 0, count 3; start 10, maxItems -4 becomes
		// start 6, count 4. Start 0 with a negative count gives count 0, handled by nothingBefore.
		if (maxItems < 0 && startIndex < Math.abs(maxItems)) {
			startIndex = 0;
			maxItems = iStartIndex;
		} else if (maxItems < 0 && startIndex >= Math.abs(maxItems)) {
			startIndex = iStartIndex + iMaxItems;
			maxItems = Math.abs(iMaxItems);
		}

		// below the root one slot is taken by the ".." entry
		boolean isRoot = false;
		if (id.equalsIgnoreCase("0")) {
			isRoot = true;
		} else {
			// Client positions count ".." as entry 0. With start 0 and maxItems 20 the server is
			// asked for 19 children plus the ".." row; a later page at start 20 asks the server
			// from child 19.
			if (startIndex == 0) {
				maxItems -= 1;
			} else {
				startIndex -= 1;
				iStartIndex -= 1;
			}
		}

		JSONObject json = new JSONObject();

		JSONArray items = new JSONArray();
		logger.info(new StringBuilder("/DMS/browse - [").append(device.name()).append("] Call ContentDirectory.Browse => ").append("ObjectID: ").append(id).append(", BrowseFlag: ").append("BrowseDirectChildren").append(", StartingIndex: ").append(startIndex).append(", RequestedCount: ").append(maxItems).append(", SortCriteria: ").append(sortBy)
				.toString());

		BrowseResult result = a.f.d.a.ContentDirectory.browse(device, id, a.e.BrowseFlag.b, "*", startIndex, maxItems, sortBy);
		// Count 0 asks the server for every child, so the start-0 backward case is replaced by an
		// empty result that keeps the total.
		if (nothingBefore)
			result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());

		ArrayList<a.c.c> mlist = result.objects();

		// Same SOAP failure test as above, but an empty list without that marker is a normal empty
		// page, not a fault.
		if (mlist.isEmpty() && result.updateId().toUpperCase().startsWith("[SOAPEXCEPTION]")) {
			if (result.updateId().endsWith("Message send failed")) {
				deviceManager.forget(device.udn());
				throw new SOAPException(result.updateId());
			}
			throw new UpnpFault(802, "Browse response is empty");
		}

		// dirRevision is the current time in milliseconds, so it changes on every call and does
		// not reflect the server's content revision.
		String dirRevision = String.format("%s", System.currentTimeMillis());
		int totalCount = result.total();
		int returnCount = result.returned();
		// Both flags use the adjusted startIndex, so on a non-root page the ".." offset is already
		// taken off.
		boolean isFirstpage = (startIndex <= 0);
		boolean isLastpage = ((startIndex + returnCount) >= totalCount);

		logger.info(new StringBuilder("/DMS/browse - [").append(device.name()).append("] Media Count: ").append(mlist.size()).toString());
		logger.info(new StringBuilder("/DMS/browse - [").append(device.name()).append("] Total Count: ").append(totalCount).toString());
		logger.info(new StringBuilder("/DMS/browse - [").append(device.name()).append("] Returned Count: ").append(returnCount).toString());

		JSONObject rjsonObject;
		int index = 1;

		// The ".." row appears only on a non-root page that starts at 0, and carries no Index
		// field.
		if (!isRoot && startIndex == 0) {
			rjsonObject = new JSONObject();
			rjsonObject.put("isFile", false);
			rjsonObject.put("isDirectory", true);
			rjsonObject.put("created", "");
			rjsonObject.put("name", "..");
			rjsonObject.put("uri", Base64.encodeBase64URLSafeString(parentDir.getBytes(StandardCharsets.UTF_8)));
			rjsonObject.put("fileSize", 0);
			rjsonObject.put("mimeType", "");

			items.put(rjsonObject);
		}

		for (a.c.c media : mlist) {
			rjsonObject = new JSONObject();

			if (media.kind() == a.c.DidlObjectKind.a) {
				// Index is startIndex plus a 1-based counter, so after the ".." shift a non-root
				// page asked at start 20 numbers its first child 20.
				rjsonObject.put("Index", startIndex + index++);
				rjsonObject.put("isFile", false);
				rjsonObject.put("isDirectory", true);
				rjsonObject.put("created", "");
				rjsonObject.put("name", media.d());
				logger.info(new StringBuilder("/DMS/browse - [").append(device.name()).append("] ").append(media.d()).toString());
				rjsonObject.put("uri", Base64.encodeBase64URLSafeString(media.a().getBytes(StandardCharsets.UTF_8)));
				rjsonObject.put("fileSize", 0);
				rjsonObject.put("mimeType", "");
				items.put(rjsonObject);
			} else {
				String protocolInfo = a.c.c.a(media);
				// protocolInfo has the form protocol:network:format:info, so
				// "http-get:*:image/jpeg:DLNA..." yields the MIME "image/jpeg" between the third
				// and fourth colon.
				int start = protocolInfo.indexOf("http-get:*:");
				String mime = protocolInfo.substring(start + "http-get:*:".length(), protocolInfo.indexOf(":", start + "http-get:*:".length()));

				String ext = FileNames.extensionOf(mime);

				// This MIME gets "wtv" as its extension regardless of what the extension lookup
				// returned.
				if (mime.equalsIgnoreCase("video/wtv")) {
					ext = "wtv";
				}

				String filename = null;
				// With an extension the file name is title plus ".ext", e.g. "Beach" and "jpg"
				// give "Beach.jpg"; otherwise the bare title is used.
				if (ext != null && !ext.isEmpty()) {
					filename = String.format("%s.%s", media.d(), ext);
				} else {
					filename = media.d();
				}
				long rawSize = AllShareService.a(media.u().a(), 0);

				// Items whose MIME contains none of image, audio or video produce no row and do
				// not use up an Index number.
				if (mime.contains("image")) {
					rjsonObject.put("Index", startIndex + index++);
					rjsonObject.put("id", media.a());
					if (media.v() != null)
						rjsonObject.put("thumbnailUri", media.v().d());
					else
						rjsonObject.put("thumbnailUri", "");
					rjsonObject.put("createdDate", AllShareService.a(media.f(), 0L));
					rjsonObject.put("fileName", filename);

					a.c.DidlRes res = media.u();
					if (res != null) {
						String uri = res.d();
						rjsonObject.put("uri", uri);
					} else {
						rjsonObject.put("uri", "");
					}
					rjsonObject.put("size", rawSize);
					rjsonObject.put("title", media.d());
					rjsonObject.put("mimeType", mime);
					rjsonObject.put("seed", "");
					rjsonObject.put("fileType", ext);
					items.put(rjsonObject);
				} else if (mime.contains("audio")) {
					rjsonObject.put("Index", startIndex + index++);
					rjsonObject.put("id", media.a());
					rjsonObject.put("date", AllShareService.a(media.f(), 0L));
					rjsonObject.put("fileName", filename);

					a.c.DidlRes res = media.u();
					if (res != null) {
						String uri = res.d();
						rjsonObject.put("uri", uri);
					} else {
						rjsonObject.put("uri", "");
					}
					rjsonObject.put("size", rawSize);
					rjsonObject.put("songTitle", media.d());
					rjsonObject.put("mimeType", mime);
					rjsonObject.put("seed", "");
					rjsonObject.put("fileType", ext);
					rjsonObject.put("artist", media.k().value);
					rjsonObject.put("playingTime", media.o());
					rjsonObject.put("genre", media.j());
					rjsonObject.put("albumTitle", media.g());
					rjsonObject.put("albumArt", media.e().value);
					items.put(rjsonObject);
				} else if (mime.contains("video")) {
					rjsonObject.put("Index", startIndex + index++);
					rjsonObject.put("id", media.a());
					rjsonObject.put("createdDate", AllShareService.a(media.f(), 0L));
					rjsonObject.put("fileName", filename);

					a.c.DidlRes res = media.u();
					if (res != null) {
						String uri = res.d();
						rjsonObject.put("uri", uri);
					} else {
						rjsonObject.put("uri", "");
					}
					rjsonObject.put("size", rawSize);
					rjsonObject.put("title", media.d());
					rjsonObject.put("mimeType", mime);
					rjsonObject.put("seed", "");
					rjsonObject.put("fileType", ext);
					// When no thumbnail value is set, res entries whose third getter contains
					// "JPEG_TN" are scanned, and the last such entry supplies the thumbnail uri.
					String thumb = media.e().value;
					if (thumb == null || thumb.isEmpty()) {
						ArrayList<a.c.DidlRes> resources = media.resources();
						for (a.c.DidlRes r : resources) {
							if (r.c().contains("JPEG_TN")) {
								thumb = r.d();
							}
						}
					}
					rjsonObject.put("thumbnailUri", thumb);
					rjsonObject.put("playingTime", media.o());
					rjsonObject.put("resolution", res.g());
					items.put(rjsonObject);
				}
			}
		}

		// An empty container is reported as both first and last page, whatever start was asked
		// for.
		if (totalCount == 0) {
			isLastpage = true;
			isFirstpage = true;
		}

		json.put("items", items);
		json.put("isLastpage", isLastpage);
		json.put("isFirstpage", isFirstpage);
		json.put("isRoot", isRoot);
		json.put("dirRevision", dirRevision);

		return json;
	}

	/**
	 * Backslashes are doubled before quotes are escaped; in the other order the backslash added
	 * for a quote would be doubled again. Example: a"b becomes a\"b.
	 */
	private static String escapeSearchValue(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Wraps the code as {"result": code} with the given status. With Connection: close the content
	 * length is set from the two-space indented UTF-8 JSON, and a failure doing so is only logged.
	 */
	private static Response errorResponse(String errorCode, int status, HttpServletRequest request, HttpServletResponse response) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("result", errorCode);
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
		}

		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(ret.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return Response.status(status).entity(ret).type(MediaType.APPLICATION_JSON).build();
	}
}
