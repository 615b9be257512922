/*
 * Serves the JAX-RS music endpoints under /media/music: paged lists of the requesting owner's
 * songs, albums, artists and genres, the songs inside one album, artist or genre, a single song, a
 * selection expanded into song details, and deletion of selected song files. The list endpoints
 * share one path: resolve ownerId from the request, validate and normalise the query parameters,
 * optionally refresh the library, fetch the whole sorted list with an unbounded limit, find a
 * cursor, then cut a page whose direction follows the sign of maxItems. The cursor is an id, or in
 * three lists a jump letter compared with an ICU collator built from kr_en. Each page is returned
 * as JSON with isFirstpage, isLastpage, totalCount, mediaScan and four revision numbers, and the
 * private helpers validateItems, updateContentLength and errorResponse serve the selection and
 * error paths.
 */
package pcloud.device.service;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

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

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.b.Genre;
import pcloud.a.b.o;
import pcloud.a.b.p;
import pcloud.g.n;

/**
 * 음악 모듈의 RestAPI Class 
 */
@Path("/media/music")
public class MusicManagerService {
	private static Logger log = LoggerFactory.getLogger(MusicManagerService.class);
	/** Korean collator */
	public static final String kr_en = "& \ud7a3 < \u3133 < \u3135,\u3136 < \u313a,\u313b,\u313c,\u3140,\u313f,\u313e < \u3144  < a,A < b , B < c , C < d , D < e , E < f , F < g , G < h , H < i , I < j , J < k , K < l , L < m , M < n , N < o , O < p , P < q , Q < r , R < s , S < t , T < u , U < v , V < w , W < x ,X < y , Y < z , Z < \u314f < \u3151 < \u3150 < \u3152 < \u3153 < \u3154 < \u3155 < \u3156< \u3157 < \u3158 < \u315a < \u3159 < \u315b < \u315c < \u315d < \u315e < \u315f < \u3160 < \u3161 < \u3163 < \u3162";
    
 	/** music songs info.  
  	 * @param sort sort order ex) sort=ATOZ &nbsp; &nbsp; Default  RECENT
  	 * @param id 마지막으로 읽은 곡의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 음악파일의 수 ex) maxItems=50
  	 * @param jumpIndex 이 문자부터 시작 (sort is forced to ATOZ)
  	 * @param search 키워드로 검색 ex) search=power
  	 * @param searchAll searchAll 키워드로 모든 정보 검색  ex) searchAll=power
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false
   	 * @return JSON response  <br>
	 * &nbsp;&nbsp; {"songs":[<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;{"id":"songs id",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"index":1, /* Index is auto-increment<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"songTitle":"노래 제목",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"artist":"가수 이름",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"genre":"장르/테마",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"albumTitle":"앨범타이틀",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"trackNo":2,<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"year":2016,<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"playingTime":2500000,<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"fileName":"She looks so god.mp3",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"size":220000000,<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"date":"2006-05-04",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"mimeType":"audio/mp3",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"uri":"/storagenia/music/Evey_Spectrum/She looks so god.mp3",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"mtime":"2005-08-03",<br>
	 * &nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;"albumArt":""},]<br>
   	 * &nbsp;&nbsp;"isFirstpage":true,<br>
   	 * &nbsp;&nbsp;"isLastpage":true,<br>
   	 * &nbsp;&nbsp;"totalCount":73,<br>
   	 * &nbsp;&nbsp;"mediaScan":true,<br>
   	 * &nbsp;&nbsp;"mdbRevision":82,<br>
   	 * &nbsp;&nbsp;"photoRevision":9,<br>
   	 * &nbsp;&nbsp;"videoRevision":11,<br>
   	 * &nbsp;&nbsp;"musicRevision":11<br>
} <br>
	 */
	@Path("/songs")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getMusicSongs( @QueryParam("sort") String sort,
			@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
			@QueryParam("jumpIndex") String jumpIndex,
			@QueryParam("search") String search,
			@QueryParam("searchAll") String searchAll,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		// Pages through the owner's song list. The sign of maxItems picks the direction: a
		// positive value reads forward from the cursor, a negative value reads that many entries
		// before it. A missing maxItems arrives as 0 under JAX-RS rules for an int query
		// parameter. The whole list is fetched and then sliced here, so every cursor lookup below
		// is a linear scan over all songs, and the same steps repeat for every page request.
		log.info("/media/music/songs (start)");
		// ownerId is passed to pcloud.c.b_2.a on every library call in this method; no step keeps
		// the returned object, so each step calls it again.
		String ownerId = pcloud.a.c.a_2.a(request);
		int homeSyncClient = 0;
		// The X-Source header only decides whether each song entry gains a filePath field. The
		// comparison is exact and case-sensitive, and a missing header leaves homeSyncClient at 0.
		String Src = request.getHeader("X-Source");
		if( Src != null && Src.equals("HomeSync") ){
			homeSyncClient = 1;
		}

        // Songs default to RECENT while every other list in this class defaults to ATOZ; a
        // jumpIndex below still overrides either default.
        if (sort == null || sort.isEmpty()) {
        	sort = "RECENT";
        }
        
        response.setCharacterEncoding("UTF-8");
        JSONObject retval = new JSONObject();
        // This check runs before parameter validation, so a changed shared folder is reported even
        // when the parameters are also bad.
        boolean bShareChanged = pcloud.a.c.a_2.g(ownerId);
		if(bShareChanged){
			JSONObject errval = new JSONObject();
			log.error("Shared folder changed");
			errval.put("result", "-704351");
			// Unlike the parameter-error path below, this path sets Content-Length through
			// updateContentLength, which does so only when the client sent Connection: close.
			updateContentLength(request, response, errval);
			return n.a(Status.BAD_REQUEST, errval,  MediaType.APPLICATION_JSON).build();
		}
		
		
		// Validation sees the raw query values, before nulls are replaced by empty strings. Any
		// answer other than OK goes back to the client unchanged as the result code, with
		// BAD_REQUEST.
		String returnCode = a.h.a_2.a("songs",
				maxItems, sort, jumpIndex, search, searchAll);
		if(!returnCode.equals("OK")){
			JSONObject result = new JSONObject();
			log.error("***** getMusicSongs:ParamError");
			result.put("result", returnCode);
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
		
		
		// After these blocks id, jumpIndex, search and searchAll are never null, which lets the
		// later equalsIgnoreCase("") tests serve as emptiness checks without null guards.
		if (id == null || id.isEmpty()) {
			id = "";
		}
	
		// A jump request replaces whatever sort was asked for with ATOZ before the direction and
		// sort key are derived from sort, so the jump scan below walks a list ordered by ATOZ.
		// Without a jump, jumpIndex becomes the empty string.
		if (jumpIndex != null && !jumpIndex.isEmpty()) {
			sort = "ATOZ";
		}else{
			jumpIndex = "";
		}
		
		if(search == null || search.isEmpty()){
			search = "";
		}
		
		if(searchAll == null || searchAll.isEmpty()){
			searchAll = "";
		}

        boolean mediaScan = false;
        try {
        	boolean isForceRefresh = false;
        	if (forceRefresh != null && !forceRefresh.isEmpty() 
        			&& Boolean.parseBoolean(forceRefresh)) {
        		isForceRefresh = true;
        	}

        	// d() runs when the client forces it or when c() reports true. Boolean.parseBoolean
        	// accepts only a case-insensitive "true", so forceRefresh=yes or forceRefresh=1 counts
        	// as false.
        	if (isForceRefresh == true || pcloud.c.b_2.a(ownerId).c() == true) {
        		log.info("Refresh Media Libray. Or Refresh Media Libray because scan already completed");
        		pcloud.c.b_2.a(ownerId).d();
        	}

        	// mediaScan is read from b() after the optional d() call and is reported as is; it has
        	// no effect on the listing itself.
        	if (true == pcloud.c.b_2.a(ownerId).b()) {
        		mediaScan = true;
        	} 
        } catch (Exception ex) {
        	// Any failure in this block is logged and swallowed. The listing goes on against the
        	// library as it stands, and mediaScan keeps the value it had reached, which is false
        	// if b() was never reached.
        	log.error(ex.getMessage(), ex);
        }

		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);
		log.debug("jumpIndex_re \t: " + jumpIndex);
		log.debug("search_re \t\t: " + search);
		log.debug("searchAll  \t: " + searchAll);
		
		ArrayList<p> contentsList;
		try {

			// Get list from MediaDB
			boolean descending = a.h.a_2.e(sort);
			// Direction and key both come from sort after the ATOZ override, so a jump request
			// always lists in ATOZ order whatever sort the client sent.
			String sortKey = a.h.a_2.f(sort);
			// searchAll replaces the sort key with "ALL". The descending flag from sort
			// is kept.
			if(searchAll != null && !searchAll.isEmpty()){
				sortKey = "ALL";
			}
			// The limit is Integer.MAX_VALUE, so the library returns its full list and all paging
			// happens in this method; search and searchAll go through as the last two arguments.
			contentsList = pcloud.c.b_2.a(ownerId).a(
					pcloud.a.b.EntryKind.d, sortKey,
					descending, Integer.MAX_VALUE, "", search, searchAll);

			// An empty list forces maxItems to 0, which sends the page logic into the non-positive
			// branch: count 0, startIdx 0, and both isFirstpage and isLastpage true because 0 + 0
			// >= 0.
			if (contentsList.size() == 0) {
				maxItems = 0;
			}

			boolean find = false;
			int idx = 0;
			// The sign of maxItems is dropped only when there is no id, search or jump, so -20
			// then reads the first 20 entries just like 20. With a search but no cursor, a
			// negative value is kept and the backward branch below returns an empty first page.
			if (id.equalsIgnoreCase("") 
							&& search.equalsIgnoreCase("")
							&& jumpIndex.equalsIgnoreCase("")) {
				// nothing parameter
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				// Case-insensitive linear search over each entry's e(), the value sent as id. When
				// nothing matches, idx stays 0 and find stays false.
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}
				// An unknown cursor on a backward read becomes a forward read from the top:
				// maxItems -5 turns into 5 and, because find is false, the forward branch below
				// starts at 0. An unknown cursor on a forward read also starts at 0, since
				// startIdx uses idx + 1 only when find is true.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = Math.abs(maxItems);
				}
			} else if (!jumpIndex.equalsIgnoreCase("")) {
				find = false;
				RuleBasedCollator eng = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
				// A new collator is built on every jump request from the English ICU rules
				// followed by the kr_en tailoring. In that rule text & resets the position, each <
				// adds a primary step and each comma a tertiary difference. So the Latin letters a
				// to z follow one another, set among the escaped characters of the rule, and each
				// lowercase letter differs from its capital only at tertiary strength.
				RuleBasedCollator korean = new RuleBasedCollator(eng.getRules()+kr_en);
				idx = 0;
				String jumpSearch = jumpIndex;
				char firstLetter = jumpIndex.charAt(0);
				// Only the first character is tested, against ASCII 0 to 9. A jump text such as
				// "7" or "70s" becomes "#", so every digit request lands on the first entry whose
				// index letter sorts at or after "#".
				if ('0' <= firstLetter && firstLetter <= '9') {
					jumpSearch = "#";
				}
								
				// compare returns zero or a negative number when jumpSearch sorts at or before the
				// entry's J(), the value sent as indexLetter. The loop therefore stops at the
				// first entry that does not sort before the jump text. With no such entry, idx
				// ends equal to the list size and find stays false.
				for (idx = 0; idx < contentsList.size(); idx++) {
					if (korean.compare(jumpSearch, ((o)contentsList.get(idx)).J()) <= 0) {
						find = true;
						break;
					}
				}
				// When nothing sorts at or after the jump text, the cursor moves to the start of
				// the last full page. With size 10 and maxItems 4, idx is 6 and items 6 to 9 are
				// shown. A page larger than the list clamps idx to 0. A backward page reads from
				// the end of the list (idx 10).
				if (find != true) {
					if ( (idx = (contentsList.size() - Math.max(maxItems, 0))) < 0 ) {
						idx = 0;
					}
				}
			} 
			
			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			// Forward page. With no cursor it starts at the top; after an id it starts just past
			// that item (idx + 1), or at the top when the id is not in the list; after a jump it
			// starts on the matched item itself. count is
			// capped by what is left: with size 10, startIdx 4 and maxItems 4 it returns items 4
			// to 7; with maxItems 7 it returns 6 items, 4 to 9, and sets lastPage.
			if (maxItems > 0) {
				if (id.equalsIgnoreCase("") 
						&& jumpIndex.equalsIgnoreCase("")) {
					startIdx = 0;
				}  else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				} else {
					startIdx = idx;
				}

				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				// Backward window that ends just before the cursor, whether the cursor is an id or
				// a jump match. With the cursor at idx 10 and maxItems -4, startIdx is 6 and count
				// is 4, giving entries 6 to 9. At idx 2 the start would be -2, so the page clamps
				// to entries 0 and 1 and is marked first. At idx 0, or with neither an id nor a
				// jump, the page is empty.
				if (id.equalsIgnoreCase("") 
						&& jumpIndex.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					// Forward reads after a jump include the matched entry, while this backward
					// read stops before it: for a match at 10, maxItems 4 returns entries 10 to 13
					// and maxItems -4 returns 6 to 9.
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}

			// These flags are only ever switched on. Any window starting at 0 is a first page and
			// any window reaching the list end is a last page, so a list shorter than one page is
			// reported as both.
			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}

			JSONArray media_contents_array =  new JSONArray();
			// index restarts at 1 on every page, so it numbers entries within this response only.
			// The position in the full list is startIdx + index - 1, and the next request passes
			// the last entry's id as its cursor.
			for (int i = 0; i < count; i++) {
				int tmpIdx = i + startIdx;
				JSONObject contents = new JSONObject();
				o contentInfo = (o)contentsList.get(tmpIdx);
				// The id is read through contentsList.get at the same position as contentInfo, so
				// both refer to one element.
				contents.put("id", contentsList.get(i + startIdx).e());
				contents.put("index", i + 1); // Index is auto-increment
				contents.put("uri", contentInfo.G());
				contents.put("songTitle", contentInfo.q());
				contents.put("artist", contentInfo.y());
				contents.put("albumTitle", contentInfo.A());
				contents.put("playingTime", contentInfo.F());
				contents.put("indexLetter", contentInfo.J());
				contents.put("genre", contentInfo.B());
				contents.put("date", contentInfo.g());
				contents.put("trackNo", contentInfo.C());
				contents.put("mtime", contentInfo.x());
				contents.put("albumArt", contentInfo.f());
				contents.put("mimeType", contentInfo.a());
				contents.put("size", contentInfo.v());
				// displayName and songTitle carry the same value; both are read from q().
				contents.put("displayName", contentInfo.q());
				contents.put("albumId", contentInfo.z());
				contents.put("fileName", contentInfo.t());
				contents.put("year", contentInfo.E());
	
				if( homeSyncClient != 0 ){
					// filePath is the URL-safe Base64 form of the UTF-8 bytes of r(), without
					// padding, as encodeBase64URLSafeString produces it. getBytes("UTF-8")
					// declares a checked UnsupportedEncodingException, which would land in the
					// catch-all below.
					contents.put("filePath", Base64.encodeBase64URLSafeString(contentInfo.r().getBytes("UTF-8")));
				}
		
				media_contents_array.put(contents);
			
			}

			retval.put("songs", media_contents_array);
			retval.put("isFirstpage", firstPage);
			retval.put("isLastpage", lastPage);
			retval.put("mediaScan", mediaScan);
			// When neither search text is set, totalCount counts every entry of the song kind,
			// whatever the page holds. With a filter it is the size of the filtered list: for a
			// library of 73 songs where search matches 5, it reports 5.
			if(search.isEmpty() && searchAll.isEmpty()){
				retval.put("totalCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.d).entries().size());
			}else{
				retval.put("totalCount", contentsList.size());
			}

			// Each of the four revision values comes from its own library lookup with a different
			// pcloud.c.f constant and is copied into the response unchanged.
			retval.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			retval.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			retval.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			retval.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));
			contentsList.clear();
		} catch (JSONException e) {
			// All three handlers answer with the same result code and INTERNAL_SERVER_ERROR. They
			// set Content-Length unconditionally, unlike the success path below.
			JSONObject result = new JSONObject();
			result.put("result", "-704320"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			JSONObject result = new JSONObject();
			result.put("result", "-704320"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		}catch (Exception e){
			JSONObject result = new JSONObject();
			result.put("result", "-704320"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		}
		
		try {
			// Content-Length is set only when the client asked to close the connection. Its value
			// is the UTF-8 byte length of the two-space indented rendering. A failure here is
			// logged and the response is still returned.
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(retval.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("/media/music/songs (end)");
		return Response.ok(retval, MediaType.APPLICATION_JSON).build();
	}
	
	/**  
	 * music song info.  
     * 
	 * @param id song id ex) /songs/1234
	 * @return JSON response &nbsp; <br>
	 * &nbsp;&nbsp; {"mime_type":"audio/mpeg", <br>
	 * &nbsp;&nbsp;&nbsp;"duration":0,<br>
	 * &nbsp;&nbsp;&nbsp;"composer":"",<br>
	 * &nbsp;&nbsp;&nbsp;"album":"",<br>
	 * &nbsp;&nbsp;&nbsp;"thumbnail":"",<br>
	 * &nbsp;&nbsp;&nbsp;"fileName":"c694ff27b87b4b54ba06329fa7ec1a12.mp3",<br>
	 * &nbsp;&nbsp;&nbsp;"size":0,<br>
	 * &nbsp;&nbsp;&nbsp;"title":"다운로드",<br>
	 * &nbsp;&nbsp;&nbsp;"year":0,<br>
	 * &nbsp;&nbsp;&nbsp;"artist":""<br>
   	 * } <br>
	 */
	@Path("/songs/{id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getMusicSong(@PathParam("id") String id,
		@Context HttpServletRequest request,
		@Context HttpServletResponse response) {
		// Returns the details of one song, found by id in the owner's library. No shared-folder
		// check, parameter validation or refresh takes place here. An id that is not found is not
		// an error: contentInfo is null, no fields are added, and the client receives an empty
		// object with status 200.
		log.info("/media/music/songs/{id} (start)");
		o contentInfo;
		String ownerId = pcloud.a.c.a_2.a(request);
		JSONObject result = new JSONObject();
		// This error body is built before the UTF-8 character encoding is set below.
		if (id == null || id.isEmpty()){
			log.error("id is Empty");
			result.put("result", "-604320");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		response.setCharacterEncoding("UTF-8");
		try {
			// Only JSONException and NullPointerException are turned into an error response below;
			// any other exception, such as a failed cast to o, propagates out of the method.
			contentInfo = (o)pcloud.c.b_2.a(ownerId).entry(id, pcloud.a.b.EntryKind.d);
			if (contentInfo != null) {
				result.put("mime_type", contentInfo.a());
				result.put("title", contentInfo.q());
				result.put("duration", contentInfo.F());
				result.put("size", contentInfo.v());
				result.put("artist", contentInfo.y());
				// composer appears only here and in the itemList response, never in a paged song
				// entry.
				result.put("composer", contentInfo.K());
				result.put("album", contentInfo.A());
				result.put("year", contentInfo.E());
				result.put("thumbnail", contentInfo.f());
				result.put("fileName", contentInfo.t());
			}
		} catch (JSONException e) {
			result.put("result", "-704320"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			result.put("result", "-704320"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		}
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("/media/music/songs/{id} (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}
	
	/**  
	 * music albums info.  
     * 
     * @param sort ATOZ/ZTOA ex) sort=ATOZ &nbsp; &nbsp; Default  ATOZ
  	 * @param id 마지막으로 읽은 항목의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 항목의 수 ex) maxItems=50
  	 * @param jumpIndex 이 문자부터 시작 (sort is forced to ATOZ)
  	 * @param search 키워드로 검색 ex) search=power
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false
	 * @return JSON response &nbsp; <br>
	 * &nbsp;&nbsp; {"albums":[<br>
	 * &nbsp;&nbsp;&nbsp;{"index":1,<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;"numOfSongs":1,<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;"title":"Art Rush Vol 1",<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;"artist":"v.a",<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;"indexLetter":"A",<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;"thumbnailUri":"/internalnia/Music/Side_By_Side/05. You and I.mp3_thumbgen_480_1415334071161.jpeg",<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;"id":"421AF52B7FB6AA30304898FC6F610A88A7760D03"},]<br>
	  * &nbsp;&nbsp; "isFirstpage":true,<br>
	  * &nbsp;&nbsp; "isLastpage":true,<br>
      * &nbsp;&nbsp; "totalCount":7,<br>
      * &nbsp;&nbsp; "mediaScan":true,<br>
      * &nbsp;&nbsp; "mdbRevision":9,<br>
      * &nbsp;&nbsp; "photoRevision":9,<br>
      * &nbsp;&nbsp; "videoRevision":11,<br>
      * &nbsp;&nbsp; "musicRevision":11,<br>
      * &nbsp;&nbsp; "totalSongCount":9,<br>
    } <br>

	 */
	@Path("/albums")		
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getMusicAlbums( @QueryParam("sort") String sort,
			@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
			@QueryParam("jumpIndex") String jumpIndex,
			@QueryParam("search") String search,
			@QueryParam("forceRefresh") String forceRefresh, 
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		// Pages the owner's albums with the same cursor rules as the song list (an id, a jump
		// letter or a signed maxItems), but without searchAll. Each entry carries its song count,
		// and the response adds totalSongCount.
		log.info("/media/music/albums (start)");
		String ownerId = pcloud.a.c.a_2.a(request);
		
		// 1.Parameter Validation check
		if (sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}

		response.setCharacterEncoding("UTF-8");
		JSONObject result = new JSONObject();
		boolean bShareChanged = pcloud.a.c.a_2.g(ownerId);
		if(bShareChanged){
			JSONObject errval = new JSONObject();
			log.error("Shared folder changed");
			errval.put("result", "-704351");
			updateContentLength(request, response, errval);
			return n.a(Status.BAD_REQUEST, errval,  MediaType.APPLICATION_JSON).build();
		}
					
		// Albums pass null as the last argument, where the song list passes searchAll.
		String returnCode = a.h.a_2.a("albums",
				maxItems, sort, jumpIndex, search, null);
		if(!returnCode.equals("OK")){
			log.error("***** getMusicAlbums:ParamError");
			result.put("result", returnCode);
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		if (id == null || id.isEmpty()) {
			id = "";
		}
	
		if (jumpIndex != null && !jumpIndex.isEmpty()) {
			sort = "ATOZ";
		}else{
			jumpIndex = "";
		}
		
		if(search == null || search.isEmpty()){
			search = "";
		}


		boolean mediaScan = false;
		try {
			boolean isForceRefresh = false;
			if (forceRefresh != null && !forceRefresh.isEmpty() 
					&& Boolean.parseBoolean(forceRefresh)) {
				isForceRefresh = true;
			}
			
			if (isForceRefresh == true || pcloud.c.b_2.a(ownerId).c() == true) { 
				log.info("Refresh Media Libray");
				pcloud.c.b_2.a(ownerId).d();
			}
			
			if (true == pcloud.c.b_2.a(ownerId).b()) {
				mediaScan = true;
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);
		log.debug("jumpIndex_re \t: " + jumpIndex);
		log.debug("search_re \t\t: " + search);
		
		
		// 2. Get list, Sort, match keyword, match count / key
		ArrayList<p> contentsList;
		try {

			// Get list from MediaDB
			boolean descending = a.h.a_2.e(sort);
			String sortKey = a.h.a_2.f(sort);
			// searchAll is sent as an empty string, so search is the only filter applied to the
			// album list.
			contentsList = pcloud.c.b_2.a(ownerId).a(
					pcloud.a.b.EntryKind.e, sortKey,
					descending, Integer.MAX_VALUE, "", search, "");			
			if (contentsList.size() == 0) {
				maxItems = 0;
			}

			boolean find = false;
			int idx = 0;
			// As for songs, the sign of maxItems is dropped only when no id, search or jump was
			// given.
			if (id.equalsIgnoreCase("") 
					&& search.equalsIgnoreCase("")
					&& jumpIndex.equalsIgnoreCase("")) {
				// nothing parameter
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}
				// An unknown album id on a backward read becomes a forward read of the same size
				// from the first album.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = Math.abs(maxItems);
				}
			} else if (!jumpIndex.equalsIgnoreCase("")) {
				find = false;
				RuleBasedCollator eng = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
				RuleBasedCollator korean = new RuleBasedCollator(eng.getRules()+kr_en);
				idx = 0;
				String jumpSearch = jumpIndex;
				char firstLetter = jumpIndex.charAt(0);
				if ('0' <= firstLetter && firstLetter <= '9') {
					jumpSearch = "#";
				}
				
				for (idx = 0; idx < contentsList.size(); idx++) {
					// Albums are positioned by their index letter under the same collator as
					// songs.
					if (korean.compare(jumpSearch, ((pcloud.a.b.Album)contentsList.get(idx)).indexLetter()) <= 0) {
						find = true;
						break;
					}
				}

				// When no album sorts at or after the jump text, idx moves to the start of the
				// last full page: with 12 albums and maxItems 5, idx is 7 and albums 7 to 11 are
				// returned. A negative maxItems counts as 0 here, which leaves idx at 12, so the
				// backward read takes the last |maxItems| albums.
				if (find != true) {
					if ( (idx = (contentsList.size() - Math.max(maxItems, 0))) < 0 ) {
						idx = 0;
					}
				}
			}
			
			// 3. Match result + maxItems+ next/prev page flag
			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			// With 12 albums, a forward read from startIdx 7 with maxItems 5 meets 7 + 5 >= 12, so
			// count becomes 12 - 7 = 5 and lastPage is set. From startIdx 3 it returns albums 3 to
			// 7, and lastPage stays off.
			if (maxItems > 0) {
				if (id.equalsIgnoreCase("") 
						&& jumpIndex.equalsIgnoreCase("")) {
					startIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				} else {
					startIdx = idx;
				}

				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				// The backward rules match the song list. The page is empty without a cursor or at
				// idx 0. It clamps to start at 0 when fewer than |maxItems| entries precede the
				// cursor. Otherwise it holds the |maxItems| entries right before the cursor.
				if (id.equalsIgnoreCase("") 
						&& jumpIndex.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}
			
			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}

			// 4. Builds JSON data
			JSONArray media_contents_array =  new JSONArray();
			// totalSongCount adds up songCount() only for the albums placed on this page.
			int totalSongCount = 0;
			for (int i = 0; i < count; i++) {
				JSONObject contents = new JSONObject();
				int tmpIdx = i + startIdx;
				contents.put("index", i + 1);
				contents.put("id", contentsList.get(tmpIdx).e());
				contents.put("title", ((pcloud.a.b.Album)contentsList.get(tmpIdx)).title()); 
				contents.put("artist", ((pcloud.a.b.Album)contentsList.get(tmpIdx)).artist());
				int albumnumSongs = ((pcloud.a.b.Album)contentsList.get(tmpIdx)).songCount();
				contents.put("numOfSongs", albumnumSongs);
				contents.put("thumbnailUri", ((pcloud.a.b.Album)contentsList.get(tmpIdx)).thumbnail());
				contents.put("indexLetter", ((pcloud.a.b.Album)contentsList.get(tmpIdx)).indexLetter());
				media_contents_array.put(contents);
				totalSongCount += albumnumSongs;
			}

			result.put("albums", media_contents_array);
			result.put("isFirstpage", firstPage);
			result.put("isLastpage", lastPage);
			result.put("mediaScan", mediaScan);
			// Without a search, totalCount is the number of root entries of EntryKind.e, the kind
			// fetched above, whatever the page holds; with a search it is the filtered list size.
			if (true == search.isEmpty()) {
				result.put("totalCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.e).entries().size());
			} else {
				result.put("totalCount", contentsList.size());
			}

			result.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			result.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			result.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			result.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));
			// Without a search, totalSongCount is the entry count of EntryKind.d, the kind the
			// song list uses. With a search it is only the sum over this page, so a page of two
			// albums with 5 and 7 songs reports 12 even when more albums matched.
			if (true == search.isEmpty()) {
				result.put("totalSongCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.d).entries().size());
			} else {
				result.put("totalSongCount", totalSongCount);
			}
			contentsList.clear();
		} catch (JSONException e) {
			// These handlers reuse result, which may already hold listing keys put before the
			// failure, so an error body can carry partial fields next to the result code.
			result.put("result", "-704340"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			result.put("result", "-704340"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			result.put("result", "-704340"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		}
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("/media/music/albums (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}
	
	
	/**
	 * Songs of an album.
	 * 
	 * @param albumId contents library에서 항목의 specific id 
	 * @param sort ATOZ/ZTOA ex) sort=ATOZ &nbsp; &nbsp; Default  ATOZ
  	 * @param id 마지막으로 읽은 곡의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 음악파일의 수 ex) maxItems=50 (-300 ~ 300, not 0)
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false
	 * @return JSON response
	 *  {"songs":[{"playingTime":219000,<br>
	 *  &nbsp;&nbsp; "year":52,<br>
	 *  &nbsp;&nbsp; "songTitle":"JeJu Song",<br>
	 *  &nbsp;&nbsp; "size":9651150,<br>
	 *  &nbsp;&nbsp; "mtime":"2016-06-30",<br>
	 *  &nbsp;&nbsp; "uri":"/Music/Suzy/JeJu_Song.mp3",<br>
	 *  &nbsp;&nbsp; "artist":"Suzy",<br>
	 *  &nbsp;&nbsp; "displayName":"JeJu_Song",<br>
	 *  &nbsp;&nbsp; "trackNo":2,<br>
	 *  &nbsp;&nbsp; "index":1,<br>
	 *  &nbsp;&nbsp; "albumTitle":"Su album",<br>
	 *  &nbsp;&nbsp; "fileName":"JeJu_Song.mp3",<br>
	 *  &nbsp;&nbsp; "genre":"Genre",<br>
	 *  &nbsp;&nbsp; "indexLetter":"S",<br>
	 *  &nbsp;&nbsp; "date":"2016-06-30",<br>
	 *  &nbsp;&nbsp; "id":"95730317643918CA32058",<br>
	 *  &nbsp;&nbsp; "albumArt":"/thumbnail/albums/ALBUM",<br>
	 *  &nbsp;&nbsp; "mimeType":"audio/mp3"},]<br>
	 *  &nbsp;&nbsp; "isFirstpage":false,<br>
	 *  &nbsp;&nbsp; "isLastpage":true,<br>
	 *  &nbsp;&nbsp; "totalCount":2,<br>
	 *  &nbsp;&nbsp; "mediaScan":true,<br>
	 *  &nbsp;&nbsp; "mdbRevision":2,<br>
	 *  &nbsp;&nbsp; "photoRevision":1,<br>
	 *  &nbsp;&nbsp; "videoRevision":5,<br>
	 *  &nbsp;&nbsp; "musicRevision":1},<br>
	 */
	@Path("/albums/{albumId}/songs")		
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getSongsByAlbumId(@PathParam("albumId") String albumId,
			@QueryParam("sort") String sort,  @QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,
			@QueryParam("forceRefresh") String forceRefresh, 
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		// Pages the songs inside one album. The only cursor is an id, with no jump or search, and
		// maxItems must be nonzero and between -300 and 300 inclusive. An album that is not found
		// gives an empty page with totalCount 0 instead of an error. There is no shared-folder
		// check here.
		log.info("/media/music/albums/albumId/songs (start)");
		String ownerId = pcloud.a.c.a_2.a(request);
		int homeSyncClient = 0;
		String Src = request.getHeader("X-Source");
		if( Src != null && Src.equals("HomeSync") ){
			homeSyncClient = 1;
		}

		if (sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}
		
		response.setCharacterEncoding("UTF-8");
		JSONObject result = new JSONObject();
		// An absent maxItems arrives as 0 and fails the first test. The range test passes 300 and
		// -300 but rejects 301.
		if (maxItems == 0 || albumId == null ) {
			log.error("maxItems is 0 or albumid is null");
			result.put("result", "-604350");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		} else if(maxItems < -300 || maxItems > 300){
			log.error("maxItems is invalid. ");
			result.put("result", "-604351");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
		
		if (albumId == null || albumId.isEmpty()) {
			albumId = "";
		}
		
		if (id == null || id.isEmpty()) {
			id = "";
		} 
		
        boolean mediaScan = false;
        try {
        	boolean isForceRefresh = false;
        	if (forceRefresh != null && !forceRefresh.isEmpty() 
        			&& Boolean.parseBoolean(forceRefresh)) {
        		isForceRefresh = true;
        	}

        	if (isForceRefresh == true ||  pcloud.c.b_2.a(ownerId).c() == true) {
        		log.info("Refresh Media Libray");
        		pcloud.c.b_2.a(ownerId).d();
        	}

        	if (true == pcloud.c.b_2.a(ownerId).b()) {
        		mediaScan = true;
        	}
        } catch (Exception ex) {
        	log.error(ex.getMessage(), ex);
        }

		log.debug("albumId_re     : " + albumId);
		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);

		
		// 2. Get list, Sort, match keyword, match count / key
		ArrayList<p> contentsList;
		try {
			// Get list from MediaDB
			boolean descending = a.h.a_2.e(sort);
			String sortKey = a.h.a_2.f(sort);
			// The album is looked up under EntryKind.e, the kind the album list uses, and its own
			// select supplies the songs. It is called with sortKey, the fixed text "Title", the
			// direction, an unbounded limit and three empty strings, the same shape as the
			// library-wide fetch.
			pcloud.a.b.Album albumInfo = (pcloud.a.b.Album)pcloud.c.b_2.a(ownerId).entry(albumId, pcloud.a.b.EntryKind.e);
			contentsList = new ArrayList<p>();
			if (albumInfo != null) {
				contentsList = albumInfo.select(sortKey, "Title", descending, Integer.MAX_VALUE, "", "", "");
			}

			boolean find = false;
			int idx = 0;
			// Without an id the sign of maxItems is dropped, so -10 reads the first 10 songs of
			// the album.
			if (id.equalsIgnoreCase("")) {
				// nothing parameter
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}

				// Here an unknown cursor on a backward read sets maxItems to 0 instead of flipping
				// its sign, so the backward branch meets idx 0 and returns an empty first page.
				// The song, album, artist and genre lists read forward from the top in that case.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = 0;
				}
			}
				
			// 3. Match result + maxItems+ next/prev page flag
			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			// The forward start is 0 with no id, just past a found id, and 0 for an id that is not
			// in the album.
			if (maxItems > 0) {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				}

				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}

			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}
			
			log.info("StartIdx="+startIdx+", Count="+count);

			// 4. Builds JSON data
			JSONArray media_contents_array =  new JSONArray();
			if (contentsList != null) {
				for (int i = 0; i < count; i++) {
					int tmpIdx = i + startIdx;
					JSONObject contents = new JSONObject();
					o contentInfo = (o)contentsList.get(tmpIdx);
					contents.put("id", contentsList.get(i + startIdx).e());
					contents.put("index", i + 1);  
					contents.put("uri", contentInfo.G());
					contents.put("songTitle", contentInfo.q());
					contents.put("artist", contentInfo.y());
					contents.put("albumTitle", contentInfo.A());
					contents.put("playingTime", contentInfo.F());
					contents.put("indexLetter", contentInfo.J());
					contents.put("genre", contentInfo.B());
					contents.put("date", contentInfo.g());
					contents.put("trackNo", contentInfo.C());
					contents.put("mtime", contentInfo.x());
					contents.put("albumArt", contentInfo.f());
					contents.put("mimeType", contentInfo.a());
					contents.put("size", contentInfo.v());
					contents.put("displayName", contentInfo.q());
					contents.put("albumId", contentInfo.z());
					contents.put("fileName", contentInfo.t());
					contents.put("year", contentInfo.E());
					
					if( homeSyncClient != 0 ){
						contents.put("filePath", Base64.encodeBase64URLSafeString(contentInfo.r().getBytes(StandardCharsets.UTF_8)));
					}
			
					media_contents_array.put(contents);
				}
			}

			result.put("songs", media_contents_array);
			result.put("isFirstpage", firstPage);
			result.put("isLastpage", lastPage);
			result.put("mediaScan", mediaScan);
			// An album that was not found has an empty song list, so the response is an empty page
			// marked both first and last, with totalCount 0.
			if (albumInfo == null) {
				result.put("totalCount", 0);
			} else {
				// totalCount is the album's song count, not the number of
				// entries returned.
				result.put("totalCount", albumInfo.songCount());
			}
			
			result.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			result.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			result.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			result.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));

			contentsList.clear();
		} catch (JSONException e) {
			// Only these two exception types are handled; unlike the song list there is no
			// catch-all, so any other exception leaves the method.
			log.error("***** getSongsbyAlbums:JSONException");
			result.put("result", "-704350"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			log.error("***** getSongsbyAlbums:NullPointerException");
			result.put("result", "-704350"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		}		
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}

		log.info("/media/music/albums/albumId/songs (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * music artists infomation 
	 * 
     * @param sort ATOZ/ZTOA ex) sort=ATOZ &nbsp; &nbsp; Default  ATOZ
  	 * @param id 마지막으로 읽은 항목의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 항목의 수 ex) maxItems=50
  	 * @param jumpIndex 이 문자부터 시작 (sort is forced to ATOZ)
  	 * @param search 키워드로 검색 ex) search=power
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false 
	 * @return JSON response <br>
	 * {"artists":[<br>
	 * &nbsp;&nbsp;  {"index":1,"numOfSongs":9,<br> 
	 * &nbsp;&nbsp;&nbsp; "name":"DavidBowie",<br> 
	 * &nbsp;&nbsp;&nbsp; "indexLetter":"D",<br> 
	 * &nbsp;&nbsp;&nbsp; "id":"C1838E7A034671D50A539",<br> 
	 * &nbsp;&nbsp;&nbsp; "numOfAlbums":1,<br>
	 * &nbsp;&nbsp;&nbsp; "thumbnailUri":""}<br>],	<br> 
	 * "isFirstpage":true,<br> 
	 * "isLastpage":true,<br> 
	 * "totalCount":8,<br> 
	 * "mediaScan":true,<br> 
	 * "mdbRevision":143,<br> 
	 * "photoRevision":9,<br> 
	 * "videoRevision":11,<br>
	 * "musicRevision":11,<br>
	 * "totalSongCount":9}<br>
	 */
	@Path("/artists")		
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getMusicArtists( @QueryParam("sort") String sort,
		@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
		@QueryParam("jumpIndex") String jumpIndex,
		@QueryParam("search") String search,
		@QueryParam("forceRefresh") String forceRefresh,
		@Context HttpServletRequest request,
		@Context HttpServletResponse response) {
		// Pages the owner's artists with the song list's cursor rules (id, jump letter, signed
		// maxItems), filtered by search only. Each entry carries song and album counts, and the
		// response adds totalSongCount like the album list.
		log.info("ContentsManager getMusicArtists Start");
		String ownerId = pcloud.a.c.a_2.a(request);

		if (sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}

		response.setCharacterEncoding("UTF-8");
		JSONObject result;
		
		// result is created here for the shared-folder error and created again after validation,
		// so every later path starts from a fresh object.
		boolean bShareChanged = pcloud.a.c.a_2.g(ownerId);
		if(bShareChanged){
			result = new JSONObject();
			log.error("Shared folder changed");
			result.put("result", "-704351");
			updateContentLength(request, response, result);
			return n.a(Status.BAD_REQUEST, result,  MediaType.APPLICATION_JSON).build();
		}
		
		String paramReturnCode = a.h.a_2.a("artists",
				maxItems, sort, jumpIndex, search, null);
		result = new JSONObject();
		if(!paramReturnCode.equals("OK")){
			log.error("***** getMusicArtists:ParamError");
			result.put("result", paramReturnCode);
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
		
	
		if (id == null || id.isEmpty()) {
			id = "";
		}
	
		if (jumpIndex != null && !jumpIndex.isEmpty()) {
			sort = "ATOZ";
		}else{
			jumpIndex = "";
		}

		if(search == null || search.isEmpty()){
			search = "";
		}
		
		boolean mediaScan = false;
		try {
			boolean isForceRefresh = false;
			if (forceRefresh != null && !forceRefresh.isEmpty() 
					&& Boolean.parseBoolean(forceRefresh)) {
				isForceRefresh = true;
			}

			if (isForceRefresh == true ||  pcloud.c.b_2.a(ownerId).c() == true) {
				log.info("Refresh Media Libray");
				pcloud.c.b_2.a(ownerId).d();
			}

			if (true == pcloud.c.b_2.a(ownerId).b()) {
				mediaScan = true;
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);
		log.debug("jumpIndex_re \t: " + jumpIndex);
		log.debug("search_re \t\t: " + search);
		
		ArrayList<p> contentsList;
		try {
			
			// Get list from MediaDB 
			boolean descending = a.h.a_2.e(sort);
			String sortKey = a.h.a_2.f(sort);
			// The artist kind is fetched in full, with search as the only filter.
			contentsList = pcloud.c.b_2.a(ownerId)
					.a(pcloud.a.b.EntryKind.f, sortKey, descending, Integer.MAX_VALUE, "", search, "");
			if (contentsList.size() == 0) {
				maxItems = 0;
			}

			boolean find = false;
			int idx = 0;
			if (id.equalsIgnoreCase("") 
							&& search.equalsIgnoreCase("")
							&& jumpIndex.equalsIgnoreCase("")) {
				// nothing parameter
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}

				// An unknown artist id on a backward read becomes a forward read of the same size
				// from the first artist.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = Math.abs(maxItems);
				}
			} else if (!jumpIndex.equalsIgnoreCase("")) {
				find = false;

				RuleBasedCollator eng = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
				RuleBasedCollator korean = new RuleBasedCollator(eng.getRules()+kr_en);
				idx = 0;
				String jumpSearch = jumpIndex;
				char firstLetter = jumpIndex.charAt(0);
				if ('0' <= firstLetter && firstLetter <= '9') {
					jumpSearch = "#";
				}

				for (idx = 0; idx < contentsList.size(); idx++) {	
					// Artists are positioned by their index letter.
					if (korean.compare(jumpSearch, ((pcloud.a.b.Artist)contentsList.get(idx)).indexLetter()) <= 0) {
						find = true;
						break;
					}
				}

				// When no artist sorts at or after the jump text, idx becomes the list size minus
				// the page size, clamped to 0. With 8 artists and maxItems 50, idx is 0 and the
				// forward read returns all 8, marked last.
				if (find != true) {
					if ( (idx = (contentsList.size() - Math.max(maxItems, 0))) < 0 ) {
						idx = 0;
					}
				}
			}

			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			if (maxItems > 0) {
				if (id.equalsIgnoreCase("") 
								&& jumpIndex.equalsIgnoreCase("")) {
					startIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				} else {
					startIdx = idx;
				}

				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				// As in the songs and albums lists, a jumpIndex request reads backward from the
				// jump position.
				if (id.equalsIgnoreCase("") 
								&& jumpIndex.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}

			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}

			log.info("StartIdx="+startIdx+", Count="+count);
			// 4. Builds JSON data
			JSONArray media_contents_array =  new JSONArray();
			// As in the album list, totalSongCount sums songCount() over the artists on this page
			// only.
			int totalSongCount = 0;
			for (int i = 0; i < count; i++) {
				JSONObject contents = new JSONObject();
				int tmpIdx = i + startIdx;
				contents.put("index", i + 1);
				contents.put("id", contentsList.get(tmpIdx).e());
				contents.put("name", ((pcloud.a.b.Artist)contentsList.get(tmpIdx)).name());
				int artistnumSongs = ((pcloud.a.b.Artist)contentsList.get(tmpIdx)).songCount();
				contents.put("numOfSongs", artistnumSongs);
				contents.put("indexLetter", ((pcloud.a.b.Artist)contentsList.get(tmpIdx)).indexLetter());
				contents.put("numOfAlbums", ((pcloud.a.b.Artist)contentsList.get(tmpIdx)).albumCount());
				contents.put("thumbnailUri", ((pcloud.a.b.Artist)contentsList.get(tmpIdx)).thumbnail());
				media_contents_array.put(contents);
				totalSongCount += artistnumSongs;
			}

			result.put("artists", media_contents_array);
			result.put("isFirstpage", firstPage);
			result.put("isLastpage", lastPage);
			result.put("mediaScan", mediaScan);
			if(search.isEmpty()){
				// Unfiltered, totalCount is the number of root entries of EntryKind.f, the kind
				// fetched above.
				result.put("totalCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.f).entries().size());
			}else{
				result.put("totalCount", contentsList.size());
			}
			
			result.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			result.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			result.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			result.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));
			// Without a search, totalSongCount is the entry count of EntryKind.d, the song list's
			// kind; with a search it is the sum over this page.
			if (true == search.isEmpty()) {
				result.put("totalSongCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.d).entries().size());
			} else { 
				result.put("totalSongCount", totalSongCount);
			}

			contentsList.clear();
		} catch (JSONException e) {
			log.error("***** getMusicArtists:JSONException");
			result.put("result", "-704360"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			log.error("***** getMusicArtists:NullPointerException");
			result.put("result", "-704360"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			log.error("***** getMusicArtists:Exception");
			result.put("result", "-704360"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		}
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		log.debug("ContentsManager getMusicArtists End");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Songs of an artist.
	 * 
	 * @param artistId id ex) artistId=I&N22
	 * @param sort ATOZ/ZTOA ex) sort=ATOZ &nbsp; &nbsp; Default  ATOZ
  	 * @param id 마지막으로 읽은 곡의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 음악파일의 수 ex) maxItems=50 (-300 ~ 300, not 0)
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false
	 * @return JSON response 	
	 *  {"songs":[{"playingTime":223000,<br>
	 *  &nbsp;&nbsp;"year":46,<br>
	 *  &nbsp;&nbsp;"songTitle":"Zzz",<br>
	 *  &nbsp;&nbsp;"size":10473930,<br>
	 *  &nbsp;&nbsp;"mtime":"2016-05-06",<br>
	 *  &nbsp;&nbsp;"uri":"/Music/AKMU/지나가요.mp3",<br>
	 *  &nbsp;&nbsp;"artist":"AKMU",<br>
	 *  &nbsp;&nbsp;"displayName":"지나가요",<br>
	 *  &nbsp;&nbsp;"trackNo":3,<br>
	 *  &nbsp;&nbsp;"index":1,<br>
	 *  &nbsp;&nbsp;"albumTitle":"ZZZ",<br>
	 *  &nbsp;&nbsp;"fileName":"지나가요.mp3",<br>
	 *  &nbsp;&nbsp;"genre":"Genre",<br>
	 *  &nbsp;&nbsp;"indexLetter":"J",<br>
	 *  &nbsp;&nbsp;"date":"2016-05-06",<br>
	 *  &nbsp;&nbsp;"id":"D56F88B96DD02B9C39AE6C2376865E8D0B",<br>
	 *  &nbsp;&nbsp;"albumArt":"/thumbnail/albums/005A53A20D3A3550714AB0D97E54B5D5",<br>
	 *  &nbsp;&nbsp;"mimeType":"audio/mp3"},]<br>
	 *  &nbsp;&nbsp;"isFirstpage":true,<br>
	 *  &nbsp;&nbsp;"isLastpage":true,<br>
	 *  &nbsp;&nbsp;"totalCount":1,<br>
	 *  &nbsp;&nbsp;"mediaScan":true,<br>
	 *  &nbsp;&nbsp;"mdbRevision":2,<br>
	 *  &nbsp;&nbsp;"photoRevision":1,<br>
	 *  &nbsp;&nbsp;"videoRevision":5,<br>
	 *  &nbsp;&nbsp;"musicRevision":1}<br>
	 */
	@Path("/artists/{artistId}/songs")		
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getSongsByArtistId(@PathParam("artistId") String artistId,  
		@QueryParam("sort") String sort, @QueryParam("id") String id,
		@QueryParam("maxItems") int maxItems, 
		@QueryParam("forceRefresh") String forceRefresh,
		@Context HttpServletRequest request,
		@Context HttpServletResponse response) { 
		// Pages the songs of one artist, following the album-songs endpoint step for step. The
		// cursor is an id only, and maxItems must be nonzero and within -300 to 300. The artist is
		// looked up under EntryKind.f, and an unknown artist gives an empty page with totalCount
		// 0.
		log.info("/media/music/artists/artistId/songs (start)");
		String ownerId = pcloud.a.c.a_2.a(request);
		int homeSyncClient = 0;
		String Src = request.getHeader("X-Source");
		if( Src != null && Src.equals("HomeSync") ){
			homeSyncClient = 1;
		}

		if (sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}

		JSONObject result = new JSONObject();
		response.setCharacterEncoding("UTF-8");
		// The encoding was set just above, so unlike the genre-songs endpoint these error bodies
		// go out after setCharacterEncoding.
		if (maxItems == 0 || artistId == null) {
			log.error("***** getSongsByArtistId: maxItems is 0 or artistId is null");
			result.put("result", "-604370");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		} else if(maxItems < -300 || maxItems > 300){
			log.error("maxItems is invalid. ");
			result.put("result", "-604371");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
		
		if (artistId == null || artistId.isEmpty()) {
			artistId = "";
		}
		
		if (id == null || id.isEmpty()) {
			id = "";
		}

        boolean mediaScan = false;
        try {
        	boolean isForceRefresh = false;
        	if (forceRefresh != null && !forceRefresh.isEmpty() 
        			&& Boolean.parseBoolean(forceRefresh)) {
        		isForceRefresh = true;
        	}

        	if (isForceRefresh == true || pcloud.c.b_2.a(ownerId).c() == true) {
        		log.info("Refresh Media Libray");
        		pcloud.c.b_2.a(ownerId).d();
        	}

        	if (true == pcloud.c.b_2.a(ownerId).b()) {
        		mediaScan = true;
        	}
        } catch (Exception ex) {
        	log.error(ex.getMessage(), ex);
        }

		log.debug("artistId_re    : " + artistId);
		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);

		
		// 2. Get list, Sort, match keyword, match count / key
		ArrayList<p> contentsList;
		try {
			// Get list from MediaDB
			boolean descending = a.h.a_2.e(sort);
			String sortKey = a.h.a_2.f(sort);
			// Its select takes the same arguments as the album's, so the artist's songs are
			// fetched in full with the sort key and direction derived from sort.
			pcloud.a.b.Artist artistInfo = (pcloud.a.b.Artist)pcloud.c.b_2.a(ownerId).entry(artistId, pcloud.a.b.EntryKind.f);
			contentsList = new ArrayList<p>();
			if (artistInfo != null) {
				contentsList = artistInfo.select(sortKey, "Title", descending, Integer.MAX_VALUE, "", "", "");
			}

			boolean find = false;
			int idx = 0;
			if (id.equalsIgnoreCase("")) {
				// nothing parameter
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}

				// As in the album songs, an unknown cursor on a backward read yields an empty
				// first page rather than a forward read.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = 0;
				}
			}
				
			// 3. Match result + maxItems+ next/prev page flag
			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			if (maxItems > 0) {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				}				

				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}

			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}
			
			log.info("StartIdx="+startIdx+", Count="+count);

			// 4. Builds JSON data
			JSONArray media_contents_array =  new JSONArray();
			if (contentsList != null) {
				for (int i = 0; i < count; i++) {
					int tmpIdx = i + startIdx;
					JSONObject contents = new JSONObject();
					
					// Each field below recasts contentsList.get(tmpIdx) to o; this is the same
					// element that i + startIdx selects for the id.
					contents.put("id", contentsList.get(i + startIdx).e());
					contents.put("index", i + 1); // Index is auto-increment
					contents.put("uri", ((o)contentsList.get(tmpIdx)).G());
					contents.put("songTitle", ((o)contentsList.get(tmpIdx)).q());
					contents.put("artist", ((o)contentsList.get(tmpIdx)).y());
					contents.put("albumTitle", ((o)contentsList.get(tmpIdx)).A());
					contents.put("playingTime", ((o)contentsList.get(tmpIdx)).F());
					contents.put("indexLetter", ((o)contentsList.get(tmpIdx)).J());
					contents.put("genre", ((o)contentsList.get(tmpIdx)).B());
					contents.put("date", ((o)contentsList.get(tmpIdx)).g());
					contents.put("trackNo", ((o)contentsList.get(tmpIdx)).C());
					contents.put("mtime", ((o)contentsList.get(tmpIdx)).x());
					contents.put("albumArt", ((o)contentsList.get(tmpIdx)).f());
					contents.put("mimeType", ((o)contentsList.get(tmpIdx)).a());
					contents.put("size", ((o)contentsList.get(tmpIdx)).v());
					contents.put("displayName", ((o)contentsList.get(tmpIdx)).q());
					contents.put("albumId", ((o)contentsList.get(tmpIdx)).z());
					contents.put("fileName", ((o)contentsList.get(tmpIdx)).t());
					contents.put("year", ((o)contentsList.get(tmpIdx)).E());	

					if( homeSyncClient != 0 ){
						contents.put("filePath", Base64.encodeBase64URLSafeString(((o)contentsList.get(tmpIdx)).r().getBytes(StandardCharsets.UTF_8)));
					}
		
					media_contents_array.put(contents);
				}
			}

			result.put("songs", media_contents_array);
			result.put("isFirstpage", firstPage);
			result.put("isLastpage", lastPage);
			result.put("mediaScan", mediaScan);
			// An artist that was not found gives totalCount 0; a found one reports songCount()
			// even when the page holds fewer songs.
			if (artistInfo == null) {
				result.put("totalCount", 0);
			} else {
				// totalCount is the artist's song count, not the length of the page.
				result.put("totalCount", artistInfo.songCount());
			} 

			result.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			result.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			result.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			result.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));

			contentsList.clear();
		} catch (JSONException e) {
			// As with the album songs, only JSONException and NullPointerException are mapped to
			// the error code.
			log.error("***** getSongsByArtistId: JSONException");
			result.put("result", "-704370"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			log.error("***** getSongsByArtistId: NullPointerException");
			result.put("result", "-704370"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		}		
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}

		log.info("/media/music/artists/artistId/songs (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/** 
	 * music genre info.
	 * 
	 * @param sort ATOZ/ZTOA ex) sort=ATOZ &nbsp; &nbsp; Default  ATOZ
  	 * @param id 마지막으로 읽은 항목의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 항목의 수 ex) maxItems=50
  	 * @param search 키워드로 검색 ex) search=power
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false
	 * @return JSON response <br>
	 * &nbsp;&nbsp; {"genres":[<br> 
	 * &nbsp;&nbsp;&nbsp; {"index":1,<br> 
	 * &nbsp;&nbsp;&nbsp;"numOfSongs":1,<br> 
	 * &nbsp;&nbsp;&nbsp;"name":"Genre",<br> 
	 * &nbsp;&nbsp;&nbsp;"numOfAlbums":1,<br>
	 * &nbsp;&nbsp;&nbsp;"id":"9E726427BF416A36BE664E65DB5ED78C485B68CD"}<br>],<br> 
	 * &nbsp;&nbsp;"isFirstpage":true,<br> 
	 * &nbsp;&nbsp;"isLastpage":true,<br> 
	 * &nbsp;&nbsp;"totalCount":2,<br> 
	 * &nbsp;&nbsp;"mediaScan":true,<br> 
	 * &nbsp;&nbsp;"mdbRevision":2,<br> 
	 * &nbsp;&nbsp;"photoRevision":1,<br> 
	 * &nbsp;&nbsp;"videoRevision":5,<br> 
	 * &nbsp;&nbsp;"musicRevision":1,<br>
	 * &nbsp;&nbsp;"totalSongCount":1}<br>
}
	 */
	@Path("/genres")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getMusicGenres( @QueryParam("sort") String sort, 
			@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
			@QueryParam("search") String search,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		// Pages genres using an id cursor only, with no jumpIndex, filtered by search. Each entry
		// gives song and album counts but no indexLetter, and the response adds totalSongCount
		// computed as in the album list.
		log.info("ContentsManager getMusicGenres Start");
		String ownerId = pcloud.a.c.a_2.a(request);

		if (sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}
		response.setCharacterEncoding("UTF-8");
		boolean bShareChanged = pcloud.a.c.a_2.g(ownerId);
		if(bShareChanged){
			JSONObject errval = new JSONObject();
			log.error("Shared folder changed");
			errval.put("result", "-704351");
			updateContentLength(request, response, errval);
			return n.a(Status.BAD_REQUEST, errval,  MediaType.APPLICATION_JSON).build();
		}
		
		JSONObject result = new JSONObject();
		// Genres pass null for both the jump and the searchAll arguments of the shared validation.
		String returnCode = a.h.a_2.a("genres",
				maxItems, sort, null, search, null);
		if(!returnCode.equals("OK")){
			log.error("***** getMusicGenres: ParamError");
			result.put("result", returnCode);
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		if (id == null || id.isEmpty()) {
			id = "";
		}
		if(search == null || search.isEmpty()){
			search = "";
		}
		
		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);
		log.debug("search_re \t\t: " + search);

		boolean mediaScan = false;
		try {
			boolean isForceRefresh = false;
			if (forceRefresh != null && !forceRefresh.isEmpty() 
					&& Boolean.parseBoolean(forceRefresh)) {
				isForceRefresh = true;
			}

			if (isForceRefresh == true || pcloud.c.b_2.a(ownerId).c() == true) {
				log.info("Refresh Media Libray");
				pcloud.c.b_2.a(ownerId).d();
			}

			if (true == pcloud.c.b_2.a(ownerId).b()) {
				mediaScan = true;
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		try {
			ArrayList<p> contentsList;

			// Get list from MediaDB
			boolean descending = a.h.a_2.e(sort);
			String sortKey = a.h.a_2.f(sort);
			contentsList = pcloud.c.b_2.a(ownerId)
			.a(pcloud.a.b.EntryKind.g, sortKey, descending, Integer.MAX_VALUE, "", search, "");
			if (contentsList.size() == 0) {
				maxItems = 0;
			}	

			boolean find = false;
			int idx = 0;
			// The sign of maxItems is dropped when neither id nor search is given. With a search
			// but no id, a negative maxItems falls into the backward branch and returns an empty
			// first page.
			if (id.equalsIgnoreCase("") 
							&& search.equalsIgnoreCase("")) {
				// nothing parameter
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}

				// An unknown genre id on a backward read becomes a forward read of the same size
				// from the first genre.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = Math.abs(maxItems);
				}
			} 

			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			if (maxItems > 0) {
				// With no jump branch, the forward start is 0 without an id or with an unknown
				// one, and just past a found id.
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				}

				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}

			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}
			
			log.info("StartIdx="+startIdx+", Count="+count);
			JSONArray media_contents_array =  new JSONArray();
			// totalSongCount sums songCount() only over the genres on this page.
			int totalSongCount = 0;
			for (int i = 0; i < count; i++) {
				JSONObject contents = new JSONObject();
				int tmpIdx = i + startIdx;
				contents.put("index", i + 1);
				contents.put("id", contentsList.get(tmpIdx).e());
				contents.put("name", ((Genre)contentsList.get(tmpIdx)).name());
				int genreNumSongs = ((Genre)contentsList.get(tmpIdx)).songCount();
				contents.put("numOfSongs", genreNumSongs);
				contents.put("numOfAlbums", ((Genre)contentsList.get(tmpIdx)).albumCount());
				contents.put("thumbnailUri", ((Genre)contentsList.get(tmpIdx)).thumbnail());
				media_contents_array.put(contents);
				totalSongCount += genreNumSongs;
			}
			
			result.put("genres", media_contents_array);
			result.put("isFirstpage", firstPage);
			result.put("isLastpage", lastPage);
			result.put("mediaScan", mediaScan);
			if(search.isEmpty()){
				// Unfiltered, totalCount counts the root entries of EntryKind.g, the kind fetched
				// above.
				result.put("totalCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.g).entries().size());
			}else{
				result.put("totalCount", contentsList.size());
			}
			
			result.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			result.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			result.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			result.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));
			if (true == search.isEmpty()) {
				result.put("totalSongCount", pcloud.c.b_2.a(ownerId).root(pcloud.a.b.EntryKind.d).entries().size());
			} else {
				result.put("totalSongCount", totalSongCount);
			}

			contentsList.clear();
		} catch (JSONException e) {
			// Only JSONException and NullPointerException are mapped to the error code; other
			// exceptions leave the method.
			log.error("***** getMusicGenres: JSONException");
			result.put("result", "-704380"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			log.error("***** getMusicGenres: NullPointerException");
			result.put("result", "-704380"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		}
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		
		log.debug("ContentsManager getMusicGenres End");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Songs of a genre.
	 * 
	 * @param genreId contents library에서 항목의 specific id 
	 * @param sort ATOZ/ZTOA ex) sort=ATOZ &nbsp; &nbsp; Default  ATOZ
  	 * @param id 마지막으로 읽은 곡의 ID ex) id=I&N22 
  	 * @param maxItems 읽을 음악파일의 수 ex) maxItems=50 (-300 ~ 300, not 0)
  	 * @param forceRefresh 현재 DB를 갱신하여 응답 true / false &nbsp; &nbsp; Default false
	 * @return JSON response
	 *  {  &nbsp;&nbsp; "songs":[{"playingTime":219000,&nbsp;&nbsp;<br>
	 *  &nbsp;&nbsp;  "year":52,&nbsp;&nbsp;<br>
	 *   &nbsp;&nbsp;  "songTitle":"JeJu Song",&nbsp;&nbsp;<br>
	 *    &nbsp;&nbsp;  "size":9651150,&nbsp;&nbsp;<br>
	 *     &nbsp;&nbsp;  "mtime":"2016-06-30",&nbsp;&nbsp;<br>
	 *      &nbsp;&nbsp;  "uri":"/Music/Suzy/JeJu_Song.mp3",&nbsp;&nbsp;<br>
	 *       &nbsp;&nbsp;  "artist":"Suzy",&nbsp;&nbsp;<br>
	 *        &nbsp;&nbsp;  "displayName":"JeJu_Song",&nbsp;&nbsp;<br>
	 *         &nbsp;&nbsp;  "trackNo":2,&nbsp;&nbsp;<br>
	 *          &nbsp;&nbsp;  "index":1,&nbsp;&nbsp;<br>
	 *           &nbsp;&nbsp;  "albumTitle":"Su album",&nbsp;&nbsp;<br>
	 *            &nbsp;&nbsp;  "fileName":"JeJu_Song.mp3",&nbsp;&nbsp;<br>
	 *             &nbsp;&nbsp;  "genre":"Genre",&nbsp;&nbsp;<br>
	 *              &nbsp;&nbsp;  "indexLetter":"S",&nbsp;&nbsp;<br>
	 *               &nbsp;&nbsp;  "date":"2016-06-30",&nbsp;&nbsp;<br>
	 *                &nbsp;&nbsp;  "id":"95730317643918CA32058",&nbsp;&nbsp;<br>
	 *                 &nbsp;&nbsp;  "albumArt":"/thumbnail/albums/ALBUM",&nbsp;&nbsp;<br>
	 *                  &nbsp;&nbsp;  "mimeType":"audio/mp3"}]	&nbsp;&nbsp;&nbsp;<br>	
	 * &nbsp;&nbsp;	  "isFirstpage":false,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "isLastpage":true,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "totalCount":2,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "mediaScan":true,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "mdbRevision":2,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "photoRevision":1,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "videoRevision":5,&nbsp;&nbsp;<br>
	 * &nbsp;&nbsp;	  "musicRevision":1&nbsp;&nbsp;<br>
  }	&nbsp;&nbsp;
	 */
	@Path("/genres/{genreId}/songs")		
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getSongsByGenreId(@PathParam("genreId") String genreId, 
		@QueryParam("sort") String sort, @QueryParam("id") String id,
				@QueryParam("maxItems") int maxItems, 
				@QueryParam("forceRefresh") String forceRefresh,
				@Context HttpServletRequest request,
				@Context HttpServletResponse response) {
		// Pages the songs of one genre, looked up under EntryKind.g. It uses the same id-only
		// cursor and the same -300 to 300 maxItems rule as the album and artist song lists.
		log.info("/genres/{genreId}/songs (start)");
		String ownerId = pcloud.a.c.a_2.a(request);
		
		int homeSyncClient = 0;
		String Src = request.getHeader("X-Source");
		if( Src != null && Src.equals("HomeSync") ){
			homeSyncClient = 1;
		}

		if (sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}
		
		// These error bodies are sent before setCharacterEncoding, which in this method runs only
		// after the refresh block.
		JSONObject result = new JSONObject();
		if (maxItems == 0 || genreId == null) {
			log.error("***** getSongsByGenreId: maxItems is 0 or genreId is null");
			result.put("result", "-604390");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		} else if(maxItems < -300 || maxItems > 300){
			log.error("maxItems is invalid. ");
			result.put("result", "-604391");
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
		
		if (genreId == null || genreId.isEmpty()) {
			genreId = "";
		}
		
		if (id == null || id.isEmpty()) {
			id = "";
		}

        boolean mediaScan = false;
        try {
        	boolean isForceRefresh = false;
        	if (forceRefresh != null && !forceRefresh.isEmpty() 
        			&& Boolean.parseBoolean(forceRefresh)) {
        		isForceRefresh = true;
        	}

        	if (isForceRefresh == true || pcloud.c.b_2.a(ownerId).c() == true) {
        		log.info("Refresh Media Libray");
        		pcloud.c.b_2.a(ownerId).d();
        	}

        	if (true == pcloud.c.b_2.a(ownerId).b()) {
        		mediaScan = true;
        	}
        } catch (Exception ex) {
        	log.error(ex.getMessage(), ex);
        }

		log.debug("genreId_re     : " + genreId);
		log.debug("view_re \t\t: " + sort);
		log.debug("id_re \t\t\t: " + id);
		log.debug("maxItems_re \t: " + maxItems);
		
		
		// 2. Get list, Sort, match keyword, match count / key
		ArrayList<p> contentsList;
		response.setCharacterEncoding("UTF-8");
		try {
			// Get list from MediaDB
			boolean descending = a.h.a_2.e(sort);
			String sortKey = a.h.a_2.f(sort);
			Genre genreInfo = (Genre)pcloud.c.b_2.a(ownerId).entry(genreId, pcloud.a.b.EntryKind.g);
			// A missing genre is logged and replaced by an empty list. That list yields an empty
			// page marked first and last and, below, totalCount 0.
			if (genreInfo != null) {
				contentsList = genreInfo.select(sortKey, "Title", descending, Integer.MAX_VALUE, "", "", "");
			} else {
				contentsList = new ArrayList<p>();
				log.error("Genre is null");
			}

			boolean find = false;
			int idx = 0;
			if (id.equalsIgnoreCase("") ) {
				maxItems = Math.abs(maxItems);
			} else if (id != null && !id.isEmpty()) {
				for (int i = 0; i < contentsList.size(); i++) {
					if (id.equalsIgnoreCase(contentsList.get(i).e())) {
						idx = i;
						find = true;
						break;
					}
				}

				// As in the album and artist song lists, an unknown cursor on a backward read sets
				// maxItems to 0, which gives an empty first page.
				if (find == false && maxItems < 0) {
					idx = 0;
					maxItems = 0;
				}
			}
	
			int startIdx = 0;
			int count = 0;
			boolean firstPage = false;
			boolean lastPage = false;
			if (maxItems > 0) {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
				} else if (!id.equalsIgnoreCase("")) {
					startIdx = find ? idx + 1 : 0;
				}
				
				if (startIdx == contentsList.size()) {
					count = 0;
					lastPage = true;
				} else if ((startIdx + maxItems) >= contentsList.size()) {
					count = contentsList.size() - startIdx;
					lastPage = true;
				} else {
					count = maxItems;
				}
			} else {
				if (id.equalsIgnoreCase("")) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if (idx == 0) {
					startIdx = 0;
					count = 0;
					firstPage = true;
				} else if ((idx + maxItems) < 0) {
					startIdx = 0;
					count = idx;
					firstPage = true;
				} else {
					startIdx = idx + maxItems;
					count = Math.abs(maxItems);
				}
			}
			
			if (startIdx == 0) {
				firstPage = true;
			}
			if ((startIdx + count) >= contentsList.size()) {
				lastPage = true;
			}
			
			log.info("StartIdx="+startIdx+", Count="+count);

			// 4. Builds JSON data
			JSONArray media_contents_array =  new JSONArray();
			if (contentsList != null) {
				for (int i = 0; i < count; i++) {
					int tmpIdx = i + startIdx;
					JSONObject contents = new JSONObject();
					contents.put("id", contentsList.get(i + startIdx).e());
					contents.put("index", i + 1); // Index is auto-increment
					contents.put("uri", ((o)contentsList.get(tmpIdx)).G());
					contents.put("songTitle", ((o)contentsList.get(tmpIdx)).q());
					contents.put("artist", ((o)contentsList.get(tmpIdx)).y());
					contents.put("albumTitle", ((o)contentsList.get(tmpIdx)).A());
					contents.put("playingTime", ((o)contentsList.get(tmpIdx)).F());
					contents.put("indexLetter", ((o)contentsList.get(tmpIdx)).J());
					contents.put("genre", ((o)contentsList.get(tmpIdx)).B());
					contents.put("date", ((o)contentsList.get(tmpIdx)).g());
					contents.put("trackNo", ((o)contentsList.get(tmpIdx)).C());
					contents.put("mtime", ((o)contentsList.get(tmpIdx)).x());
					contents.put("albumArt", ((o)contentsList.get(tmpIdx)).f());
					contents.put("mimeType", ((o)contentsList.get(tmpIdx)).a());
					contents.put("size", ((o)contentsList.get(tmpIdx)).v());
					contents.put("displayName", ((o)contentsList.get(tmpIdx)).q());
					contents.put("albumId", ((o)contentsList.get(tmpIdx)).z());
					contents.put("fileName", ((o)contentsList.get(tmpIdx)).t());
					contents.put("year", ((o)contentsList.get(tmpIdx)).E());	

					if( homeSyncClient != 0 ){
						contents.put("filePath", Base64.encodeBase64URLSafeString(((o)contentsList.get(tmpIdx)).r().getBytes(StandardCharsets.UTF_8)));
					}
				
					media_contents_array.put(contents);
				}
			}

			result.put("songs", media_contents_array);
			result.put("isFirstpage", firstPage);
			result.put("isLastpage", lastPage);
			result.put("mediaScan", mediaScan);
			if (genreInfo == null) {
				result.put("totalCount", 0);
			} else {
				// totalCount is the genre's song count.
				result.put("totalCount", genreInfo.songCount());
			}

			result.put("mdbRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.e));
			result.put("photoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.a));
			result.put("videoRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.b));
			result.put("musicRevision", pcloud.c.b_2.a(ownerId).a(pcloud.c.f.c));

			contentsList.clear();
		} catch (JSONException e) {
			log.error("***** getSongsByGenreId: JSONException");
			result.put("result", "-704390"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		} catch (NullPointerException e) {
			log.error("***** getSongsByGenreId: NullPointerException");
			result.put("result", "-704390"); 
			response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length); 
			return n.a(Status.INTERNAL_SERVER_ERROR,
					result, MediaType.APPLICATION_JSON).build();
		}				
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}

		log.info("/genres/{genreId}/songs (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/** DeleteSongs.
	 * 
	 * @param jsonObj JSONObject
	 * @return JSON response<br>
	 * {&nbsp;&nbsp;"result":"OK"}<br>
	 * On failure:<br>
	 * {&nbsp;&nbsp;"result":"-704332",<br>
	 * &nbsp;&nbsp;&nbsp;"fileName":"test.mp3",<br>
	 * &nbsp;&nbsp;&nbsp;"numOfUndeleted":1}<br>
	 * &nbsp;&nbsp;result is "OK" 성공, 그 외 에러 코드 실패<br>
	 */
	@Path("/songs/delete")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteSongsById(JSONObject jsonObj, 
			@Context HttpServletRequest request,
			@Context HttpServletResponse response){
		// Deletes the files of the songs a selection resolves to, then updates the libraries of
		// the owners whose folders hold each file. The steps run in a fixed order: validate the
		// body into rv, expand it with SelectionFiles.files, then delete file by file. The loop
		// stops at the first file that exists but cannot be deleted, and files removed before that
		// point stay removed.
		log.info("deleteSongsById : Start ");
		String ownerId = pcloud.a.c.a_2.a(request);
		String rv = "OK";
		JSONObject result = new JSONObject();
		boolean allDeleteSuccess = true;
		int numOfDone = 0;
		// The checks run in order and the first failing one sets rv: required keys, then view,
		// then depth1 status, then each depth2 entry. Status must equal EXCLUDE or INCLUDE exactly
		// here, while the itemList endpoint accepts any letter case.
		response.setCharacterEncoding("UTF-8");
		
			//Validation Check
		
			if(jsonObj.isNull("view") || jsonObj.isNull("depth1") ||
					jsonObj.getJSONObject("depth1").isNull("status") ||
					jsonObj.getJSONObject("depth1").isNull("items")){
				log.error("/device/media/music/songs/delete Mandatory Parameter Error");
				rv = "-604331";	
			}else if(!jsonObj.getString("view").equals("ALBUM") && 
					  !jsonObj.getString("view").equals("SONG") &&
					  !jsonObj.getString("view").equals("ARTIST") &&
					  !jsonObj.getString("view").equals("GENRE") ){
				log.error("/device/media/music/songs/delete Invalid view");
				rv = "-604332";
			}
			else if(	!jsonObj.getJSONObject("depth1").get("status").equals("EXCLUDE") &&
			   			!jsonObj.getJSONObject("depth1").get("status").equals("INCLUDE")){
				
				log.error("/device/media/music/songs/delete Invalid depth1 staus");
				rv = "-604333";
			}
			else if(!jsonObj.isNull("depth2")){
				// depth2 is optional. Each entry needs id, status and items, a non-empty id and a
				// valid status, and the first bad entry stops the scan with its own code.
				JSONArray depth2 = jsonObj.getJSONArray("depth2");
				for(int i=0; i< depth2.length(); i++){
					if( depth2.getJSONObject(i).isNull("id") ||
						depth2.getJSONObject(i).isNull("status") ||
						depth2.getJSONObject(i).isNull("items")	 ){
						
						rv = "-604334";
						break;
					}
					if(depth2.getJSONObject(i).getString("id").isEmpty()){
						rv = "-604335";
						break;
					}					
					if(	!depth2.getJSONObject(i).get("status").equals("EXCLUDE") &&
			   			!depth2.getJSONObject(i).get("status").equals("INCLUDE")){
						rv = "-604336";
						break;
					}					
				}
				
			}		
		// Only a request that passed every check reaches deletion; otherwise rv is returned as the
		// result with BAD_REQUEST.
		if(rv.equals("OK")){
			try {
				// An empty expansion is answered with NOT_ACCEPTABLE before any file is touched.
				ArrayList<p> songs = pcloud.a.h.SelectionFiles.files(jsonObj,ownerId);
				if(songs.size() == 0){
					JSONObject errVal = new JSONObject();
					errVal.put("result", "-704331");
					updateContentLength(request, response, errVal);
					return n.a(Status.NOT_ACCEPTABLE, errVal, MediaType.APPLICATION_JSON).build();
				}
				for (p song : songs) {
					// The file path comes from r(), the same value the lists encode as filePath.
					File f = new File(((o)song).r());
					// A file that no longer exists counts as deleted: exists() is false, so the
					// library update still runs. Only an existing file whose delete() returns
					// false marks the batch as failed.
					if (f.exists() && !f.delete()) {
						allDeleteSuccess = false;
					} else {
						// remove the song from every owner's DB whose folder contains the file
						boolean existDbFolder = false;
						ArrayList<String> ownerIdList = pcloud.a.c.a_2.g();
						for (String owner : ownerIdList ) {
							try {
								// The folder test is a plain string prefix match on the absolute
								// path.
								for (String loc : pcloud.a.c.a_2.j(owner)) {
									if (f.getAbsolutePath().startsWith(loc)) {
										existDbFolder = true;
									}
									
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
							// existDbFolder is reset after each matching owner, so the next owner
							// is judged on its own folders alone. If j(owner) throws, the error is
							// logged and that owner is judged on the folders checked before the
							// throw.
							if (true == existDbFolder) {
								pcloud.c.b_2.a(owner).b(((o)song).e(), ((o)song).O());
								existDbFolder = false;
							} 
						}
					}
					// On the first failure the response names that file and counts what was not
					// done. With 5 songs and the third failing, numOfDone is 2 and numOfUndeleted
					// is 3: the failed file plus the two never tried. This partial-failure
					// response carries status 200.
					if (allDeleteSuccess) {
						numOfDone +=1;
					} else {
						result.put("result", "-704332");
						result.put("fileName", ((o)song).t());
						result.put("numOfUndeleted", songs.size() - numOfDone);
						try {
							if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
								response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
							}
						} catch(Exception e) {
							log.error(e.getMessage(), e);
						}
						return Response.ok(result).build();
					}
				}
				songs.clear();
			} catch (JSONException e) {
				// numOfUndeleted is fixed at 0 here, whatever point the loop had reached.
				log.error("deleteSongs JSONException");
				result.put("result", "-704330");
				result.put("fileName", "");
				result.put("numOfUndeleted", 0);
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
				return n.a(Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
			}
		}else{
			result.put("result", rv);
			updateContentLength(request, response, result);
			return n.a(Status.BAD_REQUEST, result,  MediaType.APPLICATION_JSON).build(); 
		}
		// Reached only when every song was handled; the songs list was emptied after the loop.
		result.put("result", "OK");
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("deleteSongs : End of Update DB ");
		return Response.ok(result).build();
	
	}

	/**
	 * getMusicSongsItemList
	 * 
	 * @param jsonstr 컨텐츠 타입과 아이템 아이디 값 ex) {"items":{"view":"GENRE", "depth1":{"status" :"INCLUDE", "items":["0F69863557388697D85A268664904E0AD64D76D0"] }}}
	 * @return JSON response <br>
	 * {"itemList":[{"mime_type":"audio/mp3",<br>
	 * "title":"사랑, 가득, 행운이",<br>
	 * "duration":39129,<br>
	 * "size":1251254,<br>
	 * "artist":"<unknown>",<br>
	 * "composer":"",<br>
	 * "album":"편애중계 _ 족집게",<br>
	 * "year":0,<br>
	 * "thumbnail":"",<br>
	 * "contentUrl":"/Music/편애중계 _ 족집게/사랑, 가득, 행운이.mp3"}]	}<br>
	 */
	@Path("/songs/itemList")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMusicSongsItemList(String jsonstr,
		@Context HttpServletRequest request,
		@Context HttpServletResponse response) {
		// Expands a selection into the details of each song. validateItems checks the top-level
		// shape and depth1, this method checks any depth2 entries, then SelectionFiles.files
		// resolves the songs and each one becomes an itemList entry. The body is parsed twice,
		// once by validateItems and once here.
		log.info("/songs/itemList (start)");
		String ownerId = pcloud.a.c.a_2.a(request);
		String returnCode = validateItems(jsonstr);
		if (!returnCode.equals("OK")) {
			log.error("Invalid Param");
			// errorResponse returns status 400 with the code, and sets Content-Length only for
			// Connection: close.
			return errorResponse(returnCode, 400, request, response);
		}

		try {
			JSONObject jsonObj = new JSONObject(jsonstr);
			JSONObject items = jsonObj.getJSONObject("items");

			String depth2Code = "OK";
			// An entry missing status or items sets a code but the scan continues, so a later
			// entry with a bad status replaces that code. A bad status, or an entry that is not an
			// object, stops the scan.
			if (depth2Code.equals("OK") && !items.isNull("depth2")) {
				JSONArray depth2 = items.getJSONArray("depth2");
				for(int i=0; i< depth2.length(); i++){
					try {
						if( depth2.getJSONObject(i).isNull("status") ||
								depth2.getJSONObject(i).isNull("items")	 ){
							depth2Code = "-608381";
							continue;
						}

						if(!depth2.getJSONObject(i).getString("status").equalsIgnoreCase("EXCLUDE") &&
								!depth2.getJSONObject(i).getString("status").equalsIgnoreCase("INCLUDE")){
							depth2Code = "-608380";
							break;
						}

						if(!depth2.getJSONObject(i).has("items")){
							log.error("Items is not JSONArray type");
							depth2Code = "-708380";
							// No Need to check more items. Break!	
							break;
						}
					} catch (JSONException e) {
						log.error("Items is not JSONArray type");
						depth2Code = "-708380";
						// No Need to check more items. Break!
						break;
					}
				}	
			}

			if(!depth2Code.equals("OK")){
				return errorResponse(depth2Code, 400, request, response);
			}

			JSONObject result = new JSONObject();
			JSONArray media_contents_array =  new JSONArray();
			ArrayList<p> songs = pcloud.a.h.SelectionFiles.files(items,ownerId);
			for (p song : songs) {
				JSONObject contents = new JSONObject();
				o songInfo = (o)song;
				contents.put("mime_type", songInfo.a());
				contents.put("title", songInfo.q());
				contents.put("duration", songInfo.F());
				contents.put("size", songInfo.v());
				contents.put("artist", songInfo.y());
				contents.put("composer", songInfo.K());
				contents.put("album", songInfo.A());
				contents.put("year", songInfo.E());
				contents.put("thumbnail", songInfo.f());	
				// contentUrl is G(), the value sent as uri in the lists, with a leading slash
				// added.
				contents.put("contentUrl", "/" + songInfo.G());

				media_contents_array.put(contents);
			}
			songs.clear();
			result.put("itemList", media_contents_array);
			log.debug("/songs/itemList (start)");
			return Response.ok(result,MediaType.APPLICATION_JSON).build();
		} catch (JSONException e) {
			// After validation, any JSON or null failure maps to one code with status 500 through
			// errorResponse.
			return errorResponse("-708380", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		} catch (NullPointerException e) {
			return errorResponse("-708380", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
	}

   	/**
   	 * Checks the selection text step by step and returns the first failing code, else OK. It needs
   	 * items, view and depth1, then depth1 status and items. view must be SONG, ALBUM, ARTIST or
   	 * GENRE and status EXCLUDE or INCLUDE, ignoring case, and depth1 items must be a JSON array.
   	 * Text that is not a JSON object, or any key of the wrong type, yields the JSONException code.
   	 */
   	private static String validateItems(String jsonstr){
		try {
			JSONObject jsonObj = new JSONObject(jsonstr);
			// 0.Parameter Validation check
			if( jsonObj.isNull("items")){
				return "-608381";
			}
			JSONObject items = jsonObj.getJSONObject("items");
			if(items.isNull("view") || items.isNull("depth1")){
				return "-608381";
			}
			JSONObject depth1 = items.getJSONObject("depth1");
			if(depth1.isNull("status") || depth1.isNull("items")){
				return "-608381";
			}
			
			String contentTy = items.getString("view");
			if(!contentTy.equalsIgnoreCase("SONG") && !contentTy.equalsIgnoreCase("ALBUM") &&
					!contentTy.equalsIgnoreCase("ARTIST") && !contentTy.equalsIgnoreCase("GENRE") ){		
				return "-608380";
			}
			String status = depth1.getString("status");
			if(!status.equalsIgnoreCase("EXCLUDE") &&
					!status.equalsIgnoreCase("INCLUDE")){
				return "-608380";
			}	    		        	        	
			
			// throws if depth1 items is not a JSON array
			items.getJSONObject("depth1").getJSONArray("items");
			
			
		} catch (JSONException e) {
			return "-708380";
		}
		
   		return "OK";
   	}
   	
   	/**
   	 * Sets Content-Length to the UTF-8 byte length of the two-space indented JSON, only when the
   	 * client sent Connection: close. Any failure is logged and the caller goes on to build its
   	 * response.
   	 */
   	private static void updateContentLength(HttpServletRequest request,
  			HttpServletResponse response, JSONObject retval) {
 		try {
  			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
   				response.setContentLength(retval.toString(2).getBytes(StandardCharsets.UTF_8).length);
  			}
 		} catch(Exception e) {
 	 		log.error(e.getMessage(), e);
 		}
  		return;
  	}

  	/**
  	 * Used only by the itemList endpoint. Builds a response with the given numeric status and a
  	 * body holding just result set to code; a failed put is logged and the body object is still
  	 * sent.
  	 */
  	private static Response errorResponse(String code,  int status, HttpServletRequest request, HttpServletResponse response) {
 		JSONObject result = new JSONObject();
 		try {
 			result.put("result", code);
 		} catch (JSONException e) {
 			log.error(e.getMessage(), e);
 		}

		try {
 			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
 				response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			}
 		}catch (Exception e) {
 			log.error(e.getMessage());
 		}
 	 
  		return Response.status(status).entity(result).type(MediaType.APPLICATION_JSON).build();
 	}

}
