/*
 * Serves the /player REST endpoints: it starts music, video and file playback on the desktop
 * player, and it serves streaming, download, HLS transcoding and metadata lookups. The music and
 * video handlers follow one path. They validate the body and build a media list from a local file
 * selection, from a remote device's metadata, or from a client-supplied metaList. They then write
 * that list as a playlist, ask the desktop agent to play it, record a usage event and reply with a
 * JSON "result" code. Most error replies go through errorResponse, which wraps a code string as
 * {"result": code}. Both errorResponse and applyContentLength set an explicit Content-Length only
 * when the client sent "Connection: close".
 */
package pcloud.device.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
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

import pcloud.a.b.o;
import pcloud.a.b.p;

@Path("/player")
public class ContentsLocalPlayService {

	private static Logger logger = LoggerFactory.getLogger(ContentsLocalPlayService.class);

	/**
	 * Shared usage recorder that the music, video and file handlers each call once per request
	 * that gets past list building, whatever play result came back.
	 */
	private static pcloud.g.b.UsageLog stats = pcloud.g.b.UsageLog.instance();
	/**
	 * Read once at class load; Boolean.parseBoolean gives false when the property is missing or is
	 * anything but "true" in any case, so single-user behaviour is the default.
	 */
	private static boolean isMultiUser = Boolean.parseBoolean(System.getProperty("isMultiUser"));

	/**
	 * 음악 플레이 API
	 * @param music
	 * @param relay
	 * @param request
	 * @param httpResponse
	 * @return
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/music")
    public Response musicPlay (
		    JSONObject music,
            @QueryParam("relay") String relay,
            @Context HttpServletRequest request,
            @Context HttpServletResponse httpResponse) {
    	logger.info("/player/music (start)");
		// ownerId scopes the local file selection and the client item resolution further down.
		String ownerId = pcloud.a.c.a_2.a(request);

		logger.debug(music.toString());

		//param error check
        String checkResult = pcloud.device.service.a.PlayRequestValidator.checkMusic(music);
        // The validator returns either the OK marker or an error code, and that code is sent back
        // as the result body with status 400.
        if(checkResult != "OK") {
        	return errorResponse(checkResult, HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
        }

        String device = null;
        ArrayList<o> mediaList = null;

      //DMC모드에서 LOCAL일 경우 index Scan 으로 리스트 생성
        device = music.getString("device");
        // device is read before the branch below, so it is set for every later use, including the
        // statistics block.
        logger.info("device : "+device);

		// A media list comes from one of three sources: with no metaList, a LOCAL device uses the
		// file selection and any other device is asked for its metadata; with a metaList,
		// clientItems builds the list from the client's array.
		if(!music.has("metaList")){
			try{
				// 로컬 실행시
				if(device.equals("LOCAL")){
					// Each selected entry is cast from p to o; an element of another type raises
					// ClassCastException, which the catch below turns into -706310.
					mediaList = new ArrayList<o>();
					ArrayList<p> metaDataList = pcloud.a.h.SelectionFiles.files(music, ownerId);

					Iterator<p> iter = metaDataList.iterator();
					while(iter.hasNext()) {
						p contents = iter.next();
						mediaList.add((o) contents);
					}
				// 디바이스 실행시
				} else {
					// A metadata reply that carries an "error" key is answered with 404 and
					// -606312, and the item list is not built from it.
					JSONObject metaInfoJson = pcloud.a.l.MediaJson.askMetaInfo(music, relay);
					if(metaInfoJson.has("error")){
						logger.error("404 NOT_FOUND");
						return errorResponse("-606312", HttpServletResponse.SC_NOT_FOUND, request, httpResponse);
					}else{
						mediaList = pcloud.a.l.MediaJson.answerItems(metaInfoJson, device, relay);
					}
				}

			}catch(Exception e){
				// Any exception from selection, the cast or the remote query ends the request with
				// 400 and -706310.
				logger.error(e.getMessage(),e);
				return errorResponse("-706310", HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
			}
		}else{ // metaList 요청
			JSONArray musicItemsArray = music.getJSONArray("metaList");
			mediaList = pcloud.a.l.MediaJson.clientItems(musicItemsArray,device,ownerId);
		}

		//재생할 콘텐츠가 없을 때
		if (mediaList == null || mediaList.size() == 0) {
			// Reached when the selection matched nothing or the remote or client items produced no
			// entries; the reply is 406 with -706314.
			logger.error("Content List is zero");
			return errorResponse("-706314",HttpServletResponse.SC_NOT_ACCEPTABLE, request, httpResponse);
		} else {

			//iPlayer에 Play 요청
			boolean isOk = pcloud.a.l.MediaJson.writePlaylist(mediaList, pcloud.g.Settings.A ,null, null);


			JSONObject jsonTmp = new JSONObject();
			// In multi-user mode only the playlist write is reported (OK or -A03101), and no
			// MEDIA_PLAY command is sent to the desktop agent.
			if (isMultiUser == true){

				if (isOk == true){
					jsonTmp.put("result", "OK");
				}else{
					jsonTmp.put("result", "-A03101");
				}

			}else{
				//status의 값을 확인하고 jsonTmp에 알맞는 stauts의 값을 넣어줌
				if(isOk == true){
					JSONObject resultJSON;
					// send can be interrupted while it waits; that case is reported with the same
					// -A03101 code as a failed playlist write.
					try {
						//현재 Player의 Status를 가져옴
						resultJSON = asp.d.DesktopAgent.send("MEDIA_PLAY", pcloud.g.Settings.A);
						// A null agent reply is treated as no answer and gives 500 with -7083A1;
						// otherwise the agent's own "result" string is passed through to the
						// client.
						if(resultJSON == null){
							return errorResponse("-7083A1",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, httpResponse);
						}
						jsonTmp.put("result", resultJSON.getString("result"));
					} catch (InterruptedException e) {
						jsonTmp.put("result", "-A03101");
					}

				}else{
					jsonTmp.put("result", "-A03101");
				}
			}

			logger.error("JSON:"+jsonTmp);

			//통계
			try{
				// LOCAL plays are recorded with source "PC" and type LOCAL, and any other device
				// as STREAM with the device name as source. Both counts are the list size, so
				// three tracks record "3" and "3". A recording failure is only logged and never
				// changes the reply.
				String device_type = null;
				String source = null;
				if(device.equals("LOCAL")){
					device_type = "LOCAL";
					source = "PC";
				}else{
					device_type = "STREAM";
					source = music.getString("device");
				}
				String targetType="PC";
				String contentType="MUSIC";
				String triggerType="PLAY";
				String sourceType=device_type;
				String triggerDevice="";
				String deviceNum=Integer.toString(mediaList.size());
				String contentNum=Integer.toString(mediaList.size());
				String contentId="";
				String eventId="NO_ENTRY";
				String ipAddress="";
				String userAgent="";

				stats.record(source, targetType, contentType, triggerType, sourceType, triggerDevice, deviceNum, contentNum, contentId, eventId, ipAddress, userAgent);
			} catch(Exception e) {
				logger.error(e.getMessage(),e);
			}

			// The length is computed on jsonTmp before it is returned, so nothing may be added to
			// jsonTmp after this point or the declared length would be stale.
			applyContentLength(request, httpResponse, jsonTmp);
			httpResponse.setCharacterEncoding("UTF-8");
	        logger.info("/player/music (end)");

	        return Response.ok(jsonTmp, MediaType.APPLICATION_JSON).build();
		}
    }

	/**
	 * 동영상 플레이 API
	 * @param video
	 * @param relay
	 * @param request
	 * @param httpResponse
	 * @return
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/video")
    public Response videoPlay (
		    JSONObject video,
            @QueryParam("relay") String relay,
            @Context HttpServletRequest request,
            @Context HttpServletResponse httpResponse) {
    	logger.info("/player/video (start)");
		// ownerId is used by the local selection, clientItems and the non-DMS bookmark lookup.
		String ownerId = pcloud.a.c.a_2.a(request);

		logger.debug(video.toString());

        //param error check
        String checkResult = pcloud.device.service.a.PlayRequestValidator.checkVideo(video);
        if(checkResult != "OK") {
        	return errorResponse(checkResult, HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
        }
        String device = null;
        // udn stays empty unless the device is DMS and the body has a "udn" key; it is passed to
        // both fillBookmarks and writePlaylist.
        String udn= "";
        ArrayList<o> mediaList = null;

        device = video.getString("device");
        logger.info("device : "+device);

        if(device.equalsIgnoreCase("DMS") && video.has("udn")){
        	udn = video.getString("udn");
        	 logger.info("udn : "+udn);
        }

		// Same three list sources as musicPlay, but with video error codes -606326 and -706320.
		if(!video.has("metaList")){
			try{
				// 로컬 실행시
				if(device.equals("LOCAL")){
					mediaList = new ArrayList<o>();
					ArrayList<p> metaDataList = pcloud.a.h.SelectionFiles.files(video, ownerId);

					Iterator<p> iter = metaDataList.iterator();
					while(iter.hasNext()) {
						p contents = iter.next();
						mediaList.add((o) contents);
					}
				// 디바이스 실행시
				} else {
					JSONObject metaInfoJson = pcloud.a.l.MediaJson.askMetaInfo(video, relay);
					if(metaInfoJson.has("error")){
						logger.error("404 NOT_FOUND");
						return errorResponse("-606326", HttpServletResponse.SC_NOT_FOUND, request, httpResponse);
					}else{
						mediaList = pcloud.a.l.MediaJson.answerItems(metaInfoJson, device, relay);
					}
				}

			}catch(Exception e){
				logger.error(e.getMessage(),e);
				return errorResponse("-706320", HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
			}
		}else{ // metaList 요청
			// Only the metaList branch handles resume bookmarks; the LOCAL and remote-query
			// branches never fill them.
			JSONArray videoItemsArray = video.getJSONArray("metaList");
			mediaList = pcloud.a.l.MediaJson.clientItems(videoItemsArray,device,ownerId);

			//이어보기 옵션 관련 처리
			/**
			 * 1.로컬 모드 인경우에는 이어보기를 처리하지 않음
			 * 2.DMP 느 이어보기를 처리해야 함
			 */
			boolean isSetBookmark = false;
			// Bookmarks are detected from the first item alone, so [{"bookmark":..},{}] turns them
			// on and [{},{"bookmark":..}] does not.
			if(videoItemsArray.length() > 0 && videoItemsArray.getJSONObject(0).has("bookmark")){
				isSetBookmark = true;
			}

			// LOCAL playback skips resume handling; every other device fills bookmarks into
			// mediaList before the playlist is written.
			if(!device.equalsIgnoreCase("LOCAL") && isSetBookmark){
				JSONObject items = new JSONObject();
				JSONArray bookmarkArray = new JSONArray();
		
				// Each item's e() value is collected under "items"; this object is used only by
				// the non-DMS lookup.
				for (o info : mediaList) {
					bookmarkArray.put(info.e());
				}
		
				items.put("items",bookmarkArray);
				
				try{
					// A DMS device looks bookmarks up by udn; any other device uses the items
					// object together with device, relay and ownerId.
					if(device.equalsIgnoreCase("DMS")) {
						pcloud.a.l.MediaJson.fillBookmarks(mediaList, udn);
					} else {
						pcloud.a.l.MediaJson.fillDeviceBookmarks(mediaList, items, device, relay, ownerId);
					}
				}catch(Exception e){
					// A bookmark failure is logged by message only, and playback continues with
					// whatever mediaList holds.
					logger.error(e.getMessage());
				}
		
			}
		}

		if (mediaList == null || mediaList.size() == 0) {
			logger.error("Content List is zero");
			return errorResponse("-706324",HttpServletResponse.SC_NOT_ACCEPTABLE, request, httpResponse);
		} else {

			//iPlayer에 Play 요청
			boolean isOk = pcloud.a.l.MediaJson.writePlaylist(mediaList, pcloud.g.Settings.B, device, udn);

			// Video has no multi-user branch: after a successful playlist write it always sends
			// MEDIA_PLAY with the video setting, and it uses -A03201 for a failed write or an
			// interrupted wait.
			JSONObject jsonTmp = new JSONObject();

			if(isOk == true){
				JSONObject resultJSON;
				try {
					resultJSON = asp.d.DesktopAgent.send("MEDIA_PLAY", pcloud.g.Settings.B);
					if(resultJSON == null){
						return errorResponse("-7083A1",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, httpResponse);
					}
					jsonTmp.put("result", resultJSON.getString("result"));
				} catch (InterruptedException e) {
					jsonTmp.put("result", "-A03201");
				}

			}else{
				jsonTmp.put("result", "-A03201");
			}

			//통계
			try{
				String device_type = null;
				String source = null;
				// Same statistics rules as musicPlay, with content type VIDEO.
				if(device.equals("LOCAL")){
					device_type = "LOCAL";
					source = "PC";
				}else{
					device_type = "STREAM";
					source = video.getString("device");
				}
				String targetType="PC";
				String contentType="VIDEO";
				String triggerType="PLAY";
				String sourceType=device_type;
				String triggerDevice="";
				String deviceNum=Integer.toString(mediaList.size());
				String contentNum=Integer.toString(mediaList.size());
				String contentId="";
				String eventId="NO_ENTRY";
				String ipAddress="";
				String userAgent="";

				stats.record(source, targetType, contentType, triggerType, sourceType, triggerDevice, deviceNum, contentNum, contentId, eventId, ipAddress, userAgent);
			} catch(Exception e) {
				logger.error(e.getMessage(),e);
			}

			// Unlike musicPlay, no character encoding is set on the servlet response here.
			applyContentLength(request, httpResponse, jsonTmp);
	        logger.info("/player/video (end)");

	        return Response.ok(jsonTmp, MediaType.APPLICATION_JSON).build();
		}
    }

	/**
	 * 파일 플레이 API
	 * @param file
	 * @param request
	 * @param httpResponse
	 * @return
	 */
	@POST
    @Produces(MediaType.APPLICATION_JSON)
	@Path("/file")
	public Response filePlay (
			JSONObject file,
			@QueryParam("relay") String relay,
			@Context HttpServletRequest request,
			@Context HttpServletResponse httpResponse) {
		logger.info("/player/file (start)");

		//param error check
    	String checkResult = pcloud.device.service.a.PlayRequestValidator.checkFile(file);
    	// Validator codes other than the OK marker go back with status 400.
    	if(checkResult != "OK"){
    		return errorResponse(checkResult, HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
    	}

    	// Every path below returns from inside this try, so the final -606330 reply is reached
    	// only when an exception escapes it.
    	try{
    		String encodePath = file.getString("file");
    		String device = file.getString("device");

    		// Only LOCAL requests contact the desktop agent; any other device goes straight to the
    		// OK reply and statistics without checking the file.
    		if(device.equalsIgnoreCase("LOCAL")){
    			// For LOCAL the "file" value is a Base64 path, decoded as UTF-8 bytes into a file
    			// system path.
    			encodePath = new String(Base64.decodeBase64(encodePath), "UTF-8");
    			File fileObj = new File(encodePath);
    			// A decoded path that does not exist on disk gets 406 and -706332, and the agent
    			// is not contacted.
    			if(!fileObj.exists()){
    				return errorResponse("-706332",HttpServletResponse.SC_NOT_ACCEPTABLE, request, httpResponse);
    			}else{

    				JSONObject resultJSON = asp.d.DesktopAgent.send("FILE_PLAY", encodePath);
    				if(resultJSON == null){
						return errorResponse("-7083A1",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, httpResponse);
					}else{
						String result = resultJSON.getString("result");
						// The agent's "ERROR" result, in any case, maps to 400 and -706333; a null
						// reply maps to 500 and -7083A1.
						if(result.equalsIgnoreCase("ERROR")){
	    					return errorResponse("-706333",HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
	    				}
					}
    			}
    		}

    		JSONObject res = new JSONObject();
    		res.put("result", "OK");

    		try{
				// A file play counts as one device and one content item. Unlike the music and
				// video records, ipAddress is "NO_VALUE" here.
				String device_type = "LOCAL";
				if(!device.equalsIgnoreCase("LOCAL")){
					device_type = "STREAM";
				}

				String source = device;
				if(device_type.equals("LOCAL")){
					source = "PC";
				}

				String targetType="PC";
				String contentType="FILES";
				String triggerType="PLAY";
				String sourceType=device_type;
				String triggerDevice="";
				String deviceNum=Integer.toString(1);
				String contentNum=Integer.toString(1);
				String contentId="";
				String eventId="NO_ENTRY";
				String ipAddress="NO_VALUE";
				String userAgent="";

				stats.record(source, targetType, contentType, triggerType, sourceType, triggerDevice, deviceNum, contentNum, contentId, eventId, ipAddress, userAgent);
			} catch(Exception e) {
				logger.error(e.getMessage(),e);
			}

    		applyContentLength(request, httpResponse, res);
    		logger.info("/player/file (end)");

    		return Response.ok(res, MediaType.APPLICATION_JSON).build();
    	}catch(Exception e){
    		logger.error(e.getMessage(),e);
    	}

		// Covers failures such as a missing "file" or "device" key, bad decoding or an agent
		// exception; the cause is only logged.
		return errorResponse("-606330",HttpServletResponse.SC_BAD_REQUEST, request, httpResponse);
	}

	/**
	 * HLS 트랜스코딩 현재 상태 가져오기
	 * @param peerId
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/video/streaming/status/{peerId}")
	public Response getHlsTranscodingStatus(
				@PathParam("peerId") String peerId,
				@Context HttpServletRequest request,
				@Context HttpServletResponse response
            ) {
		logger.info("GET /player/video/streaming (start)");

		// An empty peerId is rejected with a bare 400 that has no JSON body.
		if(peerId==null || peerId.isEmpty() == true){
			logger.info("PeerID" + peerId);
			return Response.status(Status.BAD_REQUEST).build();
		}

		JSONObject result = null;

		try {

			// A JSONException or a null status both end in a bare 400; only a non-null status
			// object is returned with 200.
			result = pcloud.f.f.HlsStreaming.status(peerId);

		} catch (JSONException e) {
			logger.error(e.getMessage(),e);
			return Response.status(Status.BAD_REQUEST).build();
		}

		logger.info("GET /player/video/streaming (end)");

		if (result != null){
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}

		return Response.status(Status.BAD_REQUEST).build();
	}

	/**
	 * 단일 HLS 이어보기 북마크 등록 및 TS파일 삭제
	 * @param id
	 * @param resolution
	 * @param peerId
	 * @param cmd
	 * @param request
	 * @param response
	 * @return
	 */
	@PUT
    @Produces(MediaType.APPLICATION_JSON)
	@Path("/video/streaming/{id}")
    public Response resetHlsBookmark(
            @PathParam("id") String id,
			@QueryParam("resolution") String resolution,
			@QueryParam("peerId") String peerId,
			@QueryParam("cmd") String cmd,
            @Context HttpServletRequest request,
			@Context HttpServletResponse response
	        ) {
        logger.info("PUT /player/video/streaming (start)");
		String ownerId = pcloud.a.c.a_2.a(request);

        JSONObject result = null;
        String errCode = "OK";
		// The null checks come first so that the isEmpty and matches calls after them never run on
		// null; the first failing rule picks the code from -606350 to -606354.
		if(resolution == null || peerId == null){
			errCode = "-606350";
		}else if(resolution.isEmpty() == true){
				errCode = "-606351";
		}else if(peerId.isEmpty() == true) {
			errCode = "-606352";
		}else if(id.matches("[a-zA-Z0-9]*") == false){
			// The id pattern uses *, so it also accepts an empty id; that case is caught by the
			// bare-400 check below.
			errCode = "-606353";
		}else if(resolution.matches("[0-9]*x[0-9]*") == false){
			// The resolution must be digits, "x", digits: "1280x720" passes and "720p" gives
			// -606354.
			errCode = "-606354";
		}

		if(errCode != "OK") {
			return errorResponse(errCode, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
		if(id == null || id.isEmpty() == true || resolution == null || resolution.isEmpty() == true || peerId == null || peerId.isEmpty() == true) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		try {
			// A missing or empty cmd, or "reset" in any case, resets; "stop" stops the stream; any
			// other cmd gets a bare 400.
			if(cmd == null || cmd.isEmpty() || cmd.equalsIgnoreCase("reset")) {
				result = pcloud.f.f.HlsStreaming.reset(id, resolution, peerId, ownerId);

			} else if(cmd.equalsIgnoreCase("stop")) {
				result = pcloud.f.f.HlsStreaming.stopStream(id, resolution, peerId, ownerId);

			} else {
				return Response.status(Status.BAD_REQUEST).build();
			}

		} catch (JSONException e) {
			logger.error(e.getMessage(),e);
			return Response.status(Status.BAD_REQUEST).build();
		}

        logger.info("/player/video/streaming (end)");

		if(result != null){
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}

		// A null result from reset or stop is reported as -706354.
		return errorResponse("-706354", HttpServletResponse.SC_BAD_REQUEST, request, response);
	}

	/**
	 * 양방향 HLS 이어보기 북마크 등록 및 TS파일 삭제
	 * @param items
	 * @param resolution
	 * @param peerId
	 * @param cmd
	 * @param request
	 * @param response
	 * @return
	 */
	@POST
    @Produces(MediaType.APPLICATION_JSON)
	@Path("/video/streaming")
    public Response resetHlsBookmarkList(
            String items,
			@QueryParam("resolution") String resolution,
			@QueryParam("peerId") String peerId,
			@QueryParam("cmd") String cmd,
            @Context HttpServletRequest request,
			@Context HttpServletResponse response
	        ) {
		logger.info("POST /player/video/streaming (start)");
		String ownerId = pcloud.a.c.a_2.a(request);

		String errCode = "OK";
		JSONObject jsonObj = null;

		// Same validation order as resetHlsBookmark, but the ids come from the body and are not
		// checked here; the codes run from -606356 to -606359.
		if(resolution == null || peerId == null) {
			errCode = "-606356";
		} else if(resolution.isEmpty() == true) {
			errCode = "-606357";
		} else if(peerId.isEmpty() == true) {
			errCode = "-606358";
		} else if(resolution.matches("[0-9]*x[0-9]*") == false) {
			errCode = "-606359";
		}

		if(errCode != "OK") {
			return errorResponse(errCode, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}

		if(resolution == null || resolution.isEmpty() || peerId == null || peerId.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		JSONObject result = null;

		try {
			// A body that is not a JSON object, or an "items" value that is not an array, throws
			// JSONException and is caught by the outer handler as -606355.
			jsonObj = new JSONObject(items);

			// A body without "items" gets -60635A, and an empty items array gets -60635B before
			// any HLS call.
			if(jsonObj.has("items") == true) {
				JSONArray hls = null;

				try {
					hls = jsonObj.getJSONArray("items");

					if(hls.length() == 0){
						return errorResponse("-60635B", HttpServletResponse.SC_BAD_REQUEST, request, response);
					}


					// The cmd rules match resetHlsBookmark, applied here to the whole array
					// through resetAll or stopAll.
					if(cmd == null || cmd.isEmpty() || cmd.equalsIgnoreCase("reset")) {

						result = pcloud.f.f.HlsStreaming.resetAll(hls, resolution, peerId, ownerId);

					} else if(cmd.equalsIgnoreCase("stop")) {
						result = pcloud.f.f.HlsStreaming.stopAll(hls, resolution, peerId, ownerId);

					} else {
						return Response.status(Status.BAD_REQUEST).build();
					}

				} catch(IOException e) {
					// An IOException from the HLS calls gives a bare 500, which differs from the
					// JSON-coded errors used elsewhere in this handler.
					logger.error(e.getMessage());
					return Response.status(Status.INTERNAL_SERVER_ERROR).build();
				}

				logger.info("/player/video/streaming (end)");

				if(result != null){
					return Response.ok(result, MediaType.APPLICATION_JSON).build();
				}

				// A null result from resetAll or stopAll is reported as -706355.
				return errorResponse("-706355", HttpServletResponse.SC_BAD_REQUEST, request, response);
			}

			return errorResponse("-60635A", HttpServletResponse.SC_BAD_REQUEST, request, response);

		} catch(JSONException e) {
			logger.error(e.getMessage());
			return errorResponse("-606355", HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
	}

    @PUT
	@Path("/video/transcoding/{id}")
	public Response transcodingVideoFile(
			@PathParam("id") String id,
			@QueryParam("resolution") String resolution,
			@QueryParam("stime") String stime,
			@Context HttpServletRequest request,
			@Context HttpServletResponse httpResponse
		) {
        logger.info("PUT /player/video/transcoding (start)");
		String ownerId = pcloud.a.c.a_2.a(request);

		// id and resolution are required, while stime may be null and is passed through unchanged.
		if(id == null || id.isEmpty() == true || resolution == null || resolution.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		boolean result = false;

		try {
			// The servlet response is handed to pretranscode; a true return gives an empty 200,
			// and false or any exception gives 500.
			result = pcloud.f.f.HlsStreaming.pretranscode(id, resolution, stime, ownerId, httpResponse);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}

		if(result == true) {
			return Response.ok().build();
		}

		return Response.status(Status.INTERNAL_SERVER_ERROR).build();
	}


	/**
	 * id에 해당하는 디바이스에 video를 stream하는 api
	 * @param id
	 * @param request
	 * @param response
	 */
	@GET
	@Path("/streaming/{id:.*}")
	public void streaming (
			@PathParam("id") String id,
			@QueryParam("resize") String resize,
			@QueryParam("rotation") String rotation,
			@QueryParam("orientation") String orientation,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response
			) {
		logger.info("/player/streaming/{id:.*}:"+id+"(start)");

		try{
			// t() runs before the stream, and the finally block makes sure u() runs after it even
			// when parsing or sending throws.
			pcloud.a.c.a_2.t();
			// A missing or empty rotation defaults to "OFF".
			if(rotation == null || rotation.isEmpty()) {
				rotation = "OFF";
			}
			double azimuth = 0;

			// orientation is parsed as the azimuth in degrees, so "90" becomes 90.0 and an absent
			// value stays 0. A non-numeric value throws NumberFormatException, which the catch
			// below only logs, and no item is sent.
			if(orientation != null && !orientation.isEmpty()) {
				azimuth = Double.parseDouble(orientation);
			}
			
			// The method returns void, so the whole reply is written by sendItem directly to the
			// servlet response.
			pcloud.a.l.MediaSender.sendItem(id, resize, rotation, azimuth, request, response, false);
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}finally {
			pcloud.a.c.a_2.u();
		}

		logger.info("/player/streaming/{id:.*}:"+id+"(end)");
	}

	/**
	 * Streaming HEAD 요청시 처리하는 API
	 * @param id
	 * @param request
	 * @param response
	 */
	@HEAD
	@Path("/streaming/{id:.*}")
	public Response headStreaming (
			@PathParam("id") String id,
			@Context javax.servlet.http.HttpServletRequest request,
			@Context javax.servlet.http.HttpServletResponse response
			){
		logger.info("Head:/player/streaming/{id:.*}:"+id+"(start)");

		// headItem works on the servlet response directly; the returned 200 has no entity, and an
		// exception from headItem is not caught here.
		pcloud.a.l.MediaSender.headItem(id, request, response);

		logger.info("Head:/player/streaming/{id:.*}:"+id+"(end)");

		return Response.ok().build();
	}

	/**
	 * Contents에 대한 Metainfo를 스캔하는 API
	 * @param metaData(uri가 담겨있음)
	 * @return
	 */
	@Path("/metaInfo")
	@POST
	public Response metaInfo (String metaData,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		logger.info("/player/metaInfo (start)");
		String ownerId = pcloud.a.c.a_2.a(request);
		// The encoding is set first so that it is in place for every reply below, including the
		// errors.
		response.setCharacterEncoding("UTF-8");

		logger.debug(metaData);

		// Null or whitespace-only bodies are rejected with 400 and -606340 before any parsing.
		if(metaData == null || "".equals(metaData.trim()) || metaData.trim().length() <= 0) {
			logger.error("Parameter Error");
			return errorResponse("-606340",HttpServletResponse.SC_BAD_REQUEST, request, response);
		}

		JSONObject mediaUrlInfoJSON;
		JSONObject uriJSON;
		try {
			// The body must be a JSON object whose "items" value is also an object; anything else
			// gives the same -606340 code.
			mediaUrlInfoJSON = new JSONObject(metaData);
			uriJSON = mediaUrlInfoJSON.getJSONObject("items");
		} catch (JSONException e) {
			logger.error("Parameter Error");
			return errorResponse("-606340",HttpServletResponse.SC_BAD_REQUEST, request, response);
		}

		ArrayList<p> metaDataList = null;
		//items에 uri가 있으면 해당 uri 하나만 조회
		if(uriJSON!=null && uriJSON.has("uri")){
			metaDataList = new ArrayList<p>();
			try{
				String uri = uriJSON.getString("uri");
				p metaContenst = pcloud.c.b_2.a(ownerId).e(uri);
				if(metaContenst != null) {
					metaDataList.add(metaContenst);
				}
			}catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}else{
			// Without a uri, the whole request object is passed to the file selection, as in local
			// music and video play.
			metaDataList = pcloud.a.h.SelectionFiles.files(mediaUrlInfoJSON, ownerId);
		}

		JSONArray infoArray = pcloud.a.l.MediaJson.libraryJson(metaDataList);

		JSONObject result = new JSONObject();
		result.put("items", infoArray);
		// totalCount always equals the number of entries in items; for example, two found entries
		// give totalCount 2.
		result.put("totalCount", infoArray.length());
		logger.info("/player/metaInfo (end)");

		applyContentLength(request, response, result);

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	@Path("/file/{id:.*}")
	@GET
	public void file(@PathParam("id") String id,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {

		// Same t() and u() bracketing as streaming; the download writes straight to the servlet
		// response, and failures are only logged.
		pcloud.a.c.a_2.t();

		try {
			pcloud.a.l.MediaSender.download(id, response);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}finally {
			pcloud.a.c.a_2.u(); 	
		}
	}
	
	/**
	 * 파일 플레이 시 파일의 HEAD 요청을 처리하는 API
	 * @param id
	 * @param request
	 * @param response
	 * @return
	 */
	@Path("/file/{id:.*}")
	@HEAD
	public Response fileHead(
			@PathParam("id") String id,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		logger.info("Head:/player/file/{id:.*} (start)");

		// Shares headItem with the HEAD handler for streaming, so file and streaming HEAD replies
		// are built the same way.
		pcloud.a.l.MediaSender.headItem(id, request, response);

		logger.info("Head:/player/file/{id:.*} (end)");

		return Response.ok().build();
	}

	/**
	 * Sets Content-Length only for "Connection: close" requests. The length counts the UTF-8 bytes
	 * of the two-space-indented JSON text, so each Hangul character counts three bytes. Any
	 * failure is logged and the header is left unset.
	 */
	private static void applyContentLength(HttpServletRequest request, HttpServletResponse response, JSONObject jsObj) {
		try {
			String connectionType = request.getHeader("Connection");

			if("close".equalsIgnoreCase(connectionType)){
				int contentLength = jsObj.toString(2).getBytes(StandardCharsets.UTF_8).length;
				response.setContentLength(contentLength);
			}

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Wraps the code as the "result" field and uses the same Content-Length rule as
	 * applyContentLength. For example, ("-706314", 406) returns status 406 with
	 * {"result":"-706314"}.
	 */
	private static Response errorResponse(String errorMessage, int httpCode, HttpServletRequest request, HttpServletResponse response) {
		
		JSONObject result = new JSONObject();
		
		try {
			result.put("result", errorMessage);
		} catch (JSONException e1) {
			logger.error(e1.getMessage(), e1);
		}
		
		try {
			String connectionType = request.getHeader("Connection");
			if("close".equalsIgnoreCase(connectionType)){
				int contentLength = result.toString(2).getBytes(StandardCharsets.UTF_8).length;
				response.setContentLength(contentLength);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return Response.status(httpCode).entity(result).type(MediaType.APPLICATION_JSON).build();

	}
}
