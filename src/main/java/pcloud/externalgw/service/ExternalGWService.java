/*
 * Exposes JAX-RS endpoints under /externalService that start uploads and downloads, control and
 * inspect transfer sessions, stream photos and media, and forward a copy-link request. Most
 * handlers log and then delegate to StorageTransfers for transfers, playback and session control,
 * or to StorageSessions for lookups keyed by the session id together with the value a_2.a returns
 * for the request. Most failures come back as a JSON object whose "result" field carries an error
 * code, with HTTP status 400, 404 or 500. Two private helpers build these bodies and set
 * Content-Length from the indented JSON text only when the request sends "Connection: close". The
 * class holds no state between calls apart from its static logger.
 */
package pcloud.externalgw.service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.c.a_2;
import pcloud.a.f.StorageTransfers;
import pcloud.a.f.StorageStream;
import pcloud.a.f.StorageRequest;
import pcloud.g.n;

@Path("/externalService")
public class ExternalGWService {
	
	/**
	 * Static so that the static helpers setLengthIfClose and errorResponse can log through the
	 * same logger as the handlers.
	 */
	private static Logger logger = LoggerFactory.getLogger(ExternalGWService.class);
	
	/**
	 * Upload passes the caller's deleteAfterUpload through unchanged, while downloadInclude sends
	 * the same StorageTransfers.transfer call with "NO" in that slot and "Download" as the
	 * direction.
	 */
	@Path("/upload")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response upload(
			@QueryParam("controllerId") String controllerId, 
			@QueryParam("sourceId") String sourceId,
			@QueryParam("targetId") String targetId, 
			@QueryParam("deleteAfterUpload") String deleteAfterUpload,
			@QueryParam("cName") String cName, 
			@QueryParam("sName") String sName, 
			@QueryParam("tName") String tName, 
			String contents,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
		logger.info("/externalService/upload (start)");
		Response ret = StorageTransfers.transfer(controllerId, sourceId, targetId, deleteAfterUpload, 
				cName, sName, tName, "on", contents, 
				"Upload", request, response);
		logger.info("/externalService/upload (end)");
		return ret;
	}
	
	@Path("/download/include")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response downloadInclude(
			@QueryParam("controllerId") String controllerId, 
			@QueryParam("sourceId") String sourceId,
			@QueryParam("targetId") String targetId, 
			@QueryParam("cName") String cName, 
			@QueryParam("sName") String sName, 
			@QueryParam("tName") String tName, 
			String contents,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
		logger.info("/externalService/download/include (start)");
		Response ret = StorageTransfers.transfer(controllerId, sourceId, targetId, "NO", 
				cName, sName, tName, "on", contents, 
				"Download", request, response);
		logger.info("/externalService/download/include (end)");
		return ret;
	}
	
	/**
	 * Unlike the two handlers above, this one goes to StorageTransfers.downloadExclude, which
	 * takes no deleteAfterUpload flag and no direction string.
	 */
	@Path("/download/exclude")
	@POST
	@Consumes(MediaType.APPLICATION_XML)
	public Response downloadExclude(
			@QueryParam("controllerId") String controllerId, 
			@QueryParam("sourceId") String sourceId,
			@QueryParam("targetId") String targetId, 
			@QueryParam("cName") String cName, 
			@QueryParam("sName") String sName, 
			@QueryParam("tName") String tName, 
			String contents,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {

		logger.info("/externalService/download/exclude (start)");
		Response ret = StorageTransfers.downloadExclude(controllerId, sourceId, targetId,
				cName, sName, tName, "on", contents, 
				request, response);
		logger.info("/externalService/download/exclude (end)");
		return ret;
	}

	@Path("/playMedia")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response playMedia(String requestBody,
							@Context HttpServletRequest request, 
							@Context HttpServletResponse response) {
		return StorageTransfers.playMedia(requestBody, request, response);
	}
	
	@Path("/playMediabyAllshare")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response playMediabyAllShare(@QueryParam("udn") String udn,
										String requestBody,
										@Context HttpServletRequest request, 
										@Context HttpServletResponse response) {
		return StorageTransfers.playOnRenderer(udn, requestBody, request, response);
	}
	
	@Path("/playFile")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response playFile(String requestBody,
							@Context HttpServletRequest request, 
							@Context HttpServletResponse response) {
		return StorageTransfers.playFile(requestBody, request, response);
	}
	
	/**
	 * Cancelling is best-effort: any exception from StorageTransfers.cancel is only logged, so the
	 * caller always gets an empty 200 whether or not the session existed.
	 */
	@Path("/sessions/{sessionId:.*}")
	@DELETE
	public Response deleteSession(
			@PathParam("sessionId") String sessionId,
							  @Context HttpServletRequest request, 
							  @Context HttpServletResponse response) {
		
		logger.info("DELETE:/sessions/{sessionId:.} (start)");
		
		try {
			StorageTransfers.cancel(sessionId);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		response.setContentLength(0);
		logger.info("DELETE:/sessions/{sessionId:.} (end)");
		return n.ok().build();
	}
	
	@Path("/sessions/{sessionId:.*}/sessionInfo")
	@DELETE
	public Response deleteSessionFiles(
				@PathParam("sessionId") String sessionId, 
				@Context HttpServletRequest request, 
				@Context HttpServletResponse response) {
		
		String userid = a_2.a(request);
		
		Response ret;
		
		// The session is looked up first so that an unknown id yields a 404 with its own code
		// before StorageTransfers.delete is ever called.
		JSONObject jsonSession = pcloud.a.n.StorageSessions.get(sessionId, userid);
		
		if ( jsonSession == null) {
		
			JSONObject jsonResult = new JSONObject();
			logger.error("ExternalGWService deleteSessionFiles session NOT_FOUND error");
			
			jsonResult.put("result", "-80B372");			
			setLengthIfClose(request, response, jsonResult);
			
			return n.a(Response.Status.NOT_FOUND, jsonResult, MediaType.APPLICATION_JSON).build();
			
		}
		
		boolean result = StorageTransfers.delete(sessionId, userid);
		// A false result from delete, meaning the files could not be removed, gives a 500 with a
		// code distinct from the not-found case.
		if ( result == false ) {

			JSONObject jsonResult = new JSONObject();
			logger.error("ExternalGWService deleteSessionFiles File Operation Fail");

			jsonResult.put("result", "-80B373");
			setLengthIfClose(request, response, jsonResult);
			
			return n.a(Response.Status.INTERNAL_SERVER_ERROR, jsonResult, MediaType.APPLICATION_JSON).build();
		}
		else {
			response.setContentLength(0);
			ret = Response.ok().build();
		}
		
		return ret;
	}
			
	/**
	 * PUT and the POST below are both accepted for resuming and do exactly the same thing,
	 * delegating to StorageTransfers.resume.
	 */
	@Path("/sessions/{sessionId:.*}")
	@PUT
	public Response resumeByPut(
			@PathParam("sessionId") String sessionId, 
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
		logger.info("PUT /externalService/sessions/{sessionId:.*} (start)");	
		Response ret = StorageTransfers.resume(sessionId, request, response);
		logger.info("PUT /externalService/sessions/{sessionId:.*} (end)");
		return ret;		
	}
	
	@Path("/sessions/{sessionId:.*}")
	@POST
	public Response resume(
		@PathParam("sessionId") String sessionId, 
		@Context HttpServletRequest request, 
		@Context HttpServletResponse response) {
		
		logger.info("POST /externalService/sessions/{sessionId:.*} (start)");	
		Response ret = StorageTransfers.resume(sessionId, request, response);
		logger.info("POST /externalService/sessions/{sessionId:.*} (end)");
		return ret;		
	}
	
	@Path("/sessions")
	@GET
	public Response getSession(
			@QueryParam("controllerId") String controllerId, 
			@QueryParam("status") String status, 
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
		response.setCharacterEncoding("UTF-8");
		
		String error = "OK";
		
		// The do-while(false) runs once, and each break skips the remaining checks, so error holds
		// the code of the first failed check; for example controllerId "" with status "SENDING"
		// passes the null check and stops at the empty check.
		do {
			if ( controllerId == null || status == null) {
				error = "-60B370";
				break;
			}
			
			if ( controllerId.isEmpty() ) {
				error = "-60B371";
				break;
			}			
			
			// Status is compared case-insensitively, so "sending" or "Completed" pass, while a
			// value such as "PAUSED" falls through to the third code.
			if ( status.equalsIgnoreCase("INIT") == false &&
				 status.equalsIgnoreCase("SENDING") == false &&
			   	 status.equalsIgnoreCase("RECEIVING") == false &&
			     status.equalsIgnoreCase("STOPPED") == false &&
			     status.equalsIgnoreCase("COMPLETED") == false ) {
				error = "-60B372";
				break;
			}
		
		} while ( false );
		
		if ( error != "OK" ) {
			return errorResponse(error, 400, request, response);
		}
		
		// A null list means no session matched and becomes a 404; on success the id array is
		// wrapped under the key "sessionId".
		JSONArray jsonSessionList = pcloud.a.n.StorageSessions.ids(status, controllerId, a_2.a(request));
		
		if ( jsonSessionList == null ) {			
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("result", "-80B370");
			setLengthIfClose(request, response, jsonResult);			
			logger.error("ExternalGWService getSession session NOT_FOUND error");
			return n.a(Response.Status.NOT_FOUND, jsonResult, MediaType.APPLICATION_JSON).build();
		}
		
		JSONObject jsonResult = new JSONObject();
		jsonResult.put("sessionId", jsonSessionList);
		setLengthIfClose(request, response, jsonResult);
		
		return n.ok(jsonResult, MediaType.APPLICATION_JSON).build();		
	}
	
	@Path("/sessions/{sessionId:.*}")
	@GET
	public Response getSessionInfo(
			@PathParam("sessionId") String sessionId, 
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
			
		String userid = a_2.a(request);
		
		JSONObject jsonSession = null;		
		response.setCharacterEncoding("UTF-8");		
		
		// Every path through this loop either returns an error response or breaks with jsonSession
		// non-null, so the status read after it always runs on a found session.
		do {
			if ( sessionId == null || sessionId.isEmpty() ) {
			
				JSONObject jsonResult2 = new JSONObject();				
				logger.error("***** ERROR***** sesssionId is mondatory parameter");
				
				jsonResult2.put("result", "-80B371");
				setLengthIfClose(request, response, jsonResult2);
				
				return n.a(Response.Status.BAD_REQUEST, jsonResult2, MediaType.APPLICATION_JSON).build();
			}
			
			jsonSession = pcloud.a.n.StorageSessions.get(sessionId, userid);
			
			if ( jsonSession != null ) 
				break;
			
			JSONObject jsonResult2 = new JSONObject();				
			logger.error("ExternalGWService getSessionInfo session NOT_FOUND error");				
			jsonResult2.put("result", "-80B372");
			setLengthIfClose(request, response, jsonResult2);
				
			return n.a(Response.Status.NOT_FOUND, jsonResult2, MediaType.APPLICATION_JSON).build();
			
		} while ( false );

		// A session whose status is "DELETED" gets the same 404 code as a session that does not
		// exist, so clients cannot tell the two apart.
		if ( (jsonSession.getString("status")).equals("DELETED") == true ) {
			
			JSONObject jsonResult2 = new JSONObject();
				
			jsonResult2.put("result", "-80B372");
			setLengthIfClose(request, response, jsonResult2);
				
			return n.a(Response.Status.NOT_FOUND, jsonResult2, MediaType.APPLICATION_JSON).build();			
		}
		
		logger.debug(jsonSession.toString());
		// The session object itself is the response body, so its indented text is what the length
		// is computed from.
		setLengthIfClose(request, response, jsonSession);
		return n.ok(jsonSession, MediaType.APPLICATION_JSON).build();		
	}

	@Path("/sessions/{sessionId:.*}/files")
	@GET
	public Response getSessionFiles(
			@PathParam("sessionId") String sessionId,  
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
		String userid = a_2.a(request);		
		
		response.setCharacterEncoding("UTF-8");
		// Unlike getSessionInfo, this returns whatever getFiles finds without looking at the
		// session status, and sets no length on success.
		JSONObject jsonSession = pcloud.a.n.StorageSessions.getFiles(sessionId, userid); 
		
		if ( jsonSession == null ) {
			
			JSONObject jsonResult2 = new JSONObject();
				
			jsonResult2.put("result", "-80B372");
			setLengthIfClose(request, response, jsonResult2);			
			logger.error("ExternalGWService getSessionFiles session NOT_FOUND error");
					
			return n.a(Response.Status.NOT_FOUND, jsonResult2, MediaType.APPLICATION_JSON).build();		
		}
			
		return n.ok(jsonSession, MediaType.APPLICATION_JSON).build();	
	}
	
	@Path("/getPhoto/{userID:.*}/{spName:.*}/{fileID:.*}")
	@GET
	public Response getPhoto(@PathParam("userID") String userID, 
			@PathParam("spName") String spName, 
			@PathParam("fileID") String fileID,
			@HeaderParam("Range") String range,
			@QueryParam("token") String token,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
		Response ret;
		
		// The token is checked before any decoding or stream setup, so a request without one never
		// reaches StorageStream.
		if (token == null) {
			logger.error("ExternalGWService getPhoto token is null");
			
			JSONObject jsonResult2 = new JSONObject();
			jsonResult2.put("result", "-80B361");
			
			setLengthIfClose(request, response, jsonResult2);
			return n.a(Response.Status.BAD_REQUEST, jsonResult2, MediaType.APPLICATION_JSON).build();
		}

		String decodedId = fileID;
		
		String userid = a_2.a(request);
		
		// fileID arrives as Base64 of a URL-encoded id; fall back to the raw value
		try{
			// For example, fileID "aWQlMjAx" becomes the bytes of "id%201", which URL decoding
			// turns into "id 1"; if URL decoding rejects a malformed escape, the assignment to
			// decodedId never runs.
			byte[] byteArray = Base64.decodeBase64(fileID);
			String decodedString = new String(byteArray, "UTF-8");
			decodedId = URLDecoder.decode(decodedString, "UTF-8");
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
		}
		
		// The StorageRequest is built from the request-derived userid, while setUserId takes the
		// userID from the path, so both values are carried.
		StorageRequest reqEvent = new StorageRequest(userid);
		reqEvent.setDirection("Download");
		
		reqEvent.setSpName(spName);
		reqEvent.setUserId(userID);
		reqEvent.A(decodedId);
		reqEvent.E(token);
		
		// getPhoto passes null as the type argument, whereas proxyPlay passes its type query
		// parameter.
		String errorCode = StorageStream.stream(request, response, null, reqEvent);

		// Only a case-insensitive "OK" counts as success and yields an empty 200; any other value,
		// including null, is put under "result" in a 500 body.
		if ( errorCode != null && errorCode.equalsIgnoreCase("OK") )
		{
			response.setContentLength(0);
			ret = Response.ok().build();
		}
		else
		{
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("result", errorCode);
			
			setLengthIfClose(request, response, jsonResult);
			ret = n.a(Response.Status.INTERNAL_SERVER_ERROR, jsonResult, MediaType.APPLICATION_JSON).build();
		}
		
		return ret;
	}
	
	@Path("/play/{userID:.*}/{spName:.*}/{id}")
	@GET
	public Response proxyPlay(@PathParam("userID") String userID,
							@PathParam("spName") String spName,
							@PathParam("id") String id,
							@QueryParam("type") String type,
							@QueryParam("token") String token,
							@HeaderParam("Range") String range,
							@Context HttpServletRequest request, 
							@Context HttpServletResponse response) {
						
		String decodedId = id;
		
		String userid = a_2.a(request);
		try{
		    // Same decoding as getPhoto: Base64, then UTF-8, then URL decoding; decodedId keeps the raw
		    // id only if that throws.
		    byte[] byteArray = Base64.decodeBase64(id);
		    String decodedString = new String(byteArray, "UTF-8");
		    decodedId = URLDecoder.decode(decodedString, "UTF-8");
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e) {
		    logger.error(e.getMessage(), e);
		}
		
		StorageRequest reqEvent = new StorageRequest(userid);
		reqEvent.setDirection("Download");
		reqEvent.setSpName(spName);
		reqEvent.setUserId(userID);
		reqEvent.A(decodedId);
		reqEvent.E(token);
		
		// Unlike getPhoto, any result other than "OK" gives a bare 400 with no JSON body.
		String errorCode = StorageStream.stream(request, response, type, reqEvent);
		
		if ( errorCode.equalsIgnoreCase("OK")) {
			return Response.ok().build();
		}
		
		return Response.status(Response.Status.BAD_REQUEST).build();
	}
	
	@Path("/copyLink")
	@POST
	@Consumes(MediaType.TEXT_PLAIN)
	public Response copyURL(String contents,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		
	    JSONObject resultContents		= new JSONObject();
	    
	    try {
	    	// A null reply is reported as a 500 through errorResponse, while an exception,
	    	// including one from a reply without a "result" field, still returns 200 with a code
	    	// in the body.
	    	JSONObject result = asp.d.DesktopAgent.send("COPY_LINK", contents);		
	    	if ( result != null) {
	    		resultContents.put("result", result.getString("result"));
	    	}
	    	else {
	    		return errorResponse("-7083A1", 500, request, response);
	    	}
	    	
	    }catch(Exception e){
	    	resultContents.put("result", "-80B3C0");
	    }
	    
	    // Same length as in setLengthIfClose, but here it is set whatever the Connection header.
	    response.setContentLength(resultContents.toString(2).getBytes(StandardCharsets.UTF_8).length);
	    return Response.ok(resultContents, MediaType.APPLICATION_JSON).build();
	}	

	// Sets the content length only when the client asked to close the connection
	private static void setLengthIfClose(HttpServletRequest request, HttpServletResponse response, JSONObject contents) {
		try {
			String inHttpConnection = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(inHttpConnection)) {
				// The length counts the UTF-8 bytes of the two-space indented text, the form in which
				// the entity is written.
				response.setContentLength(contents.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}	
	
	/**
	 * Combines the body building and the Connection: close length rule of setLengthIfClose, but
	 * takes the status as an int, for example 400 from getSession's validation or 500 from
	 * copyURL.
	 */
	private static Response errorResponse(String result, int httpStatus, HttpServletRequest request, HttpServletResponse response) {
		JSONObject content = new JSONObject();
		
		try{
			content.put("result", result);
		}
		catch (JSONException e) {
			logger.error(e.getMessage(), e);
		}
		
		// The length counts UTF-8 bytes rather than characters because a code or text with "é"
		// takes two bytes per such character, and a character count would cut the body short.
		try {
			String inHttpConnection = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(inHttpConnection)) {
				response.setContentLength(content.toString(2).getBytes(StandardCharsets.UTF_8).length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		return Response
				.status(httpStatus)
				.entity(content)
				.type(javax.ws.rs.core.MediaType.APPLICATION_JSON)
				.build();
	}
	
}
