/*
 * Serves REST endpoints under /media/photo that list, describe, select and delete photo entries
 * for the requester. Each handler stores a_2.a(request) as ownerId, uses it as the key for b_2.a
 * lookups, and builds a JSONObject reply. Validation failures return 400 and JSONException or
 * NullPointerException return 500, each with a result code. Listing sorts the whole matching list
 * in memory and then cuts a page around a cursor id. Deletion removes files from disk and then
 * calls b_2 for each identifier whose folder prefix matches. Content-Length is set from the
 * two-space-indented UTF-8 JSON, on some paths only when the client sends Connection: close.
 */
package pcloud.device.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.b.o;
import pcloud.a.b.p;
import pcloud.a.c.a_2;
import pcloud.c.b_2;
import pcloud.g.n;

/**
 * Device 연동 서비스에서 기본으로 제공해 주는 서비스 api
 */
@Path("/media/photo")
public class PhotoManagerService {

	private static Logger logger = LoggerFactory.getLogger(PhotoManagerService.class);

	@SneakyThrows
	@Path("/images") @GET @Produces(MediaType.APPLICATION_JSON)
	public Response getPhotoImages(@QueryParam("sort") String sort,
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,
			@QueryParam("search") String sarch,
			@QueryParam("forceRefresh") String refresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		logger.info("/media/photo/images (start)");

		String ownerId = a_2.a(request);
		String xSource = request.getHeader("X-Source");
		// The header comparison is null-guarded and case-sensitive, and it decides later whether
		// each item carries a filePath field.
		boolean isHomeSync = xSource != null && xSource.equals("HomeSync");

		if (sort == null || sort.isEmpty()) {
			sort = "RECENT";
		}
		String sortCode = sort;
		// An absent maxItems arrives as 0 because JAX-RS defaults a missing primitive query
		// parameter to 0, and 0 falls into the backward branch below with an empty page.
		int max = maxItems;
		String search = sarch;
		boolean mediaScan = false;
		boolean isFirstpage = false;
		boolean isLastpage = false;

		response.setCharacterEncoding("UTF-8");

		// When a_2.g(ownerId) is true, the request stops here with 400 before any parameter is
		// checked.
		boolean isShareChage = a_2.g(ownerId);
		if (isShareChage) {
			JSONObject resultJson = new JSONObject();
			logger.error("Shared folder changed");
			resultJson.put("result", "-704351");
			setJsonContentLength(request, response, resultJson);
			return n.a(Status.BAD_REQUEST, resultJson, MediaType.APPLICATION_JSON).build();
		}
		
		
		// check parameter
		JSONObject resultJson = new JSONObject();
		String resultCode	= "OK";
		// Any result other than "OK" is sent back unchanged as the result code with 400; the
		// Content-Length here is set regardless of the Connection header.
		resultCode = a.h.a_2.a("images", max, sort, null, search, null);
		if (!resultCode.equals("OK")) {
			logger.error("Prameter error : -6043A0");
			resultJson.put("result", resultCode);
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.BAD_REQUEST, resultJson, MediaType.APPLICATION_JSON).build();
		}

		// get parameter
 		if (id == null || id.isEmpty()) {
 			id = "";
		}

		if (search == null || search.isEmpty()) {
			search = "";
		}

		try {
			boolean isRefresh = false;
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// value leaves the refresh to the b_2 c() check alone.
			if (null != refresh && !refresh.isEmpty()) {
				isRefresh = Boolean.parseBoolean(refresh);
			}

			if (true == isRefresh || b_2.a(ownerId).c()) {
				logger.info("Refresh Media Libray. Or Refresh Media Libray because scan already completed");
				b_2.a(ownerId).d(); // Force the media library update
			}
			mediaScan = b_2.a(ownerId).b();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.debug("view       : " + sort);
		logger.debug("id         : " + id);
		logger.debug("maxItems   : " + max);
		logger.debug("search     : " + search);

		try {
			//get file information from file table(DB)
			int count = 0;
			int startIdx = 0;
			int idx = 0;

			boolean isDesc = a.h.a_2.e(sortCode);
			String orderBy = a.h.a_2.f(sortCode);

	        // The full filtered list is loaded with no limit (Integer.MAX_VALUE), and all paging
	        // below is done in memory on it.
	        ArrayList<p> itemList = b_2.a(ownerId).a(pcloud.a.b.EntryKind.b, orderBy, isDesc, Integer.MAX_VALUE, "", search, "");

	        if (id.equalsIgnoreCase("")) {
	        	idx = 0;
	        	// With no cursor, a negative maxItems is made positive, so it fetches the first
	        	// page instead of going backward.
	        	max = Math.abs(max);
	        } else if (id != null && !id.isEmpty()) {
	        	boolean isFound = false;
	        	idx = -1; // an id not in the list pages forward from the top
	        	for (int i = 0; i < itemList.size(); i++) {
	        		if (id.equalsIgnoreCase(itemList.get(i).e())) {
	        			idx = i;
	        			isFound = true;
	        			break;
	        		}
	        	}
	        	// An unknown id with a negative maxItems becomes idx 0 and max 0, which yields an
	        	// empty first page rather than a backward page.
	        	if (isFound == false && max < 0) {
	        		idx = 0;
	        		max = 0;
	        	}
	        }

			if (max > 0) {
				// 다음 페이지 요청
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
				} else {
					startIdx = idx + 1;
				}
				// A cursor on the last item yields zero items. For example, with 10 items and the
				// id at index 8, maxItems=3 gives startIdx 9 and a count of 1 (9+3 >= 10), which
				// marks the last page.
				if (startIdx == itemList.size()) {
					count = 0;
					isLastpage = true;
				} else if (startIdx + max >= itemList.size()) {
					isLastpage = true;
					count = itemList.size() - startIdx;
				} else {
					count = max;
				}
			} else {
				// 이전 페이지 요청
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					isFirstpage = true;
				} else if (idx == 0) {
					count = 0;
					isFirstpage = true;
				} else if (idx + max < 0) {
					isFirstpage = true;
					startIdx = 0;
					count = idx;
				} else {
					startIdx = idx + max;
					count = Math.abs(max);
				}
			}

			// These two checks set the flags from the final window whatever branch chose it, so an
			// empty list with startIdx 0 and count 0 is both first and last page.
			if (startIdx == 0) {
				isFirstpage = true;
			}

			if (startIdx + count >= itemList.size()) {
				isLastpage = true;
			}

			logger.info("StartIdx=" + startIdx + ", Count=" + count);

			int itemCount = 0;
			JSONArray itemArray = new JSONArray();
			for (int i = 0; i < count; i++) {
				itemCount++;
				o itemInfo = (o) itemList.get(i + startIdx);
				JSONObject item = new JSONObject();
				item.put("id", itemInfo.e());
				// The index field is 1-based within this page, not a position in the whole list.
				item.put("index", itemCount);

				item.put("uri", itemInfo.G());
				item.put("thumbnailUri", itemInfo.f());

				item.put("createdDate", itemInfo.g());
				item.put("recordedDate", pcloud.g.ApiDates.format(itemInfo.D()));
				item.put("title", itemInfo.q());
				item.put("size", itemInfo.v());
				item.put("fileName", itemInfo.t());
				item.put("mtime", itemInfo.x());
				item.put("orientation", itemInfo.M());
				item.put("width", itemInfo.l());
				item.put("height", itemInfo.m());
				item.put("mimeType", itemInfo.a());
				if (isHomeSync) {
					// The r() value is encoded as URL-safe Base64 of its UTF-8 bytes, without
					// padding.
					item.put("filePath", Base64.encodeBase64URLSafeString(itemInfo.r().getBytes("UTF-8")));
				}

				itemArray.put(item);
			}
			resultJson.put("images", itemArray);
			resultJson.put("isFirstpage", isFirstpage);
			resultJson.put("isLastpage", isLastpage);
			resultJson.put("mediaScan", mediaScan);
			// Without a search the total comes from every entry under the root of this kind; with
			// a search it is the size of the filtered list.
			if (search.isEmpty()) {
				resultJson.put("totalCount", b_2.a(ownerId).root(pcloud.a.b.EntryKind.b).entries().size());
			} else {
				resultJson.put("totalCount", itemList.size());
			}
			resultJson.put("mdbRevision", b_2.a(ownerId).a(pcloud.c.f.e));
			resultJson.put("photoRevision", b_2.a(ownerId).a(pcloud.c.f.a));
			resultJson.put("videoRevision", b_2.a(ownerId).a(pcloud.c.f.b));
			resultJson.put("musicRevision", b_2.a(ownerId).a(pcloud.c.f.c));

			itemList.clear();
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
			resultJson.put("result", "-7043A0");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.INTERNAL_SERVER_ERROR, resultJson, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			logger.error(e.getMessage(), e);
			resultJson.put("result", "-7043A0");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.INTERNAL_SERVER_ERROR, resultJson, MediaType.APPLICATION_JSON).build();
		}

		try {
			// The length counts the UTF-8 bytes of the two-space-indented JSON text.
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))){
				response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("/media/photo/images (end)");
		return Response.ok(resultJson, MediaType.APPLICATION_JSON).build();
	}


	/**
	 * Returns details of one photo looked up by id under ownerId. An empty id gets 400. An id with
	 * no entry still gets 200 with an empty JSON object, because the fields are only added when
	 * the lookup returns non-null.
	 */
	@Path("/images/{id}") @GET @Produces(MediaType.APPLICATION_JSON)
	public Response getPhotoImage(@PathParam("id") String fid,  @Context HttpServletRequest request, @Context HttpServletResponse response) {

		//세션 정보 취득
		logger.info("PhotoManagerService getPhotoImages/{id} Start");
		String ownerId = a_2.a(request);
		o itemInfo = null;
		JSONObject resultJson = new JSONObject();

		if (fid == null || fid.isEmpty()) {
			logger.error("***** getPhotoImages: id is invalid");
			resultJson.put("result", "-6043A0");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.BAD_REQUEST, resultJson, MediaType.APPLICATION_JSON).build();
		}

		response.setCharacterEncoding("UTF-8");

		try {
			itemInfo = (o) b_2.a(ownerId).entry(fid, pcloud.a.b.EntryKind.b);
			if(itemInfo != null){
				resultJson.put("mime_type", itemInfo.a());
				resultJson.put("title", itemInfo.q());
				resultJson.put("size", itemInfo.v());
				resultJson.put("date", itemInfo.x());
				resultJson.put("resolution", itemInfo.L());
				resultJson.put("thumbnail", itemInfo.f());
				resultJson.put("fileName", itemInfo.t());
				resultJson.put("orientation", itemInfo.M());
			}
		} catch (JSONException e) {
			logger.error("***** getPhotoImages: JSONException");
			resultJson.put("result", "-7043A0");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.INTERNAL_SERVER_ERROR, resultJson, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			logger.error("***** getPhotoImages: NullPointerException");
			resultJson.put("result", "-7043A0");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.INTERNAL_SERVER_ERROR, resultJson, MediaType.APPLICATION_JSON).build();
		}

		logger.info("PhotoManagerService getPhotoImages/{id} End");

		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))){
				response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return Response.ok(resultJson,  MediaType.APPLICATION_JSON).build();
	}



	/**
	 * Deletes the selected images and stops at the first file that cannot be removed. The body
	 * must carry a non-null "status" of exactly "INCLUDE" or "EXCLUDE" (case-sensitive) and a
	 * non-null "items". An empty selection gets 406.
	 */
	@Path("/images/delete") @POST @Produces(MediaType.APPLICATION_JSON)
	public Response deleteImagesById(JSONObject items,  @Context HttpServletRequest request, @Context HttpServletResponse response) {

		//세션 정보 취득
		logger.info("/images/delete (start)");
		String ownerId = a_2.a(request);

		boolean removeable = true;
		JSONObject resultJson = new JSONObject();
		ArrayList<String> deviceFolders = null;	//device folder

		response.setCharacterEncoding("UTF-8");

		String errorCode	= "OK";
		if ( items.isNull("status") || items.isNull("items")){
			logger.error("/device/media/photo/images/delete Mandatory Parameter Error");
			errorCode = "-6043B1";
		} else if ( !items.getString("status").equals("INCLUDE") && !items.getString("status").equals("EXCLUDE")){
			logger.error("/device/media/photo/images/delete Invalid status");
			errorCode = "-6043B2";
		}
		if ( !errorCode.equals("OK") ) {
			try {
				if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
					response.setContentLength(0);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			logger.error("***** getPhotoImages: parameter is invalid");
			resultJson.put("result", errorCode);
			setJsonContentLength(request, response, resultJson);
			return n.a(Status.BAD_REQUEST, resultJson, MediaType.APPLICATION_JSON).build();
		}

		ArrayList<p> itemsList = pcloud.a.h.SelectionFiles.files("IMAGE", items, ownerId);
		if (itemsList.size() == 0) {
			JSONObject jErr = new JSONObject();
			jErr.put("result", "-7043B1");
			setJsonContentLength(request, response, jErr);
			return n.a(Status.NOT_ACCEPTABLE, jErr, MediaType.APPLICATION_JSON).build();
		}

		int count = 0;
		for (p item : itemsList) {
			removeable = true;
			// delete media file
			File f = new File(((o)item).r());
			// A file already missing from disk keeps removeable true, so it still counts as
			// deleted and still goes through the device-folder step.
			if (f.exists()) {
				removeable = f.delete();
			}

            // delete media file from local cache
			if( removeable ) {
				boolean isDeviceFile = false;
				ArrayList<String> devicesuid = a_2.g();
				for (String duid: devicesuid){
					try {
						deviceFolders = a_2.j(duid);
						for (String devicesdir : deviceFolders){
							// A plain string prefix test on the absolute path, so a folder string
							// without a trailing separator also matches sibling paths that share
							// that prefix.
							if (f.getAbsolutePath().startsWith(devicesdir)) {
								isDeviceFile = true;
							}
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					if ( isDeviceFile ) {
						// The flag is reset before the next identifier so a match for one
						// identifier does not trigger the call for the others.
						isDeviceFile = false;
						b_2.a(duid).b(((o)item).e(), ((o)item).O());
					}
				}

			}


			if (removeable) {
				count++;
			} else {
				// The reply is 200 even on failure; files deleted earlier in the loop stay
				// deleted. numOfUndeleted includes the failing file, so with 5 items and the third
				// failing, count is 2 and the value is 3.
				resultJson.put("result", "-705321");
				resultJson.put("fileName", ((o)item).t());
				resultJson.put("numOfUndeleted", (itemsList.size() - count));
				setJsonContentLength(request, response, resultJson);
				return Response.ok(resultJson).build();
			}
		}

		itemsList.clear();
		resultJson.put("result", "OK");
		setJsonContentLength(request, response, resultJson);
		logger.info("/images/delete (end)");
		return Response.ok(resultJson).build();
	}

	/**
	 * Resolves a selection given as a raw JSON string into item details. The body needs an "items"
	 * object whose "view" is IMAGE and whose "depth1" holds a status of INCLUDE or EXCLUDE (any
	 * letter case) and an items array. A missing "items" key or unparsable JSON throws
	 * JSONException, which becomes 500 with -708390 rather than 400.
	 */
	@Path("/images/itemList") @POST @Produces(MediaType.APPLICATION_JSON)
	public Response getPhotoImagesItemList(String jData,  @Context HttpServletRequest request, @Context HttpServletResponse response){
		logger.info("PhotoManagerService getPhotoImagesItemList Start");

		//세션 정보 취득
		String ownerId = a_2.a(request);
		JSONObject resultJson = new JSONObject();
		JSONArray itemArray = new JSONArray();

		try {
			if (jData == null || "".equals(jData)){
				logger.error("jData is Empty");
				resultJson.put("result", "-608390");
				response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
				return n.a(Status.BAD_REQUEST, resultJson, MediaType.APPLICATION_JSON).build();
			}else {
				JSONObject itemsObj = new JSONObject(jData).getJSONObject("items");
				String errorCode = "OK";
				if (itemsObj.isNull("view") || itemsObj.isNull("depth1") || itemsObj.getJSONObject("depth1").isNull("status") || itemsObj.getJSONObject("depth1").isNull("items")){
					logger.error("view, depth1 and device are mandatory Parameter.");
					errorCode = "-608391";
				}else {
					if ((itemsObj.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE") || itemsObj.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE"))
							&& (itemsObj.getString("view").equalsIgnoreCase("IMAGE"))){
						try {
							// The returned array is discarded; the call only checks that items is
							// a JSON array and not some other type.
							itemsObj.getJSONObject("depth1").getJSONArray("items");
						}catch (JSONException e){
							logger.error("items is not JSONArray type");
							errorCode = "-708390";
						}
					} else {
						logger.error("status of depth1 is invalid");
						errorCode = "-608390";
					}
				}

				if (!errorCode.equals("OK")){
					resultJson.put("result", errorCode);
					response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
					return n.a(Status.BAD_REQUEST, resultJson, MediaType.APPLICATION_JSON).build();
				}else {
					ArrayList<p> itemsList = pcloud.a.h.SelectionFiles.files(itemsObj, ownerId);

					for (int i = 0; i < itemsList.size(); i++) {
						o imageResult = (o) itemsList.get(i);
						JSONObject item = new JSONObject();
						item.put("mime_type", imageResult.a());
						item.put("title", imageResult.q());
						item.put("size", imageResult.v());
						item.put("date", imageResult.x());
						item.put("resolution", imageResult.L());
						item.put("thumbnail", imageResult.f());
						item.put("fileName", imageResult.t());
						// Unlike the uri field of the listing endpoint, this value is prefixed
						// with a slash.
						item.put("contentUrl", "/" + imageResult.G());
						item.put("orientation", imageResult.M());
						itemArray.put(item);
					}
					resultJson.put("itemList", itemArray);
					itemsList.clear();
				}
			}
		} catch (JSONException e) {
			resultJson.put("result", "-708390");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.INTERNAL_SERVER_ERROR, resultJson, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			resultJson.put("result", "-708390");
			response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Status.INTERNAL_SERVER_ERROR, resultJson, MediaType.APPLICATION_JSON).build();
		}

		logger.debug("PhotoManagerService getPhotoImagesItemList End");

		return Response.ok(resultJson, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Sets Content-Length to the UTF-8 byte length of the indented JSON, only when the request's
	 * Connection header is close in any letter case. Any exception is logged and swallowed, so
	 * callers continue building their response.
	 */
	public void setJsonContentLength(HttpServletRequest request,  HttpServletResponse response, JSONObject resultJson){

		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))){
				response.setContentLength(resultJson.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
