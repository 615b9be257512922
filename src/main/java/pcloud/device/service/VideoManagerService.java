/*
 * Serves video clip data over JAX-RS under /media/video: a paged, sorted and searchable clip list,
 * a single clip, deletion of selected clips, details of a selection, and reading and writing
 * playback bookmarks. Every endpoint first derives device_id from the request with
 * pcloud.a.c.a_2.a. Each lookup, refresh or update then goes through the object returned by
 * pcloud.c.b_2.a(device_id). Results are built as org.json objects, and error bodies carry a
 * "result" code. Many return paths pass the body to applyConnectionClose, and errorResponse
 * applies the same rule itself, so Content-Length is set only for requests that send "Connection:
 * close"; the class keeps no instance fields.
 */
package pcloud.device.service;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.b.EntryKind;
import pcloud.a.b.o;
import pcloud.a.b.p;

@Path("/media/video")
public class VideoManagerService {

	// Logger
	private static Logger logger = LoggerFactory.getLogger(VideoManagerService.class);

	// Custom collation rules ordering Korean jamo and Latin letters
	public static final String kr_en = "& \ud7a3 < \u3133 < \u3135,\u3136 < \u313a,\u313b,\u313c,\u3140,\u313f,\u313e < \u3144  < a,A < b , B < c , C < d , D < e , E < f , F < g , G < h , H < i , I < j , J < k , K < l , L < m , M < n , N < o , O < p , P < q , Q < r , R < s , S < t , T < u , U < v , V < w , W < x ,X < y , Y < z , Z < \u314f < \u3151 < \u3150 < \u3152 < \u3153 < \u3154 < \u3155 < \u3156< \u3157 < \u3158 < \u315a < \u3159 < \u315b < \u315c < \u315d < \u315e < \u315f < \u3160 < \u3161 < \u3163 < \u3162";

	/**
	 * Returns one page of clips as JSON. The full list matching the search and sort is fetched
	 * first. A start index and count are then computed from id, jumpIndex and the sign of
	 * maxItems: a positive maxItems pages forward and a negative one pages backward. The response
	 * also reports first/last page flags, the scan flag, a total count and four revision values.
	 */
	@Path("/clips")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVideoClips(@QueryParam("sort") String view, @QueryParam("id") String id, @QueryParam("maxItems") int maxitems, @QueryParam("jumpIndex") String jumpIndex,
	                              @QueryParam("search") String searchKey, @QueryParam("forceRefresh") String forceRefresh, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {
		logger.info("/media/video/clips (start)");

		String device_id = pcloud.a.c.a_2.a(httpServletRequest);
		boolean isHomeSync = false;
		JSONObject json = new JSONObject();
		String source = httpServletRequest.getHeader("X-Source");
		// Only the exact header value HomeSync, compared case-sensitively, adds the Base64
		// filePath field to each clip.
		if (source != null && source.equals("HomeSync")) {
			isHomeSync = true;
		}
		// A missing sort defaults to RECENT before the parameter check, so the check never
		// receives a null view.
		if (view == null || view.isEmpty()) {
			view = "RECENT";
		}

		httpServletResponse.setCharacterEncoding("UTF-8");

		// 여기서 shared folder변경 체크 및 변경
		boolean isShardPathChanged = pcloud.a.c.a_2.g(device_id);
		// A true result from g(device_id) ends the request with 400 and code -704351 before any
		// parameter is validated.
		if (isShardPathChanged) {
			logger.error("Shared folder changed");
			return errorResponse("-704351", HttpServletResponse.SC_BAD_REQUEST, httpServletRequest, httpServletResponse);
		}

		// 1. paramter check
		// maxItems, sort, jumpindex, search
		String result = a.h.a_2.a("clips", maxitems, view, jumpIndex, searchKey,  null);
		// The check yields "OK", compared case-insensitively, or an error code. That code is sent
		// back as the result with 400.
		if (!result.equalsIgnoreCase("OK")) {
			logger.error("Prameter error : " + result);
			return errorResponse(result, HttpServletResponse.SC_BAD_REQUEST, httpServletRequest, httpServletResponse);
		}

		// 2. null & empty check.
		if (id == null || id.isEmpty()) {
			// Absent id, jumpIndex and search become empty strings, so the later
			// equalsIgnoreCase("") tests choose the paging mode without null checks.
			id = "";
		}
		if (jumpIndex == null || jumpIndex.isEmpty()) {
			jumpIndex = "";
		} else {
			// Any jumpIndex forces the ATOZ view and overrides the sort parameter. The jump scan
			// below takes the first clip whose index letter compares at or after the key, so it
			// relies on an A-to-Z ordered list.
			view = "ATOZ";
		}
		if (searchKey == null || searchKey.isEmpty()) {
			searchKey = "";
		}
		logger.debug("search:" + searchKey);

		boolean mediaScan = false;
		try {
			boolean forceRefreshMediaDB = false;
			if(forceRefresh != null && !forceRefresh.isEmpty()) {
				// Only a value that Boolean.parseBoolean reads as true, that is "true" in any
				// case, forces a refresh; any other value is ignored.
				if(Boolean.parseBoolean(forceRefresh)) forceRefreshMediaDB = true;
			}

			// d() runs when a refresh is forced or c() returns true, and mediaScan then takes
			// b()'s result. A failure anywhere in this block is only logged. mediaScan then stays
			// false and the listing still goes ahead.
			if(forceRefreshMediaDB == true || pcloud.c.b_2.a(device_id).c() ) {
				logger.info("Refresh Media Libray. Or Refresh Media Libray because scan already completed.");
				pcloud.c.b_2.a(device_id).d();
			}
			mediaScan = pcloud.c.b_2.a(device_id).b();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}		
		

		logger.debug("view       : " + view);
		logger.debug("id\t        : " + id);
		logger.debug("maxItems   : " + maxitems);
		logger.debug("jumpIndex  : " + jumpIndex);
		logger.debug("search     : " + searchKey);

		try {
			// The descending flag and order key are derived from view and passed straight to the
			// list query. The query gets Integer.MAX_VALUE as its count, and all paging below is
			// done by index over the returned list.
			boolean viewOrderByDesc = a.h.a_2.e(view);
			String viewOrderBy = a.h.a_2.f(view);

			// 3. View에 따른 Video List 생성
			ArrayList<p> VideoList = pcloud.c.b_2.a(device_id).a(EntryKind.c, viewOrderBy, viewOrderByDesc, Integer.MAX_VALUE,
					"", searchKey, "");

			// 4. Index에 따른 시작점 및 갯수 구하기
			int StartIdx = 0;
			// limitPosition is the anchor found from id or jumpIndex. It stays 0 when only a
			// search key is given, so such requests page from the top.
			int Count = 0;
			int limitPosition = 0;
			boolean isFirstpage = false;
			boolean isLastpage = false;

			// 예외사항
			if (id.equalsIgnoreCase("") && searchKey.equalsIgnoreCase("") && jumpIndex.equalsIgnoreCase("")) { // 맨첫화면
				// Initial screen: no id, search or jump key.
				StartIdx = 0;
				// A negative maxItems on the initial screen is made positive, so -20 still returns
				// the first 20 clips rather than an empty previous page.
				maxitems = Math.abs(maxitems); // maxitems 양수로 변환
			} else { // 다른화면

				// ID가 같은 index를 찾는다.
				// jumpIndex를 바아서 제일 가까운 index를 찾는다.
				if (id != null && !id.isEmpty()) { // Search in ID
					boolean matchExist = false;
					limitPosition = -1; // an id not in the list pages forward from the top
					// Finds the first clip whose e() equals the id, ignoring case. With a positive
					// maxItems the page then starts just after that clip.
					for (int i = 0; i < VideoList.size(); i++) {
						if (id.equalsIgnoreCase(VideoList.get(i).e())) {
							limitPosition = i;
							matchExist = true;
							break;
						}
					}

					// ID not found while paging backwards: nothing to return
					if (matchExist == false && maxitems < 0) {
						// Example: an id that is not found with maxItems -10 gives limitPosition 0
						// and maxItems 0. That leads to the empty first-page result in the
						// backward branch.
						limitPosition = 0;
						maxitems = 0;
					}

				} else if (!jumpIndex.equalsIgnoreCase("")) { // JumpIndex
					boolean matchExist = false;
					// The English ICU collator's rules plus kr_en build a new RuleBasedCollator on
					// each jump request. The cast relies on ICU returning a RuleBasedCollator for
					// this locale.
					Collator collator = Collator.getInstance(Locale.ENGLISH);
					RuleBasedCollator ko_String_Collator = (RuleBasedCollator) collator;
					RuleBasedCollator customKoreanCollator = new RuleBasedCollator(ko_String_Collator.getRules()
							+ VideoManagerService.kr_en);
					for (int i = 0; i < VideoList.size(); i++) {
						// The first clip whose J() collates at or after jumpIndex becomes the
						// anchor. A forward page starts on that clip itself.
						if (customKoreanCollator.compare(jumpIndex, ((o) VideoList.get(i)).J()) <= 0) {
							limitPosition = i;
							matchExist = true;
							break;
						}
					}

					if (matchExist == false) {
						// 맨 마지막 페이지
						limitPosition = VideoList.size() - maxitems;

						if (limitPosition < 0)
							limitPosition = 0;
						if (maxitems < 0)
							maxitems = 0;
					}
				}

			}

			// A maxItems of 0 also falls to the backward branch.
			if (maxitems > 0) { // maxItems가 양수일때 -> 다음 페이지
				if (id.equalsIgnoreCase("") && jumpIndex.equalsIgnoreCase("")) {
					StartIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					// An id anchor is left out of the forward page, while a jump anchor is
					// included. Example: 10 clips, id at index 3 and maxItems 4 give StartIdx 4
					// and Count 4, which are clips 4 to 7.
					StartIdx = limitPosition + 1;
				} else {
					StartIdx = limitPosition;
				}

				// StartIdx equals the size when the id is the final clip.
				if (StartIdx == VideoList.size()) { // 마지막페이지
					Count = 0;
					isLastpage = true;
				} else if ((StartIdx + maxitems) >= VideoList.size()) { // 마지막 페이지
					Count = VideoList.size() - StartIdx;
					isLastpage = true;
				} else
					Count = maxitems;

			} else { // maxItems가 음수일때 -> 이전 페이지
				// Paging backward from the initial screen or from a search-only request returns
				// nothing.
				if (id.equalsIgnoreCase("") && jumpIndex.equalsIgnoreCase("")) { // 첫페이지
					StartIdx = 0;
					Count = 0;
					isFirstpage = true;
				} else if (limitPosition == 0) { // 첫페이지
					Count = 0;
					isFirstpage = true;
				} else if ((limitPosition + maxitems) < 0) { // 이전페이지가 없음
					Count = limitPosition;
					isFirstpage = true;
					StartIdx = 0;
				} else {
					// Example: anchor 7 and maxItems -4 give StartIdx 3 and Count 4, which are
					// clips 3 to 6, all before the anchor.
					StartIdx = limitPosition + maxitems;
					Count = Math.abs(maxitems);
				}
			}

			// The flags are recomputed from the final range. A forward page that starts at 0, or a
			// backward page that reaches the end, is flagged too.
			if (StartIdx == 0)
				isFirstpage = true;
			if ((StartIdx + Count) >= VideoList.size())
				isLastpage = true;
			logger.info("StartIdx=" + StartIdx + ", Count=" + Count);

			// 5. JSON에 쓰기
			o item;
			JSONArray clips = new JSONArray();
			JSONObject jsonObject;
			JSONObject captionInfo;

			for (int i = StartIdx; i < (StartIdx + Count); i++) {
				item = (o) VideoList.get(i);

				jsonObject = new JSONObject();
				// index is 1-based: list position i is reported as i+1.
				jsonObject.put("index", i + 1);
				jsonObject.put("id", item.e());
				jsonObject.put("title", item.q());
				jsonObject.put("createdDate", item.g());
				jsonObject.put("recordedDate", item.x());
				jsonObject.put("playingTime", item.F());
				jsonObject.put("size", item.v());
				jsonObject.put("thumbnailUri", item.f());
				jsonObject.put("uri", item.G());
				jsonObject.put("indexLetter", item.J());
				jsonObject.put("mtime", item.x());
				jsonObject.put("mimeType", item.a());
				jsonObject.put("displayName", item.q());
				jsonObject.put("resolution", item.L());
				jsonObject.put("bookmark", item.k());
				jsonObject.put("fileName", item.t());
				if (isHomeSync) {
					// The value of r() is sent as URL-safe Base64 of its UTF-8 bytes.
					jsonObject.put("filePath",
							Base64.encodeBase64URLSafeString(item.r().getBytes("UTF-8")));
				}
				// captionInfo appears only when n() is non-empty. captionSubIdxURL is added only
				// for the "sub" type, in any case.
				if (!item.n().isEmpty()) {
					captionInfo = new JSONObject();
					captionInfo.put("captionType", item.n());
					captionInfo.put("captionURL", item.o());
					if (item.n().equalsIgnoreCase("sub"))
						captionInfo.put("captionSubIdxURL", item.p());
					jsonObject.put("captionInfo", captionInfo);
				}

				clips.put(jsonObject);
			}
			json.put("clips", clips);
			json.put("isFirstpage", isFirstpage);
			json.put("isLastpage", isLastpage);
			json.put("mediaScan", mediaScan);
			// Without a search, totalCount is the number of entries under the video root rather
			// than the list length. With a search it is the number of matches.
			if(searchKey.isEmpty()) json.put("totalCount", pcloud.c.b_2.a(device_id).root(EntryKind.c).entries().size());
			else json.put("totalCount", VideoList.size());
			
			json.put("mdbRevision", pcloud.c.b_2.a(device_id).a(pcloud.c.f.e));
			json.put("photoRevision", pcloud.c.b_2.a(device_id).a(pcloud.c.f.a));
			json.put("videoRevision", pcloud.c.b_2.a(device_id).a(pcloud.c.f.b));
			json.put("musicRevision", pcloud.c.b_2.a(device_id).a(pcloud.c.f.c));
			
			
			VideoList.clear();
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure while listing or building the JSON becomes 500 with -7043C0.
			return errorResponse("-7043C0", Status.INTERNAL_SERVER_ERROR.getStatusCode(), httpServletRequest, httpServletResponse);
		}

		applyConnectionClose(httpServletRequest, httpServletResponse, json);
		logger.info("/media/video/clips (end)");

		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Returns one clip's fields by id. An unknown id returns 200 with an empty object, because
	 * fields are added only for a non-null entry. Some keys differ from the list endpoint:
	 * duration, thumbnail and mime_type replace playingTime, thumbnailUri and mimeType. There is
	 * also no id, index, indexLetter or filePath field.
	 */
	@Path("/clips/{id}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVideoClip(@PathParam("id") String id, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {
		JSONObject json = new JSONObject();
		logger.info("VideoContentsManager getVideoClips/{id} Start");

		String device_id = pcloud.a.c.a_2.a(httpServletRequest);
		if (id == null || id.isEmpty()) {
			logger.error("***** getVideoClips/{id}: id is invalid");
			json.put("result", "-6043C0");
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON).build();
		}

		httpServletResponse.setCharacterEncoding("UTF-8");
		try {
			o video = (o) pcloud.c.b_2.a(device_id).entry(id, EntryKind.c);

			if (video != null) {
				JSONObject captionInfo;
				json.put("title", video.q());
				json.put("createdDate", video.g());
				json.put("recordedDate", video.x());
				json.put("duration", video.F());
				json.put("size", video.v());
				json.put("thumbnail", video.f());
				json.put("uri", video.G());
				json.put("mtime", video.x());
				json.put("mime_type", video.a());
				json.put("displayName", video.q());
				json.put("resolution", video.L());
				json.put("bookmark", video.k());
				json.put("fileName", video.t());
				if (!video.n().isEmpty()) {
					captionInfo = new JSONObject();
					captionInfo.put("captionType", video.n());
					captionInfo.put("captionURL", video.o());
					if (video.n().equalsIgnoreCase("sub"))
						captionInfo.put("captionSubIdxURL", video.p());
					json.put("captionInfo", captionInfo);
				}
			}

		} catch (JSONException e) {
			logger.error("***** getVideoClips/{id}: JSONException");
			json.put("result", "-7043C0");
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.INTERNAL_SERVER_ERROR, json, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			logger.error("***** getVideoClips/{id}: NullPointerException");
			json.put("result", "-7043C0");
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.INTERNAL_SERVER_ERROR, json, MediaType.APPLICATION_JSON).build();
		}

		applyConnectionClose(httpServletRequest, httpServletResponse, json);
		logger.debug("VideoContentsManager getVideoClips/{id} End");

		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Deletes the files of selected clips and calls b(e(), O()) on each device whose paths contain
	 * them. The request needs a status of INCLUDE or EXCLUDE in exact case, and an items value.
	 * The selection itself is resolved by SelectionFiles.files for "CLIP".
	 */
	@Path("/clips/delete")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteClipsById(JSONObject jData, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {
		logger.info("/clips/delete (start)");
		String device_id = pcloud.a.c.a_2.a(httpServletRequest);
		httpServletResponse.setCharacterEncoding("UTF-8");
		JSONObject json = new JSONObject();

		// 파라미터 체크
		String result = "OK";
		// A missing or JSON-null status or items gives -6043D1. A status other than INCLUDE or
		// EXCLUDE gives -6043D2. Both are answered with 400.
		if (jData.isNull("status") || jData.isNull("items")) {
			logger.error("/device/media/video/clips/delete Mandatory Parameter Error");
			result = "-6043D1";
		} else if (!(jData.getString("status").equals("INCLUDE")
				|| jData.getString("status").equals("EXCLUDE"))) {
			logger.error("/device/media/video/clips/delete Invalid status");
			result = "-6043D2";
		}

		if (!result.equals("OK")) { // 파라미터 에러 전송
			json.put("result", result);
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON).build();
		}

		ArrayList<p> delVideoList = (ArrayList<p>) pcloud.a.h.SelectionFiles.files("CLIP", jData, device_id);

		// An empty selection is answered with 406 and -7043D1.
		if (delVideoList.size() == 0) {
			json.put("result", "-7043D1");
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.NOT_ACCEPTABLE, json, MediaType.APPLICATION_JSON).build();
		}

		// 1. FullEntry List에서 File로 바꾸어서 Loop
		boolean bFileDelete = true;
		int deletecount = 0;

		Iterator<p> it = delVideoList.iterator();
		while (it.hasNext()) {
			p videoItem = it.next();
			File f = new File(((o) videoItem).r());
			// bFileDelete changes only when the file exists, so a missing file counts as deleted
			// and its records are still updated. A failure returns at once, so the flag is true at
			// the start of every iteration.
			if (f.exists()) {
				bFileDelete = f.delete();
			}
			if (bFileDelete == true) {
				boolean checkInSharedPath = false;
				// Every device from a_2.g() is checked. If the file's absolute path starts with
				// any path from j(dev_id), b(e(), O()) is called on that device's object. The flag
				// is reset after each device so a match does not carry over to the next one. If
				// reading a device's paths throws, the error is logged, and that device is updated
				// only if a path matched before the failure.
				ArrayList<String> dev_list = pcloud.a.c.a_2.g();
				for (String dev_id : dev_list) {
					try {
						ArrayList<String> path_list = pcloud.a.c.a_2.j(dev_id);
						Iterator<String> path_list_it = path_list.iterator();
						while (path_list_it.hasNext()) {

							String shard_path = path_list_it.next();
							if (f.getAbsolutePath().startsWith(shard_path))
								checkInSharedPath = true;
						}

					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					if (checkInSharedPath == true) {
						pcloud.c.b_2.a(dev_id).b(videoItem.e(), ((o) videoItem).O());
						checkInSharedPath = false;
					}
				}

				// Counts files handled, whether deleted or already absent.
				deletecount++;
			} else {
				// 1-1. Fail : Exception Return하고 남은 delVideoList를 전달
				json.put("result", "-705321");
				json.put("fileName", ((o) videoItem).t());
				json.put("numOfUndeleted", delVideoList.size() - deletecount);
				applyConnectionClose(httpServletRequest, httpServletResponse, json);
				return Response.ok(json).build();
			}
		}
		delVideoList.clear();
		json.put("result", "OK");

		applyConnectionClose(httpServletRequest, httpServletResponse, json);
		logger.info("deleteClips : End of Update DB ");
		logger.info("/clips/delete (end)");

		return Response.ok(json).build();

	}

	/**
	 * Returns display details for a selection sent as a JSON string. The body must hold items.view
	 * equal to CLIP in any case, and items.depth1 with a status of INCLUDE or EXCLUDE in any case
	 * plus an items array. The whole items object is then passed to SelectionFiles.files.
	 */
	@Path("/clips/itemList")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVideoClipsItemList(String jData, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {
		logger.info("VideoManagerService getVideoClipsItemList Start");

		String device_id = pcloud.a.c.a_2.a(httpServletRequest);
		JSONObject json = new JSONObject();
		JSONArray itemList = new JSONArray();

		try {
			// A null or empty body is answered with 400 and -6083A0.
			if (jData == null || "".equals(jData)) {
				logger.error("jData is Empty");
				json.put("result", "-6083A0");
				applyConnectionClose(httpServletRequest, httpServletResponse, json);
				return pcloud.g.n.a(Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON).build();
			}

			// A body that is not JSON, or that lacks an items object, throws JSONException. That
			// is answered below with 500 and -7083A0.
			JSONObject jsonObject = new JSONObject(jData).getJSONObject("items");

			String result = "OK";

			if (jsonObject.isNull("view") || jsonObject.isNull("depth1")
					|| jsonObject.getJSONObject("depth1").isNull("status")
					|| jsonObject.getJSONObject("depth1").isNull("items")) {
				result = "-6083A1";
				logger.error("view, depth1 and device are mandatory Parameter.");
			} else if (!(jsonObject.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE")
					|| jsonObject.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE"))) {
				result = "-6083A0";
				logger.error("status of depth1 is invalid");
			} else {
				if (!(jsonObject.getString("view").equalsIgnoreCase("CLIP"))) {
					result = "-6083A0";
					logger.error("status of depth1 is invalid");
				} else {
					try {
						// This call only tests the type: a non-array items value gives -7083A0,
						// but still with status 400.
						jsonObject.getJSONObject("depth1").getJSONArray("items");
					} catch (JSONException e) {
						logger.error("items is not JSONArray type");
						result = "-7083A0";
					}

				}
			}

			if (!result.equals("OK")) {
				json.put("result", result);
				applyConnectionClose(httpServletRequest, httpServletResponse, json);
				return pcloud.g.n.a(Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON).build();
			}

			ArrayList<p> selected_items = (ArrayList<p>) pcloud.a.h.SelectionFiles.files(jsonObject, device_id);

			for (int i = 0; i < selected_items.size(); i++) {
				o selected_item = (o) selected_items.get(i);

				JSONObject contents = new JSONObject();
				contents.put("mime_type", selected_item.a());
				contents.put("title", selected_item.q());
				contents.put("resolution", selected_item.L());
				contents.put("duration", selected_item.F());
				contents.put("size", selected_item.v());
				contents.put("thumbnail", selected_item.f());
				// contentUrl is G() with a leading slash, unlike the uri field of the other
				// endpoints.
				contents.put("contentUrl", "/" + selected_item.G());
				contents.put("date", selected_item.x());
				if (!selected_item.n().isEmpty()) {
					JSONObject captionInfo = new JSONObject();
					captionInfo.put("captionType", selected_item.n());
					captionInfo.put("captionURL", selected_item.o());
					if (selected_item.n().equalsIgnoreCase("sub"))
						captionInfo.put("captionSubIdxURL", selected_item.p());
					contents.put("captionInfo", captionInfo);
				}

				itemList.put(contents);
			}
			json.put("itemList", itemList);
			selected_items.clear();
		} catch (JSONException e) {
			json.put("result", "-7083A0");
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.INTERNAL_SERVER_ERROR, json, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			json.put("result", "-7083A0");
			applyConnectionClose(httpServletRequest, httpServletResponse, json);
			return pcloud.g.n.a(Status.INTERNAL_SERVER_ERROR, json, MediaType.APPLICATION_JSON).build();
		}

		logger.debug("VideoManagerService getVideoClipsItemList End");

		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Stores a bookmark in seconds for a clip. An empty id or a negative value is answered with
	 * 400 and no body, and so is a false return from a(id, seconds). Success also returns no JSON
	 * body.
	 */
	@Path("/clips/bookmark/{id}/{seconds}")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response setBookmark(@PathParam("id") String id, @PathParam("seconds") long seconds, @Context HttpServletRequest httpServletRequest) {
		logger.info("PUT:/clips/bookmark");

		String device_id = pcloud.a.c.a_2.a(httpServletRequest);
		if (id == null || id.isEmpty() || seconds < 0) {
			return Response.status(Status.BAD_REQUEST).build();
		} else {

			if (pcloud.c.b_2.a(device_id).a(id, seconds)) {
				return Response.ok().build();
			} else {
				return Response.status(Status.BAD_REQUEST).build();
			}

		}

	}

	/**
	 * Reads bookmarks for a JSON array of ids under items. Each id is looked up with e(), and an
	 * id with no entry still appears, with bookmark 0. A missing items key, a non-array items
	 * value or any error while building the result gives 400 with no body.
	 */
	@POST
	@Path("/clips/bookmark")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBookmarkInfo(JSONObject jData, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {
		logger.info("POST /media/video/clips/bookmark (start)");

		String device_id = pcloud.a.c.a_2.a(httpServletRequest);

		if (jData.has("items")) {
			try {
				o getVideo;
				JSONArray bookmarks = new JSONArray();
				JSONArray arrayJSon = jData.getJSONArray("items");
				String videoID;
				long bookmark;

				for (int i = 0; i < arrayJSon.length(); i++) {
					videoID = arrayJSon.getString(i);
					bookmark = 0;

					getVideo = (o) pcloud.c.b_2.a(device_id).e(videoID);
					if (getVideo != null)
						bookmark = getVideo.k();

					JSONObject videoObj = new JSONObject();
					videoObj.put("id", videoID);
					videoObj.put("bookmark", bookmark);

					bookmarks.put(videoObj);
				}

				JSONObject fJSONObj = new JSONObject();
				fJSONObj.put("bookmarks", bookmarks);

				applyConnectionClose(httpServletRequest, httpServletResponse, fJSONObj);
				return Response.ok(fJSONObj, MediaType.APPLICATION_JSON).build();
			} catch (Exception e) {
				logger.error(e.getMessage());
				return Response.status(Status.BAD_REQUEST).build();
			}
		} else {
			return Response.status(Status.BAD_REQUEST).build();
		}
	}

	/**
	 * Content-Length is set only when the client sent "Connection: close". It is the UTF-8 byte
	 * count of the two-space-indented rendering, the form the JSON provider writes. Failures are
	 * only logged.
	 */
	private static void applyConnectionClose(HttpServletRequest request, HttpServletResponse response, JSONObject json) {
		try {
			String connection = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(connection)) {
				response.setContentLength(json.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds the error body {"result": code} with the given numeric status. It applies the same
	 * Content-Length rule as applyConnectionClose inline, and any failure is only logged.
	 */
	private static Response errorResponse(String result, int status, HttpServletRequest request, HttpServletResponse response) {
		JSONObject err = new JSONObject();
		try {
			err.put("result", result);
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
		}

		try {
			String connection = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(connection)) {
				response.setContentLength(err.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return Response.status(status).entity(err).type(MediaType.APPLICATION_JSON).build();
	}
}
