/*
 * Serves JAX-RS endpoints under /transfer for moving files between peers: the upload routes run on
 * the sending device, the save routes take the incoming stream on the receiving device, autoUpload
 * stores one raw image or video body, and the download routes start and track pulls from a source
 * peer. Upload and resume check the query and JSON body, hand the request to the source peer when
 * this device is not the source, and otherwise build a file list, register a sender thread in
 * TransferThreads and block on this instance's monitor until that sender reports released. The
 * save, pause, cancel and query routes act on the same session ids and thread registries.
 * Upload-route session calls pass true as the flag argument, save-route calls pass false, and
 * deleteUploadSessionFile clears both. Error replies go through errorResponse, which returns a
 * {"result": code} JSON body.
 */
package pcloud.transfer.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.b.o;
import pcloud.a.g.FileSelections;
import pcloud.a.i.a.TempFileItemFactory;
import pcloud.a.i.a.SaveProgressListener;
import pcloud.a.j.PcInfo;
import pcloud.a.n.t;
import pcloud.a.n.SessionStatus;
import pcloud.e.b.PeerUnreachableException;
import pcloud.g.n;

import sconnect.system.OS;

/**
 * Sender threads receive this instance through setLock, and the upload and resume routes wait on
 * its monitor. The lock a sender is given is therefore the resource object that handled its
 * request, and that request's wait loop depends on it.
 */
@Path("/transfer")
public class FileTransferService{
 	
 	/**
 	 * Static so that the static helpers setRepositoryRoot and setContentLengthIfClosed can log
 	 * through the same logger as the routes.
 	 */
 	static Logger logger = LoggerFactory.getLogger(FileTransferService.class);
 	
 	/**
 	 * Starts an upload from the source device. maxLimitCount is passed unchanged to the forwarder
 	 * or the sender. A maxSize of 0, the default, turns the total-size check off. bodyString holds
 	 * the JSON selection of what to send. On the source device the request blocks until the sender
 	 * thread reports released. A 200 reply carries sessionId and noOfTotalFiles.
 	 */
 	@POST
 	@Path("/upload")
 	@Consumes(MediaType.APPLICATION_JSON)
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response upload(@QueryParam("currentTab") String currentTab,
 						   @QueryParam("controllerId") String controllerId,
 						   @QueryParam("sourceId") String sourceId,
 						   @QueryParam("targetId") String targetId,
 						   @QueryParam("deleteAfterUpload") String deleteAfterUpload,
 						   @DefaultValue("") @QueryParam("cName") String cName,
 						   @DefaultValue("") @QueryParam("sName") String sName,
 						   @DefaultValue("") @QueryParam("tName") String tName,
 						   @DefaultValue("ON") @QueryParam("relay") String relay,
 						   @DefaultValue("INVISIBLE") @QueryParam("deviceProgress") String deviceProgress,
 						   @DefaultValue("4000") @QueryParam ("maxLimitCount") int maxLimitCount,
 						   @DefaultValue("0") @QueryParam("maxSize") long maxSize,
 						   String bodyString,
 						   @Context HttpServletRequest req,
 						   @Context HttpServletResponse res){
 		
 		logger.info("/transfer/upload (start)");
 		logger.info("body string : " + bodyString);
 		
		// The value read from the request here is passed as localPeerId to the session, registry
		// and sender calls below.
		String localPeerId = pcloud.a.c.a_2.a(req);
		
		// 파라미터 체크
		String checkResult = "OK";
		
		if (currentTab == null || controllerId == null
			|| sourceId == null || targetId == null || deleteAfterUpload == null) {
			checkResult = "-60A310";
		} else {
			if (!currentTab.equalsIgnoreCase("PHOTO") && !currentTab.equalsIgnoreCase("MUSIC")
					&& !currentTab.equalsIgnoreCase("VIDEO") && !currentTab.equalsIgnoreCase("FILE")) {
				checkResult = "-60A311";
			} else if (controllerId.isEmpty()) {
				checkResult = "-60A312";
			} else if (sourceId.isEmpty()) {
				checkResult = "-60A313";
			} else if (targetId.isEmpty()) {
				checkResult = "-60A314";
			} else if (!deleteAfterUpload.equalsIgnoreCase("YES")
					&& !deleteAfterUpload.equalsIgnoreCase("NO")) {
 				checkResult = "-60A315";
 			}
 		}

		// Any code other than OK ends the request with HTTP 400 and that code in the body.
		if (checkResult != "OK") {
			return errorResponse(checkResult, 400, req, res);
		}
		
		// Request Body Parsing
		try {
 			// A body that is not a JSON object, such as an empty string, throws JSONException here
 			// and maps to -60A316. A getString or getJSONObject call on a value of the wrong type
 			// in the checks below ends up in the same catch.
 			JSONObject bodyObject = new JSONObject(bodyString);
 			
 			checkResult = "OK";
 			
 			// A FILE tab with no "view" uses a folder-style selection that needs status, items and
 			// path. Every other case, including a FILE tab that does carry a view, needs a view
 			// and a depth1.status. isNull is true both for a missing key and for a JSON null.
 			if(currentTab.equalsIgnoreCase("FILE") && bodyObject.isNull("view")) {
 				if (bodyObject.isNull("status") || bodyObject.isNull("items") || bodyObject.isNull("path")) {
 					checkResult = "-60A31F";
 				} else if (!bodyObject.getString("status").equalsIgnoreCase("INCLUDE")
 						&& !bodyObject.getString("status").equalsIgnoreCase("EXCLUDE")) {
 					checkResult = "-60A318";
 				} else if (bodyObject.getString("path").isEmpty()) {
 					checkResult = "-60A319";
 				}
 			} else {
 				// For example, {"view":"ALBUM","depth1":{"status":"include"}} passes every check
 				// in this branch. Leaving out depth1 gives -60A31A, and a view of "FOLDER" gives
 				// -60A31B.
 				if (bodyObject.isNull("view") || bodyObject.isNull("depth1")) {
 					checkResult = "-60A31A";
 				} else if (bodyObject.getJSONObject("depth1").isNull("status")) {
 					checkResult = "-60A31A";
 				} else if (!bodyObject.getString("view").equalsIgnoreCase("SONG")
 						&& !bodyObject.getString("view").equalsIgnoreCase("ALBUM")
 						&& !bodyObject.getString("view").equalsIgnoreCase("ARTIST")
 						&& !bodyObject.getString("view").equalsIgnoreCase("GENRE")
 						&& !bodyObject.getString("view").equalsIgnoreCase("IMAGE")
 						&& !bodyObject.getString("view").equalsIgnoreCase("CLIP")
 						&& !bodyObject.getString("view").equalsIgnoreCase("DOC")) {
 					checkResult = "-60A31B";
 				} else if (!bodyObject.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE")
 						&& !bodyObject.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE")) {
 					checkResult = "-60A31C";
 				}
 			}
 			
 			if (checkResult != "OK") {
 				return errorResponse(checkResult, 400, req, res);
 			}
 			
		} catch(JSONException e) {
 			return errorResponse("-60A316", 400, req, res);
 		}
 		
 		// The earlier checks already reject null and empty values. This test also rejects values
 		// made only of blanks: controllerId " " gets past isEmpty above, fails trim().isEmpty()
 		// here and ends in -60A321.
 		if(	currentTab != null && !currentTab.trim().isEmpty()
 				&& controllerId != null && !controllerId.trim().isEmpty() 
 				&& sourceId != null && !sourceId.trim().isEmpty()
 				&& targetId != null && !targetId.trim().isEmpty()
 				&& deleteAfterUpload != null && !deleteAfterUpload.isEmpty()){
 			
 			String controllerName;
 			String sourceName;
 			String targetName;
 			
 			// Display names are decoded with unescapeEntities. A missing or blank name falls back
 			// to "PC".
 			if(cName != null && !cName.trim().isEmpty()){
 				controllerName = unescapeEntities(cName);
 			} else {
 				controllerName = "PC";
 			}
 			
 			if(sName != null && !sName.trim().isEmpty()){
 				sourceName = unescapeEntities(sName);
 			} else {
 				sourceName = "PC";
 			}
 			
 			if(tName != null && !tName.trim().isEmpty()){
 				targetName = unescapeEntities(tName);
 			} else {
 				targetName = "PC";	
 			}
 			
 			// After this step relay is never null or "OFF". Both of those become "ON", and any
 			// other value is kept as given.
 			if(relay == null || relay.equals("OFF")){
 				relay = "ON";
 			}
 			// A true result from atLimit for this target and local peer rejects the request with
 			// -70A31E before any session exists.
 			if(pcloud.a.p.TransferThreads.atLimit(targetId, localPeerId)){
 				logger.error("/upload - Transfer Max Count Excess : target - " + targetName + " -70A31E");
 				return errorResponse("-70A31E", 400, req, res);
 			}
 			
 			// The null case is logged as the signed-out state and answered with -70A311.
 			String currentPeerId = pcloud.a.c.a_2.d();
 			
 			if(currentPeerId == null){
 				logger.error("currentPeerID is null.SignOut Status");
 				return errorResponse("-70A311", 400, req, res);
 			}
 			
 			// Transfer Request For Other Device
 			if(currentPeerId.equals(sourceId) == false){
 				return pcloud.a.p.TransferThreads.forwardUpload(currentTab, controllerId, sourceId, targetId, bodyString, controllerName, sourceName, targetName, deleteAfterUpload, relay, req, res, deviceProgress, maxLimitCount);
 			}
 			
			// isPersonal feature check
 			JSONObject jsonObjectItem = new JSONObject(bodyString);
			// isPersonal is optional and stays false when absent. It is passed on to the
			// UploadSender.
			boolean isPersonal = false;
			if(jsonObjectItem.has("isPersonal")){
				isPersonal = jsonObjectItem.getBoolean("isPersonal");
			}
 			// Transfer Request For Other Device - END
 			
 			//TransferRequest  For current Device
 			ArrayList<String> files = new ArrayList<String>();
 			
 			// Folder-style selection. FileSelections gives the entries. Each directory among them
 			// is replaced by the files directly inside it, one level deep, since listFiles runs
 			// with no extension filter and no recursion. The result is then filtered by the search
 			// key, checked against system paths and turned into absolute paths. Other tabs take
 			// the SelectionFiles branch instead.
 			if(currentTab.equalsIgnoreCase("FILE") && jsonObjectItem.isNull("view")){
 				// Make file list from search options.
				ArrayList<File> fileArray = FileSelections.files(jsonObjectItem);
				// a folder named in an INCLUDE selection gives its files, as EXCLUDE takes the files of the folder
				for (File entry : new ArrayList<File>(fileArray))
					if (entry.isDirectory() && fileArray.remove(entry))
						fileArray.addAll(FileUtils.listFiles(entry, null, false));
				// Filtering Filename With Filter Key
				ArrayList<File> fileArraySearch = new ArrayList<File>();				
				// A blank or absent search keeps every entry.
				String searchKey = "";
				
				// The search key is a case-insensitive substring of the file name only, not of the
				// path. For example, search "pdf" keeps "Report.PDF" and drops "notes.txt".
				if( (searchKey = jsonObjectItem.optString("search", "")) != null && searchKey != ""){
					for(File entry : fileArray){
						String fileName = entry.getName().toLowerCase();
						if(fileName.contains(searchKey.toLowerCase())){
							fileArraySearch.add(entry);
						}
					}
				}else{
					for(File entry : fileArray){
						fileArraySearch.add(entry);
					}
				}
				
				/*
				 * Scan for System File, If system file is included, Return Error.
				 */
				boolean bIsSystemFile = false;
				
				// Prepare Blacklist data for OSType.
				ArrayList<String> systemFileArray = new ArrayList<String>();

				// On Windows the blacklist holds up to four folder locations, uppercased, and each
				// one that is null or empty is skipped.
				if (OS.getType() == OS.OSType.Windows) {
					String sysDir = null;

					if ((sysDir = pcloud.g.SystemFolders.systemRoot()) != null && !sysDir.isEmpty()) {
						systemFileArray.add(sysDir.toUpperCase());
					}

					if ((sysDir = pcloud.g.SystemFolders.windowsFolder()) != null && !sysDir.isEmpty()) {
						systemFileArray.add(sysDir.toUpperCase());
					}

					if ((sysDir = pcloud.g.SystemFolders.programFiles()) != null && !sysDir.isEmpty()) {
						systemFileArray.add(sysDir.toUpperCase());
					}

					if ((sysDir = pcloud.g.SystemFolders.programFilesX86()) != null && !sysDir.isEmpty()) {
						systemFileArray.add(sysDir.toUpperCase());
					}

				} else {
					// Other systems use fifteen fixed root prefixes.
					systemFileArray.add("/opt");
					systemFileArray.add("/tmp");
					systemFileArray.add("/var");
					systemFileArray.add("/etc");
					systemFileArray.add("/Applications");
					systemFileArray.add("/cores");
					systemFileArray.add("/Network");
					systemFileArray.add("/System");
					systemFileArray.add("/sbin");
					systemFileArray.add("/Library");
					systemFileArray.add("/private");
					systemFileArray.add("/bin");
					systemFileArray.add("/usr");
					systemFileArray.add("/dev");
					systemFileArray.add("/net");
				}

				// Start For Loop
				for (File file : fileArraySearch) {

					// Find System File.
					String upperPath = file.getPath().toUpperCase();

					// Windows matching asks whether the uppercased path contains an entry
					// anywhere. If windowsFolder() yielded "C:\Windows", then
					// "c:\windows\notepad.exe" would match. Elsewhere the match is a
					// case-sensitive prefix test on getPath, so "/usr/lib/x" matches "/usr". The
					// inner break stops at the first hit, and a single hit is enough to reject the
					// request.
					for (String sysDir : systemFileArray) {
						if (OS.getType() == OS.OSType.Windows) {
							if (upperPath.contains(sysDir)) {
								bIsSystemFile = true;
								break;
							}
						} else {
							if (file.getPath().startsWith(sysDir)) {
								bIsSystemFile = true;
								break;
							}
						}
					}
				}

				// The request is refused with 406 and -70A31F before any session is created, which
				// is why sessionId is empty.
				if (bIsSystemFile) {
					logger.error("System File is included...");
					JSONObject jsonResult = new JSONObject();
					jsonResult.put("sessionId", "");
					jsonResult.put("result", "-70A31F");

					setContentLengthIfClosed(req, res, jsonResult);
					return n.a(Response.Status.NOT_ACCEPTABLE, jsonResult,
							MediaType.APPLICATION_JSON).build();
				}
				
				// Copy File Array for Transfer
				for(File file : fileArraySearch){
					// Absolute paths make the list independent of the server's working directory.
					// This list is what gets stored and sent.
					files.add(file.getAbsolutePath());
				}
 			} else {
				// Non-folder selections take the value of r() from each element. Any exception
				// resets the list to empty, and the empty check below then answers with -60A31E.
				ArrayList<o> itemList = pcloud.a.h.SelectionFiles.files(jsonObjectItem, localPeerId);
 				try {
				    files = new ArrayList<String>();
					for (int i = 0; i < itemList.size(); i++) {
						files.add(itemList.get(i).r());
					}
 				} catch (Exception e) {
 				    logger.error(e.getMessage(), e);
 	                files = new ArrayList<String>();
 				}
 			}
 			
 			// Both limits answer with 406 and no session. Zero files gives -60A31E. The cap is
 			// fixed at 4000 whatever maxLimitCount says, so 4000 files pass and 4001 give -60A317.
 			if(files.size() == 0){
 				logger.error("Files are empty...");
				
 				JSONObject jsonResult = new JSONObject();
				jsonResult.put("sessionId", "");
				jsonResult.put("result", "-60A31E");
 				
				setContentLengthIfClosed(req, res, jsonResult);				
 				return n.a(Response.Status.NOT_ACCEPTABLE, jsonResult, MediaType.APPLICATION_JSON).build();
			} else if(files.size() > 4000) {
				logger.error("Files are more than 4000");
				
				JSONObject jsonResult = new JSONObject();
				jsonResult.put("sessionId", "");
				jsonResult.put("result", "-60A317");
 				
				setContentLengthIfClosed(req, res, jsonResult);				
 				return n.a(Response.Status.NOT_ACCEPTABLE, jsonResult, MediaType.APPLICATION_JSON).build();
 			}
 			
 			// The new session id is registered by the next two calls, along with the names, the
 			// tab and the file list. The value 1 sits at the argument position where save passes
 			// 2.
 			String sessionId = t.a();
			logger.info("Session ID ... " + sessionId);
 			
 			t.a(sessionId, controllerId, sourceId, targetId, controllerName, sourceName, targetName, 1, currentTab, deleteAfterUpload, localPeerId);
 			t.a(sessionId, files, 1, localPeerId);
 			
 			// Max Size Check
			if (maxSize != 0) {
				long totalSentBytes = 0L;

				for (int i = 0; i < files.size(); i++) {
					String pathName = files.get(i);
					totalSentBytes += new File(pathName).length();
				}

				if (totalSentBytes > maxSize) {
					SessionStatus.setStatus(sessionId, "STOPPED", "FILEOPERATION", "-70A31D", true, localPeerId);

					JSONObject jsonResult = new JSONObject();
					jsonResult.put("sessionId", sessionId);
					
					setContentLengthIfClosed(req, res, jsonResult);
					return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
				}
			}
 			try {
 				logger.info("Call transfer thread");
 				// The sender gets the full context, including relay, deviceProgress, maxLimitCount
 				// and isPersonal.
 				pcloud.a.p.UploadSender thread = new pcloud.a.p.UploadSender(targetId, files, sessionId,
 				        currentTab, deleteAfterUpload, controllerName, sourceName, targetName, relay, deviceProgress, maxLimitCount, localPeerId, isPersonal);
 				// The lock is set, and the thread is registered with addSender, before start().
 				// The sender can then signal this monitor from its first step, and cancel or pause
 				// can find the session in the registry while it runs.
 				thread.setLock(this);
                            
								// Insert thread into thread list
								pcloud.a.p.TransferThreads.addSender(sessionId, thread);
 				thread.setName("FileTransferThread");
 				// As a daemon thread the sender does not keep the JVM alive at shutdown.
 				thread.setDaemon(true);
 				thread.start();

 				// wait() without a timeout returns only on a notify, an interrupt or a spurious
 				// wake-up. The loop checks released() again after each one, so the request
 				// continues only once the sender reports released. An interrupt throws
 				// InterruptedException into the catch below.
 				synchronized (this) {
 					while (!thread.released()) {
 						wait();
 					}
 				}
 				
 				// Get File Transfer Status
 				JSONObject jsonObject = t.a(sessionId, true, localPeerId);
 				String status = jsonObject.getString("status");
 				
 				if(status.equalsIgnoreCase("STOPPED")){
								pcloud.a.p.TransferThreads.removeSender(sessionId);
 					String stopReasonCode = jsonObject.getString("stopReasonCode");
 					
 					// Only stop code -910513 also runs t.d on the session. Other stopped sessions
 					// stay in place.
 					if(stopReasonCode.equals("-910513")){
 						t.d(sessionId, true, localPeerId);
 					}
 					
 					return errorResponse(stopReasonCode, 404, req, res);
					}
 				
 			} catch (Exception e) {
 				// A failure while starting or waiting drops the registry entry. The reply code is
 				// built from -70A31B together with the exception's message and cause.
 				logger.error(e.getMessage(), e);
				pcloud.a.p.TransferThreads.removeSender(sessionId);
 				
 				String errorCode = a.h.a_2.a("-70A31B", e.getMessage(), e.getCause());
 				
 				return errorResponse(errorCode, 404, req, res);
 			}

 			// noOfTotalFiles is the size of the list after filtering, which may be smaller than
 			// the selection.
 			JSONObject jsonResult = new JSONObject();
 			jsonResult.put("sessionId", sessionId);
 			jsonResult.put("noOfTotalFiles", files.size());
 			
 			setContentLengthIfClosed(req, res, jsonResult); 			
 			
 			logger.info("/transfer/upload (end)");
 			return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 			
 		} else {
 			// Reached only by values that pass the earlier checks but are made of blanks.
 			logger.error("controllerId,sourceId and targetId are mandatory parameters.");
 			return errorResponse("-60A321", 400, req, res);
 		}
 	}
 	
 	/**
 	 * Lists the ids of upload sessions, filtered by status and controllerId, under the key
 	 * "sessionId". An empty status means no status filter.
 	 */
 	@GET
 	@Path("/upload/sessions")
 	@Produces(MediaType.APPLICATION_JSON)
 	public Response getUploadSessions(@DefaultValue("") @QueryParam("controllerId") String controllerId,
 									  @DefaultValue("") @QueryParam("status") String status,
 									  @DefaultValue("ON") @QueryParam("relay") String relay,
                                      @Context HttpServletRequest req,
                                      @Context HttpServletResponse res){
 		
		logger.info("/transfer/upload/sessions (start)");
		String localPeerId = pcloud.a.c.a_2.a(req);

 		boolean statusCheck = false;
 		
 		// The list is fetched before the status parameter is checked. A bad status still gets 400
 		// and the fetched array is thrown away.
 		JSONArray jsonArray = t.b(status, controllerId, localPeerId);
 		
 		JSONObject jsonResult = new JSONObject();
 		jsonResult.put("sessionId", jsonArray);
 		
 		// Status is compared case-sensitively, so "sending" is refused with -70A322 while
 		// "SENDING" is accepted.
 		if(!status.isEmpty()){
 			if(status.equals("INIT") || status.equals("SENDING") || status.equals("STOPPED") || status.equals("COMPLETED")){
 				statusCheck = true;
 			}
 		} else {
 			statusCheck = true;
 		}
 		
		if (statusCheck == false) {
			logger.error("Wrong Status Parameter.");			

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("result", "-70A322");

			setContentLengthIfClosed(req, res, jsonObject);
			return n.a(Response.Status.BAD_REQUEST, jsonObject,
					MediaType.APPLICATION_JSON).build();
		}
 		
 		// Response 404 Not Found
 		if(jsonArray.length() <= 0){
 			// An empty result is a 404 with -70A320. Here Content-Length is set whatever the
 			// Connection header says.
 			jsonResult.put("result", "-70A320");
 			
 			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			return n.a(Response.Status.NOT_FOUND, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 		
 		// Response 200 OK
 		setContentLengthIfClosed(req, res, jsonResult);
 		logger.info("/transfer/upload/sessions (end)");
		return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 	}

 	/**
	 * Method to get Upload Session List.<br>
	 */
 	@GET
 	@Path("/upload/sessions/all")
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response getUploadSessionsAll(@DefaultValue("") @QueryParam("controllerId") String controllerId,
 									  @DefaultValue("") @QueryParam("status") String status,
 									  @DefaultValue("ON") @QueryParam("relay") String relay,
 									  @Context HttpServletRequest req,
 									  @Context HttpServletResponse res){ 		
 		// Same filtering as getUploadSessions, but the result comes from t.c under the key
 		// "sessions", with the codes -70A332 for a bad status and -70A330 for an empty list.
 		logger.info("/transfer/upload/sessions/all (START)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		boolean statusCheck = false;
 		
 		JSONArray jsonArray = t.c(status, controllerId, localPeerId);
 		
 		JSONObject jsonResult = new JSONObject();
 		jsonResult.put("sessions", jsonArray);
 		
 		if(status.isEmpty() || status.equals("INIT") || status.equals("SENDING") || status.equals("STOPPED") || status.equals("COMPLETED")){
 			statusCheck = true;
 		}
 		
		if (statusCheck == false) {
			logger.error("Wrong Status Parameter.");
			jsonResult.put("result", "-70A332");

			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
		}
 		
 		// Response 404 Not Found
 		if(jsonArray.length() <= 0){
 			jsonResult.put("result", "-70A330");
 			
 			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			return n.a(Response.Status.NOT_FOUND, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 		
 		// Response 200 OK
 		setContentLengthIfClosed(req, res, jsonResult);
 		logger.info("/transfer/upload/sessions/all (END)");
		return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 	}
 	
 	/**
 	 * Cancels an upload. The receiving peer is told to cancel its save session, the local sender
 	 * and resumer threads are halted, and the session is cleared. A session that cannot be found
 	 * counts as already cancelled and gets an empty 200.
 	 */
 	@DELETE
 	@Path("/upload/sessions/{sessionId}")
	public Response cancelUploadSession(@PathParam("sessionId") String sessionId,
									   @DefaultValue("ON") @QueryParam("relay") String relay,
 									   @Context HttpServletRequest req,
 							           @Context HttpServletResponse res){
 		
 		logger.info("DELETE:/transfer/upload/sessions/" + sessionId + "(start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		// Delete session information
 		if(sessionId != null && !sessionId.trim().isEmpty()){
 			
			JSONObject jsonObject = t.a(sessionId, true, localPeerId);
 			if (jsonObject == null) {
 				logger.info("DELETE:/transfer/upload/sessions/" + sessionId + "(end)");
 				res.setContentLength(0);
 				return Response.ok().build();
 			}
 			
			// The target id comes from the stored session under the key "targetId". Without one
			// there is no peer to notify, and the reply is 400 with -60A343.
			String targetId = t.b(sessionId,"targetId", true, localPeerId);
			
 			if(targetId == null || targetId.isEmpty()){
 				logger.error("!!.......targetId does not exist");
 				JSONObject jsonResult = new JSONObject();
 				jsonResult.put("result", "-60A343");
 				
 				setContentLengthIfClosed(req, res, jsonResult);
 				return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
 			} else {
 				// Send cancel request to target
 				if(!relay.equalsIgnoreCase("OFF")){
					relay = "ON";
 				}
 				
				String relayPort = "";
				if (relay.equalsIgnoreCase("ON")) {
					relayPort = ":8080";
				}
				
 				// The URL points at the receiving peer's save-session path for the same session
 				// id.
 				String remoteUrl = pcloud.e.a.a.PeerHttpClient.url(targetId, localPeerId, relayPort,
                        "/api/pCloud/transfer/save/sessions/" + sessionId);
 				logger.info("URL : " + remoteUrl);
 				
 				// The remote cancel runs on its own daemon thread, so this reply does not wait for
 				// the peer or depend on whether the peer can be reached.
 				Thread cancelThread = new Thread(new CancelSaveSession(this, remoteUrl));
 				cancelThread.setName("CancelUpload");
 				cancelThread.setDaemon(true);
 				cancelThread.start();
 				
 				logger.error("Stop upload session !!!");
				
 				// Stop Transferring File using sessionId.
 				try{
								// Both registries are emptied for this id and each thread found is
								// halted. Exceptions are only logged, so t.d on the line after the
								// try still clears the session.
								pcloud.a.p.UploadSender thread = pcloud.a.p.TransferThreads.removeSender(sessionId);
 					
 					if(thread != null){
										thread.halt();
					}
					
									pcloud.a.p.ResumeSender threadResume = pcloud.a.p.TransferThreads.removeResumer(sessionId);
					
					if(threadResume != null){
										threadResume.halt();
 					}
 		
 				} catch(Exception e){
 					logger.error(e.getMessage(), e);
 				}

				// Remove Session
				t.d(sessionId, true, localPeerId);

				// The success reply has an empty body and Content-Length 0.
				res.setContentLength(0);
 				logger.info("DELETE:/transfer/upload/sessions/" + sessionId + "(end)");
 				return Response.ok().build();
 			}
 		} else {
 			logger.error("!!.......SessionID does not exist");
 			JSONObject jsonResult = new JSONObject();
 			jsonResult.put("result", "-60A343");
 			
 			setContentLengthIfClosed(req, res, jsonResult);
 			return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 	}
 	
 	@GET
 	@Path("/upload/sessions/{sessionId}")
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response getUploadSession(@PathParam("sessionId") String sessionId,
										     @DefaultValue("ON") @QueryParam("relay") String relay,
											 @Context HttpServletRequest req,
		                                     @Context HttpServletResponse res){
 		
 		// Returns the upload session object as stored. A missing session gives 404 with -70A340,
 		// and a blank id gives 400 with -60A344.
 		logger.debug("/transfer/upload/sessions/" + sessionId + "(start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			JSONObject jsonObject = t.a(sessionId, true,
					localPeerId);
 			if(jsonObject == null){
 				logger.error("FileTransferService.getUploadSessionFile JSONObject is null ");
 				 return errorResponse("-70A340", 404, req, res);
 			} else {
 				// The encoding is set to UTF-8 before the body is written, since display names may
 				// hold characters outside ASCII.
 				res.setCharacterEncoding("UTF-8");
 				setContentLengthIfClosed(req, res, jsonObject);
 				logger.debug("/transfer/upload/sessions/" + sessionId + "(end)");
 				return Response.ok(jsonObject, MediaType.APPLICATION_JSON).build();
 			}
 		}else{
 			logger.error("FileTransferService.getUploadSessionFile sessionId is null or empty");
			return errorResponse("-60A344", 400, req, res);
 		}
 	}
 	
 	// Resume Method Request
 	@POST
 	@Path("/upload/sessions/{sessionId}")
 	@Consumes(MediaType.APPLICATION_JSON)
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response resumeUploadFile(@PathParam("sessionId") String sessionId,
 								     @QueryParam("sourceId") String sourceId,
 								     @DefaultValue("ON") @QueryParam("relay") String relay,
 								     @DefaultValue("INVISIBLE") @QueryParam("deviceProgress") String deviceProgress,
 								     @DefaultValue("4000") @QueryParam ("maxLimitCount") int maxLimitCount,
 								     String bodyString,
 								     @Context HttpServletRequest req,
 									 @Context HttpServletResponse res){
 		
 		// Resumes a stopped upload on the source device. It forwards to the source when needed,
 		// clears the session's stop state, then starts a ResumeSender when TransferThreads has
 		// resume information for the session, or otherwise a fresh UploadSender over the stored
 		// file list. Like upload, it blocks until the sender reports released.
 		logger.info("POST:/transfer/upload/sessions/" + sessionId + "(start)");
 		
		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		// isPersonal feature check
 		boolean isPersonal = false;
 		
 		// An empty body skips this step. When the body is present, a JSON parse error is not
 		// caught in this method.
 		if(!bodyString.isEmpty()){
 			JSONObject jsonObject = new JSONObject(bodyString);
 			
 			if(jsonObject.has("isPersonal")){
 				isPersonal = jsonObject.getBoolean("isPersonal");
 			}
 		}
 		
 		String checkResult = "OK";
 		
 		// A missing sourceId gives -60A340 and an empty one gives -60A341, both with 400.
 		if(sourceId == null){
 			checkResult = "-60A340";
 		} else {
 			if(sourceId.isEmpty()) {
 				checkResult = "-60A341";
 			}
 		}
 		
 		if (checkResult != "OK") {
 			return errorResponse(checkResult, 400, req, res);
 		}
 		
 		if(sessionId != null && !sessionId.trim().isEmpty() ){
 			
 			if(sourceId != null && !sourceId.trim().isEmpty() ){
 				String currentPeerId = pcloud.a.c.a_2.d();
 				
 				// Unlike upload, an empty current peer id is refused here too, with -60A34A.
 				if(currentPeerId == null || currentPeerId.isEmpty() == true){
 					logger.error("CurrentPeerID does not exist");
 					return errorResponse("-60A34A", 400, req, res);
		} else {
					// Here any relay value other than exactly "ON", including null, becomes "OFF".
					if (relay == null || relay.equals("ON") == false) {
 						relay = "OFF";
 					}
 						
					// Hands the whole resume to the source device when that is another peer,
					// passing relay, deviceProgress and maxLimitCount along.
					if (currentPeerId.equals(sourceId) == false) {
						return pcloud.a.p.TransferThreads.forwardResume(sessionId, sourceId, relay, req, res, deviceProgress, maxLimitCount);
 					}
					
					// Resuming Process Start
 					// Request ResumeFile or Transfer with File List
 					
 					String cName = "controller";
 					// These placeholder names and deleteAfterUpload "NO" are kept only when the
 					// stored session lacks displayName or deleteAfterUpload.
 					String sName = "source";
 					String tName = "target";
 					String stopReason = null;
 					String status = null;
 					String deleteAfterUpload = "NO";
 					String currentTab = null;
 					String targetId = null;
 					JSONObject jsonResumeInfo = null;
 					
 					// Source file list of the session
 					ArrayList<String> sourceFiles = new ArrayList<String>();
 					
 					try{						
						// A missing session answers 404 with -60A344.
						JSONObject jsonObject = t.a(sessionId, true, localPeerId);
 						
 						if(jsonObject == null){
 							logger.error("Sender session is null. " + sessionId);
 							return errorResponse("-60A344", 404, req, res);
 						} else {
 							status = jsonObject.getString("status");
 							// Only a STOPPED session can be resumed. Any other status gives 404
 							// with -60A34C.
 							if(status.equals("STOPPED") == false){
 								logger.error("Inavlid session status: " + status);
					    		return errorResponse("-60A34C", 404, req, res);
 							} else {
  							    // Check Stop Reason.
 								stopReason = jsonObject.getString("stopReason");
 								// A session stopped by CANCEL is not resumed. It is cleared
 								// through t.d and t.e, and the reply is an empty 200.
 								if(stopReason.equals("CANCEL")){
 									logger.info("resumeUploadFile End for cancel sessionID" + sessionId);
									t.d(sessionId, true, localPeerId);
									t.e(sessionId, true, localPeerId);
 	                         		res.setContentLength(0);
 									return Response.ok().build();
 								}
 								
 								// Update session
 								logger.info("Update session:Stopped-->Sending");
 	                    	    // The status and stop fields are changed on the returned object
 	                    	    // and then t.a is called with the session id. They are set before
 	                    	    // the sender starts, so a status read during the resume no longer
 	                    	    // shows STOPPED.
 	                    	    jsonObject.put("status", "SENDING");
 	                    	    jsonObject.put("stopReason", "NULL");
 	                    	    jsonObject.put("stopReasonCode", "NULL");
								t.a(sessionId, localPeerId);
 	  
 	                    		targetId = jsonObject.getString("targetId");
 	                    		
 	                    		// displayName is read by position: index 0 holds controllerName, 1
 	                    		// holds sourceName and 2 holds targetName. An array shorter than
 	                    		// three throws and is answered as -60A320.
 	                    		if(jsonObject.has("displayName")){
 	                    			JSONArray arr = jsonObject.getJSONArray("displayName");
 	          						cName = arr.getJSONObject(0).getString("controllerName");
 	          						sName = arr.getJSONObject(1).getString("sourceName");
 	          						tName = arr.getJSONObject(2).getString("targetName");
 	                    		}
 	                    		
 	                    		if(jsonObject.has("deleteAfterUpload")){
 	                    			deleteAfterUpload = jsonObject.getString("deleteAfterUpload");
 	                    		}
 	                    		
 	                    		currentTab = jsonObject.getString("currentTab");
 							}
 						}
 						
						// The file list comes from t.c. A null result is raised as JSONException
						// so that it is answered the same way as malformed session data.
						jsonObject = t.c(sessionId, true, localPeerId);
 						
 						if(jsonObject == null){
 							throw new JSONException("resumeUploadFile - can't find a session for the " + sessionId);
 						}
 						
  						// Transferring FileList.
 						JSONArray files = jsonObject.getJSONArray("files");
  						for(int i = 0 ; i < files.length(); i++){
  							sourceFiles.add(files.getString(i));
  						}
  						
						// A non-null result chooses the ResumeSender path below. Null restarts the
						// transfer with the whole stored file list.
						jsonResumeInfo = pcloud.a.p.TransferThreads.targetSession(sessionId, "ON", localPeerId);
 							
 					} catch(JSONException e){
 						logger.error(e.getMessage(), e);
 						return errorResponse("-60A320", 404, req, res);
 					} catch(Exception e){
 						logger.error(e.getMessage(), e);
 						return errorResponse("-60A320", 400, req, res);
 					}
 					
 					try{
 						pcloud.a.p.UploadSender sender;
 						// Each thread is registered under the session id before start(), as in
 						// upload.
 						if (jsonResumeInfo != null) {
 							// Resume Request
 							pcloud.a.p.ResumeSender th = new pcloud.a.p.ResumeSender(sessionId, relay,
 									targetId, deleteAfterUpload, jsonResumeInfo, deviceProgress, maxLimitCount, localPeerId);
										pcloud.a.p.TransferThreads.addResumer(sessionId, th);
 							th.setName("FileTransferResumeThread");
 							th.setLock(this);
 							th.setDaemon(true);
 							th.start();
 							// ResumeSender can be assigned to an UploadSender variable, so the
 							// single wait loop below serves both kinds of thread.
 							sender = th;
 						} else {
 							// Transfer Request
							pcloud.a.p.UploadSender thread = new pcloud.a.p.UploadSender(targetId, sourceFiles, sessionId,
 									currentTab, deleteAfterUpload, cName, sName, tName, relay, deviceProgress, maxLimitCount, localPeerId, isPersonal);
										pcloud.a.p.TransferThreads.addSender(sessionId, thread);
 							thread.setName("FileTransferThread");
 							thread.setLock(this);
 							thread.setDaemon(true);
 							thread.start();
 							sender = thread;
 						}
 						
 						// Same released() handshake as upload: the request stays blocked until the
 						// chosen thread reports released.
 						synchronized(this){
 							while (!sender.released()) {
 								this.wait();
 							}
 						}
 						
						// A STOPPED session after release is removed from both registries. -910513
						// also runs t.d, and the stop code goes back with 404.
						JSONObject jsonObject = t.a(sessionId, true, localPeerId);
 						status = jsonObject.getString("status");
 						
 						if(status.equalsIgnoreCase("STOPPED")){
							pcloud.a.p.TransferThreads.removeResumer(sessionId);
							pcloud.a.p.TransferThreads.removeSender(sessionId);
 							String stopReasonCode = jsonObject.getString("stopReasonCode");
 							
 							if(stopReasonCode.equals("-910513")){
 								t.d(sessionId, true, localPeerId);
 							}
 	
 							return errorResponse(stopReasonCode, 404, req, res);
 						}
 						
 					} catch (Exception e) {
 						logger.error(e.getLocalizedMessage(), e);						
						pcloud.a.p.TransferThreads.removeResumer(sessionId);
						pcloud.a.p.TransferThreads.removeSender(sessionId);

 						String errorCode = a.h.a_2.a("-70A31B", e.getMessage(), e.getCause());
 						
 						return errorResponse(errorCode, 404, req, res);
 					}
 					
 					// A resume that succeeds replies with an empty 200, without the sessionId or
 					// file count that upload returns.
 					res.setContentLength(0);
 					logger.info("POST:/transfer/upload/sessions/" + sessionId + "(end)");
 					return Response.ok().build();
 				}
 			} else {
 				// Reached only by a sourceId made of blanks, since null and empty were refused
 				// above.
 				logger.error("SessionID is null");
 				return errorResponse("-60A349", 400, req, res);
 			}
 		}else{
 			logger.error("SessionID is null");
 			return errorResponse("-60A349", 400, req, res);
 		}
 	}
 	
 	// Pause Method Request
 	@PUT
 	@Path("/upload/sessions/{sessionId}")
 	@Consumes(MediaType.APPLICATION_JSON)
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response pauseUploadFile(@PathParam("sessionId") String sessionId,
										   @DefaultValue("ON") @QueryParam("relay") String relay,
										   @Context HttpServletRequest req,
										   @Context HttpServletResponse res){
 		
 		// Pauses an upload. A synchronous HTTP PUT asks the receiving peer to pause its save
 		// session first, and only a 200 from the peer lets the local pause through
 		// TransferThreads.pause go ahead.
 		logger.info("PUT:/transfer/upload/sessions/" + sessionId + "(start)");
 		
		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		JSONObject jsonObject;
 		
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			String targetId = t.b(sessionId, "targetId", true, localPeerId);
 			
 			// Same normalization as cancel: only a relay of "off" in some case keeps the URL free
 			// of ":8080".
 			if(!relay.equalsIgnoreCase("OFF")){
 				relay = "ON";
 			}
 			String port = "";
			if (relay.equalsIgnoreCase("ON")) {
 				port = ":8080";
 			}

			String remoteUrl = pcloud.e.a.a.PeerHttpClient.url(targetId, localPeerId, port,
                    "/api/pCloud/transfer/save/sessions/" + sessionId);
 			logger.info("URL : " + remoteUrl);				
 			
		HttpClient httpclient = null;
 			
 			try{
				// The request is sent on this thread, so the reply waits for the peer's answer.
				httpclient = new pcloud.e.a.a.PeerHttpClient();
 				HttpPut httpput = new HttpPut(remoteUrl);
 				httpput.setHeader("Connection", "keep-alive");
 	
 				HttpResponse response = httpclient.execute(httpput);
 	
 				int responseCode = response.getStatusLine().getStatusCode();
 				if(responseCode == HttpServletResponse.SC_OK){
 						
								new pcloud.a.p.TransferThreads();
								// A false result from pause gives 400 with -70A34C even though the
								// peer has already paused.
								if (pcloud.a.p.TransferThreads.pause(
										sessionId, true, localPeerId) == false) {
 						logger.error("!!Fail to pause.");
									return errorResponse("-70A34C", 400, req, res);
 					}
 				} else {
 					// Any peer status other than 200 gives 400 with -70A34B, and nothing is paused
 					// locally.
 					logger.error("!!Fail to connection for pause.");
 	                return errorResponse("-70A34B", 400, req, res);
 				}
 	
 			} catch(PeerUnreachableException e){
 				logger.error("!!Fail to openconnection for pause.");
 				res.setContentLength(0);
 				res.setHeader("Access-Control-Allow-Origin", "*");
 		        res.setHeader("Access-Control-Allow-Headers", "X-Requested-With");
 				
 				jsonObject = new JSONObject();
 				jsonObject.put("result", a.h.a_2.a("-70A34A", e.getMessage(), e.getCause()));
 				
 				res.setContentLength(jsonObject.toString(2).getBytes(StandardCharsets.UTF_8).length);
 				return n.a(Response.Status.NOT_FOUND, jsonObject,
 						MediaType.APPLICATION_JSON).build();
 			} catch(Exception e){
 				logger.error(e.getMessage(), e);
 				jsonObject = new JSONObject();
 				jsonObject.put("result", a.h.a_2.a("-70A34A", e.getMessage(), e.getCause()));
 	
 				res.setContentLength(jsonObject.toString(2).getBytes(StandardCharsets.UTF_8).length);
 				return n.a(Response.Status.NOT_FOUND, jsonObject, MediaType.APPLICATION_JSON).build();
 			} finally{
 				try{
 					if(httpclient != null){
 						httpclient.getConnectionManager().shutdown(); 
 					}
 				}catch (Exception e){}	
 			}
 			
 			res.setContentLength(0);
 			logger.info("PUT:/transfer/upload/sessions/" + sessionId + "(end)");
 			return Response.ok().build();
 		}else{
 			logger.error("!!.......SessionID does not exist");
 			return errorResponse("-60A34B", 400, req, res);
 		}
 	}
 	
 	@GET
 	@Path("/upload/sessions/{sessionId}/files")
 	@Produces(MediaType.APPLICATION_JSON)
 	public Response getUploadSessionFilesInfo(@PathParam("sessionId") String sessionId,
										   @DefaultValue("ON") @QueryParam("relay") String relay,
 										   @Context HttpServletRequest req,
 							               @Context HttpServletResponse res){
 		
		// Returns the stored file list of an upload session. A null result gives 400 with -60A352,
		// and a blank id gives 400 with -60A351.
		logger.info("/transfer/upload/sessions/" + sessionId + "/files (start)");

 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			JSONObject jsonObject = t.c(sessionId, true,
					localPeerId);
 			if(jsonObject == null){
 				logger.error("!!Fail to getUpload FileList.");
 				 return errorResponse("-60A352", 400, req, res);
 			} else {
 				setContentLengthIfClosed(req, res, jsonObject);
 			}
 			
 			logger.info("/transfer/upload/sessions/" + sessionId + "/files (end)");
 			return Response.ok(jsonObject, MediaType.APPLICATION_JSON).build();
 		}else{
 			logger.error("SessionID does not exist");
			return errorResponse("-60A351", 400, req, res);
 		}
 	}
 	
 	@DELETE
 	@Path("/upload/sessions/{sessionId}/sessionInfo")
	public Response deleteUploadSessionFile(@PathParam("sessionId") String sessionId,
										    @DefaultValue("ON") @QueryParam("relay") String relay,
 										    @Context HttpServletRequest req,
 							                @Context HttpServletResponse res){
 		
 		// Clears the session on the upload side, then clears the matching save-side session if one
 		// with fields exists. It replies 200 whether or not anything was found.
 		logger.info("DELETE:/transfer/upload/sessions/" + sessionId + "/sessionInfo (start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			// Delete upload session information using sessionId.
			t.d(sessionId, true, localPeerId);
 			
			// A save-side session is only cleared when the object is not null and holds at least
			// one key.
			JSONObject jsonObject = t.a(sessionId, false,
					localPeerId);
			if (jsonObject != null && jsonObject.length() > 0) {
				t.d(sessionId, false, localPeerId);
 			}

			res.setContentLength(0);
 			logger.info("DELETE:/transfer/upload/sessions/" + sessionId + "/sessionInfo (end)");
 			return Response.ok().build();
 		}else{
 			logger.error("SessionId is null");
			return errorResponse("-60A361", 400, req, res);
 		}
 	}
 	
 	/**
 	 * Receives a transfer on the target device. A positive files count opens a new save session,
 	 * and a count of 0 resumes the existing one. The request body itself is read by saveFile.
 	 */
 	@POST
 	@Path("/save")
 	public Response save(@QueryParam("files") int noOfTotalFiles,
			 			 @QueryParam("sessionId") String sessionId,
			 			 @QueryParam("currentTab") String currentTab,
				         @DefaultValue("") @QueryParam("cName") String cName,
				         @DefaultValue("") @QueryParam("sName") String sName,
				         @DefaultValue("") @QueryParam("tName") String tName,
				         @DefaultValue("ON") @QueryParam("relay") String relay,
		                 @Context HttpServletRequest req,
		                 @Context HttpServletResponse res){
		logger.info("/transfer/save (start)");
		String localPeerId = pcloud.a.c.a_2.a(req);
		// A blank sessionId or currentTab is refused with -60A391 before any setup.
		if (sessionId == null || sessionId.trim().isEmpty() || currentTab == null
				|| currentTab.trim().isEmpty()) {
			logger.error("Mandatory parameters missing");
			return errorResponse("-60A391", 400, req, res);
		}
		
		try {
			// Unlike upload, names here are not passed through unescapeEntities. Only blank values
			// are replaced with "PC".
			if (cName == null || cName.trim().isEmpty()) {
				cName = "PC";
			}
			if (sName == null || sName.trim().isEmpty()) {
				sName = "PC";
			}
			if (tName == null || tName.trim().isEmpty()) {
				tName = "PC";
			}
			
			// Paired with pcloud.a.c.a_2.u() in finally, which runs on every way out, including
			// returns from saveFile and from the resume branch.
			pcloud.a.c.a_2.t();
			
			boolean resume = false;

			// files is an int query parameter. When it is absent the value is 0, which selects the
			// resume branch.
			if (noOfTotalFiles > 0) {
				JSONObject jsonObject = t.a(sessionId, false,
						localPeerId);
				if (jsonObject == null) {
					// An unknown session is registered with TMP_ placeholder ids and the value 2
					// where upload passes 1. An existing one is reused as it is.
					t.a(sessionId, "TMP_CONTROLLER_ID",
							"TMP_SOURCE_ID", "TMP_TARGET_ID", cName, sName, tName, 2,
							currentTab, "", localPeerId);
				} else {
					logger.info("ABA: session is already exists.");
				}
				
				// totalBytes is the request's Content-length header. A missing or non-numeric
				// header throws NumberFormatException, which the outer catch answers with 400 and
				// -70A390.
				jsonObject = t.a(sessionId, false, localPeerId);
				if (jsonObject != null) {
					jsonObject.put("noOfTotalFiles", noOfTotalFiles);
					long totalBytes = Long
							.parseLong(req.getHeader("Content-length"));
					jsonObject.put("totalBytes", totalBytes);
					t.b(sessionId, localPeerId);
				}
			} else {
				// A resume needs the session to exist already. Without it the reply is 200 with
				// result -60A371, not an error status.
				resume = true;
				JSONObject jsonObject = t.a(sessionId, false,
						localPeerId);
				if (jsonObject == null) {
					logger.error("......There is no session in doResumeSaveFile.");
					JSONObject jsonResult = new JSONObject();
					jsonResult.put("result", "-60A371");
					return Response.ok(jsonResult, MediaType.APPLICATION_JSON)
							.build();
				} else {
								// Any receiver still registered for this id is removed before a
								// new one is registered in saveFile.
								pcloud.a.p.TransferThreads.removeReceiver(sessionId);
					logger.info("Session:" + jsonObject.toString());

					// The resume buffer's name is built from the session id. cancelSaveSession
					// builds the same name to delete the buffer.
					String interTempFileName = a.h.a_2.n("resume_"
							+ sessionId + ".res");

					File savedfile = new File(
							pcloud.g.Settings.tempFolder, interTempFileName);
					
					// When there is no resume buffer yet, the session's interTempFile is moved
					// into its place. If the move fails, the source file is deleted. If the key is
					// missing, the lookup throws before tempSaveFile is set, so nothing is
					// deleted.
					if (!savedfile.exists()) {
						logger.info("Change move tempfile");
						File tempSaveFile = null;
						try {
							tempSaveFile = new File(
									pcloud.g.Settings.tempFolder, jsonObject
											.getString("interTempFile"));
							
							FileUtils.moveFile(tempSaveFile, savedfile);

						} catch (Exception e) {
							logger.error("no key for interTempFile.");
							if (tempSaveFile != null) {
								tempSaveFile.delete();
							}
						}
					}
					
					// On resume the stored tab replaces the query value, so the receiver writes
					// into the same place as the first attempt.
					currentTab = jsonObject.getString("currentTab");
				}
			}
			logger.info("resume:" + resume);

			return saveFile(resume, sessionId, currentTab, req, res);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			return errorResponse("-70A390", 400, req, res);
		} finally {
			logger.info("/transfer/save (end)");			
			pcloud.a.c.a_2.u();
		}
 	}
 	
    /**
     * Drives one receive. It sets up a receiver over the temp folder, registers it so the cancel
     * and force-stop routes can reach it, streams the request into the tab's save folder, then
     * records the outcome on the session object. The registration is removed in finally.
     */
    private Response saveFile(boolean bIsResume, String sessionId,
            String currentTab, HttpServletRequest req, HttpServletResponse res) {
        String localPeerId = pcloud.a.c.a_2.a(req);
        TempFileItemFactory fileItemFactory = new TempFileItemFactory();
        File tempDir = new File(pcloud.g.Settings.tempFolder);
        // mkdir creates only the last folder. A missing parent leaves the folder absent, and
        // setRepository is still given that path.
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        fileItemFactory.setRepository(tempDir);
        // Create a new file upload handler
        pcloud.a.i.a.UploadReceiver upload = new pcloud.a.i.a.UploadReceiver(fileItemFactory,
                sessionId, bIsResume);

        // Must come before receive so the receiver knows the drive chosen for the tab, when one
        // matches.
        setRepositoryRoot(upload, currentTab, localPeerId);
        upload.setListener(new SaveProgressListener(sessionId, localPeerId));
            pcloud.a.p.TransferThreads.addReceiver(sessionId, upload);
        try {
            // Upload the file
            upload.receive(req, pcloud.a.c.a_2.saveFolder(currentTab, localPeerId), 
                    localPeerId);
            // The status is read again after receive returns. A cancel or pause that arrived
            // during the receive may already have set it to STOPPED.
            JSONObject jsonObject = t.a(sessionId, false, localPeerId);
            if (jsonObject == null) {
                logger.error("Fail to update SaveSession status in doSaveFile.");
            } else {
                String status = jsonObject.getString("status");
                // A stopped session replies 400 with its own stopReasonCode instead of being
                // marked completed.
                if (status.equalsIgnoreCase("STOPPED")) {
                    logger.info("Status is already stpped.");
                    return errorResponse(jsonObject.getString("stopReasonCode"), 400, req, res);
                } else {
                    // On completion totalBytesSent is set to totalBytes when that is non-zero, and
                    // remainingTime is set to 0. A missing totalBytes throws before status becomes
                    // COMPLETED, the exception is dropped, and the reply is still 200.
                    try {
                        long totalBytes = jsonObject.getLong("totalBytes");
                        if (totalBytes != 0) {
                            jsonObject.put("totalBytesSent", totalBytes);
                        }
                        jsonObject.put("remainingTime", 0);
                        jsonObject.put("status", "COMPLETED");
                        t.b(sessionId, localPeerId);
                    } catch (Exception e) {
                    }
                }
            }
            res.setContentLength(0);
            return Response.ok().build();
        } catch (FileUploadException e) {
            logger.error(e.getMessage(), e);
            try {
                JSONObject jsonObject = t.a(sessionId, false,
                        localPeerId);
                // "DiskFull" stores STORAGEFULL with -70A371 and replies 400 with -70A371.
                if (e.getMessage().equals("DiskFull")) {
                    if (jsonObject != null) {
                        jsonObject.put("status", "STOPPED");
                        jsonObject.put("stopReason", "STORAGEFULL");
                        jsonObject.put("stopReasonCode", "-70A371");
                        t.b(
                                sessionId, localPeerId);
                    }
                    return errorResponse("-70A371", 400, req, res);
                } else if (e.getMessage().equals("NTCLIoException")) {
                    if (jsonObject != null) {
                        jsonObject.put("status", "STOPPED");
                        jsonObject.put("stopReasonCode", 
                                a.h.a_2.a("-910512",
                                        e.getMessage(), e.getCause()));
                        jsonObject.put("stopReason", "NETWORK");
                        t.b(
                                sessionId, localPeerId);
                    }
                    return errorResponse("-70A371", 400, req, res);
                } else if (e.getMessage().equals("FilePath Length is Too Long")) {
                    if (jsonObject != null) {
                        jsonObject.put("status", "STOPPED");
                        jsonObject.put("stopReasonCode", "NULL");
                        jsonObject.put("stopReason", "NULL");
                        t.b(
                                sessionId, localPeerId);
                    }
                    return errorResponse("-60A3B4", 500, req, res);
                }
                // Any other upload failure only marks the session STOPPED, and the reply is 503
                // with -60A370.
                if (jsonObject != null) {
                    jsonObject.put("status", "STOPPED");
                    t.b(
                            sessionId, localPeerId);
                }
            } catch (Exception e2) {
            }
            return errorResponse("-60A370", 503, req, res);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                JSONObject jsonObject = t.a(sessionId, false,
                        localPeerId);
                if (jsonObject != null) {
                    String status = jsonObject.getString("status");
                    if (!status.equals("STOPPED")) {
                        jsonObject.put("status", "STOPPED");
                        t.b(
                                sessionId, localPeerId);
                    }
                }
            } catch (Exception e1) {

            }
            return errorResponse("-70A370", 
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), req, res);
        } finally {
                // Runs on every way out, so a finished or failed receiver is not left registered
                // for later cancel or force-stop calls.
                pcloud.a.p.TransferThreads.removeReceiver(sessionId);
        }
    }
 	
 	@DELETE
 	@Path("/save/sessions/{sessionId}")
	public Response cancelSaveSession(@PathParam("sessionId") String sessionId,
						  			   @DefaultValue("ON") @QueryParam("relay") String relay,
									   @Context HttpServletRequest req,
								       @Context HttpServletResponse res){
 		
 		// Cancels a receive. Any registered receiver is removed and cancelled, and the resume
 		// buffer is deleted, so a later resume has nothing to continue from. The reply is 200 even
 		// when neither existed.
 		logger.info("DELETE /transfer/save/sessions/" + sessionId + " (start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		if(sessionId != null && !sessionId.trim().isEmpty()){
 			// Stop Save Session
			pcloud.a.i.a.UploadReceiver saveSession = pcloud.a.p.TransferThreads.removeReceiver(sessionId);
 			if(saveSession != null){
 				logger.info("Stop save session");
				saveSession.cancel(localPeerId);
 			}
 			
             String interTempFileName = a.h.a_2.n("resume_" + sessionId + ".res"); 
             File saveBuffer = new File(pcloud.g.Settings.tempFolder, interTempFileName);
             // File.delete reports a missing file by returning false, which is ignored here.
             saveBuffer.delete();
			
 			logger.info("DELETE /transfer/save/sessions/" + sessionId + " (end)");
 			res.setContentLength(0);
 			return Response.ok().build();
 		}else{
 			logger.error("SessionID does not exist");
			
			JSONObject jsonResult = new JSONObject();
 			jsonResult.put("result", "-60A392");
 			
 			setContentLengthIfClosed(req, res, jsonResult); 			
 			return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 	}
 	
 	@PUT
 	@Path("/save/sessions/{sessionId}")
	public Response pauseSaveFile(@PathParam("sessionId") String sessionId,
										   @DefaultValue("ON") @QueryParam("relay") String relay,
										   @Context HttpServletRequest req,
										   @Context HttpServletResponse res){
 		
 		// Marks the save-side session paused by storing STOPPED, PAUSE and -910511. It does not
 		// touch any running receiver, and a missing session is only logged before the 200 reply.
 		JSONObject jsonResult = new JSONObject();
 		if(sessionId != null && !sessionId.trim().isEmpty()){
 			logger.info("PUT:/transfer/save/sessions/" + sessionId + " (start)");
 			String localPeerId = pcloud.a.c.a_2.a(req);
 			JSONObject jo = t.a(sessionId, false, localPeerId);
 			if(jo != null){
 				jo.put("status", "STOPPED");
 				jo.put("stopReason","PAUSE");
 				jo.put("stopReasonCode", "-910511");
 				t.b(sessionId, localPeerId);
 			}else{	
 				logger.error("Session doesn't exist. sessionId : " + sessionId);
 			}
 			res.setContentLength(0);
 			logger.info("PUT:/transfer/save/sessions/" + sessionId + " (end)");
 			return Response.ok().build();
 		}else{
 			logger.error("sessionId is null");
 			jsonResult.put("result", "-60A392");
 			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 	}
	
	/**
	 * 리시버 강제 종료를 위한 이벤트를 주기 위한 feature
	 * @param sessionId String(PathParam)
	 * @param relay String(QueryParam)
	 * @param realSize String(QueryParam)
	 * @param forceStop String(QueryParam)
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 */
 	@GET
 	@Path("/save/sessions/{sessionId}")
 	@Produces(MediaType.APPLICATION_JSON)
	public Response getSaveSession(@PathParam("sessionId") String sessionId,
			@DefaultValue("ON") @QueryParam("relay") String relay,
			@DefaultValue("false") @QueryParam("realSize") String realSize,
			@DefaultValue("false") @QueryParam("forceStop") String forceStop,
 										   @Context HttpServletRequest req,
 							               @Context HttpServletResponse res){
 		
		logger.debug("/save/sessions/{sessionId} (start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			// This four-argument lookup receives realSize and forceStop as given. A null result
			// gives 404 with -60A393.
			JSONObject jsonObject = t
					.a(sessionId, realSize, forceStop, localPeerId);
 			if(jsonObject == null){
 				logger.error("!!..Fail to getSaveSessionFile. No File List.");
				return errorResponse("-60A393", 404, req, res);
 			} else {
				// The force stop runs only for a SENDING session with forceStop exactly "TRUE".
				// The default "false" and "true" in lower case both skip it. The reply is the
				// object read before the stop.
				String sessionStatus = jsonObject.getString("status");
				// Force stop feature
				if (sessionStatus.equals("SENDING") && forceStop != null
						&& forceStop.equals("TRUE")) {
					pcloud.a.i.a.UploadReceiver saveSession = pcloud.a.p.TransferThreads
							.removeReceiver(sessionId);
					if (saveSession != null) {
                        logger.info("Stop save session");
						saveSession.forceStop(localPeerId);
					}
				}
 				setContentLengthIfClosed(req, res, jsonObject);
 			}
 			
			logger.debug("/save/sessions/{sessionId} (end)");
 			return Response.ok(jsonObject, MediaType.APPLICATION_JSON).build();
 		}
 		else{
 			logger.error("SessionID does not exist");
 			return errorResponse("-60A392", 400, req, res);
 		}
 	}

 	/**
 	 * Get Save Session List.<br>
 	 */
 	@GET
 	@Path("/save/sessions/all")
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response getSaveSessionsAll(@DefaultValue("") @QueryParam("controllerId") String controllerId,
 									  @DefaultValue("") @QueryParam("status") String status,
 									  @DefaultValue("ON") @QueryParam("relay") String relay,
 									  @Context HttpServletRequest req,
 									  @Context HttpServletResponse res){ 		
 		// Lists every save session for the status and controllerId filters. Unlike the upload and
 		// download lists, status is not checked and an empty list still gets 200.
 		logger.debug("/transfer/save/sessions/all(start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		JSONArray jsonArray = t.d(status, controllerId, localPeerId);
 		
 		JSONObject jsonResult = new JSONObject();
 		jsonResult.put("sessions", jsonArray);
 		
		try {
			if ("close".equalsIgnoreCase(req.getHeader("Connection"))) {
 				res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
 		}
 		
		logger.debug("/transfer/save/sessions/all(end)");
 		return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 	}
 	
 	/**
 	 * Stores one photo or video sent as the raw request body. The Content-Type picks PHOTO or
 	 * VIDEO, the body is streamed to a temp file and checked against Content-Length, and the file
 	 * is then moved under the resolved save folder and handed to ReceivedFileIndexer on a
 	 * background thread.
 	 */
 	@PUT
 	@Path("/autoUpload")
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response autoUpload(@QueryParam("fileName") String fileName,
 							   @QueryParam("path") String path,
 							   @Context HttpServletRequest req,
 							   @Context HttpServletResponse res){
 		
		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		JSONObject jsonObject = new JSONObject();
 		boolean errorOccured = false;
 		
 		String type = req.getHeader("Content-Type");
 		String length = req.getHeader("Content-Length");
 		long contentLength = 0;
 		
 		// Request Check
 		try{
 			// The checks run in order: names present, headers present, names not empty, type
 			// starting with image or video, then a positive Content-Length. A non-numeric length
 			// throws from parseLong, and the catch below maps it to the same -60A3B6 as a length
 			// of zero.
 			if(fileName != null && path != null){
 				
 				// ContentType Check
 				if(type != null && length != null){
 					if(fileName.isEmpty()){
 						logger.error("Invalid fileName");
 						errorOccured  = true;
 						jsonObject.put("result", "-60A3B3");
 					} else if(path.isEmpty()){
 						logger.error("Invalid path");
 						errorOccured = true;
 						jsonObject.put("result", "-60A3B4");
 					} else if(!type.isEmpty() && (type.startsWith("image") || type.startsWith("video"))){
 						// Set Content Length
 						if(!length.isEmpty() && (contentLength = Long.parseLong(length)) > 0){
 							// valid request
 						} else {
 							logger.error("Inavlid Content-Length: " + length);
 							errorOccured = true;
 							jsonObject.put("result", "-60A3B6");
 						}
 					} else {
 						logger.error("Unsupported Content-Type in autoUpload: " + type);
 						errorOccured  = true;
 						jsonObject.put("result", "-60A3B5");
 					}
 				} else {
 					logger.error("Content-Type or Content-Length is null.");
 					errorOccured  = true;
 					jsonObject.put("result", "-60A3B2");
 				}
 			} else {
				logger.error("fileName or path is null.");
 				errorOccured = true;
 				jsonObject.put("result", "-60A3B1");
 			}
 		} catch(NumberFormatException e){
 			logger.error("Inavlid Content-Length: " + length);
 			errorOccured = true;
 			jsonObject.put("result", "-60A3B6");
 		}
 			
 		if(errorOccured == true){
 			setContentLengthIfClosed(req, res, jsonObject);				
 			return Response.status(Status.BAD_REQUEST).entity(jsonObject).type(MediaType.APPLICATION_JSON).build();
 		}
 		
 		// The earlier checks leave only image and video types here, so tab is never left empty.
 		String tab = "";
 		if(type.startsWith("image")){
 			tab = "PHOTO";
 		} else if(type.startsWith("video")){
 			tab = "VIDEO";
 		}
 		
 		// Check Save Folder
 		File savePath = pcloud.a.c.a_2.a(tab, path, localPeerId);
		// A null save folder for this tab and path is answered with 500 and -70A3B6.
		if (savePath == null) {
			errorOccured = true;
			logger.error("Invalid save folder: " + path);
 			jsonObject.put("result", "-70A3B6");
 		} else {
 			// File Name and Disk Full Check
 			try{
 				// The name must stay inside the save folder once canonicalized. "../x.jpg"
 				// resolves outside it and is refused with -60A3B3. Free space is then compared
 				// with the declared length, so 10 MB usable against a 12 MB body gives -70A3B1.
 				if(!isWithin(savePath, new File(savePath, fileName))){
 					errorOccured = true;
 					logger.error("Invalid fileName: " + fileName);
 					jsonObject.put("result", "-60A3B3");
 				} else if(savePath.getUsableSpace() < contentLength){
 					errorOccured = true;
 					logger.error("Disk Size Full");
 					jsonObject.put("result", "-70A3B1");
 				}
 			}catch(Exception e){
 				errorOccured = true;
 				logger.error("Invalid path " + path);
 				logger.error(e.getMessage(), e);
 				jsonObject.put("result", "-60A3B4");
 			}
 		}
 		
 		if(errorOccured == true){
 			setContentLengthIfClosed(req, res, jsonObject);				
 			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonObject).type(MediaType.APPLICATION_JSON).build();
 		}
 		
 		File tmpFile = null;
 		OutputStream out = null;
 		InputStream in = null;
 		// failed names the stream in use when an exception happens, and the catch turns it into a
 		// code: InputStream gives -70A3B2 and OutputStream gives -70A3B3. It is null only after
 		// the loop ends, so a later failure gives -70A3B4.
 		Class<?> failed = null; // the stream whose call is under way, for the error code
 		
 		try{
 			File tmpFolder = new File(pcloud.g.Settings.tempFolder);
 			if(!tmpFolder.exists()){
 				tmpFolder.mkdirs();
 			}
 			// The current time in the temp name keeps two uploads of the same file name from
 			// sharing a temp file.
 			String tmpName = String.format("%s%s%s", "PhotoAutoUpload", fileName, System.currentTimeMillis());
 			tmpFile = new File(pcloud.g.Settings.tempFolder, a.h.a_2.n(tmpName));
 			// The temp file must resolve inside the temp folder, since fileName comes from the
 			// request.
 			if(!isWithin(tmpFolder, tmpFile)){
 				throw new IOException("Invalid temporary file: " + tmpFile.getPath());
 			}
 				
 			failed = OutputStream.class;
 			out = new FileOutputStream(tmpFile);
 			failed = InputStream.class;
 			in = req.getInputStream();
 			
 			byte[] fileBuf = new byte[32 * 1024];
 			int bytesRead = 0;
 			long recvCount = 0;
 			
 			// Data is copied in 32 KB chunks. failed is switched around each write so that a read
 			// error and a write error get different codes.
 			while((bytesRead = in.read(fileBuf)) != -1) {
 				recvCount += bytesRead;
 				failed = OutputStream.class;
 				out.write(fileBuf, 0, bytesRead);
 				failed = InputStream.class;
 			}
 			failed = null;
 			
 			// The byte count must match the declared length exactly. For example, a Content-Length
 			// of 1000 with 900 bytes received throws with failed already null, which gives
 			// -70A3B4.
 			if(recvCount != contentLength) {
 				throw new Exception(String.format("[autoUpload] Received Data Length(%s) is not equal to Content-Length(%s).", Long.toString(recvCount), Long.toString(contentLength)));
 			}
 		} catch(Exception e){
 			
 			logger.error(e.getMessage(), e);
 			
 			// The partial temp file is deleted on every failure, and any error while deleting it
 			// is ignored.
 			try {
				if (tmpFile != null) {
 					tmpFile.delete();
 				}
 			}catch (Exception ex){}
 			
 			if( failed == InputStream.class ){
 				jsonObject.put("result", "-70A3B2");
 			} else if( failed == OutputStream.class ){
 				jsonObject.put("result", "-70A3B3");
 			} else {
				jsonObject.put("result", "-70A3B4");
 			}
 			
 			setContentLengthIfClosed(req, res, jsonObject);
 			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonObject).type(MediaType.APPLICATION_JSON).build();
 		} finally {
 			// Both streams are closed on every way out of the try. Errors on close are ignored.
 			if(in != null){
 				try{ in.close(); } catch (IOException e) {}
 			}
 			if(out != null){
 				try{ out.close(); } catch (IOException e) {}
 			}
 		}
 		
 		// Move the received file and add it to the library
 		try {
			File savedFile = a.h.a_2.l(savePath.getCanonicalPath() + File.separator + fileName);
			// The final path is checked again after the name passes through a.h.a_2.l, and the
			// temp file is deleted if the path falls outside savePath.
			if (!isWithin(savePath, savedFile)) {
				tmpFile.delete();
				throw new IOException("Invalid save file: " + savedFile.getPath());
			}
 			
			// The canonical path goes to ignore before the move and to unignore after it, on the
			// failing path as well, so the two calls stay paired.
			pcloud.c.b_2.ignore(savedFile.getCanonicalPath());
 			
 			try {
 				FileUtils.moveFile(tmpFile, savedFile);
 			} catch (IOException e) {
 				logger.error(e.getMessage(), e);			
 				tmpFile.delete();			
 				pcloud.c.b_2.unignore(savedFile.getCanonicalPath());
 				throw e;
 			}
 			
			pcloud.c.b_2.unignore(savedFile.getCanonicalPath());
 			// Indexing runs on a daemon thread, so the reply does not wait for it.
 			pcloud.c.ReceivedFileIndexer addThread = new pcloud.c.ReceivedFileIndexer(savedFile.getCanonicalPath());
 			
 			Thread thImportStartThread = new Thread(addThread);
 			thImportStartThread.setName("ManuallyAddLibrarThread");
 			thImportStartThread.setDaemon(true);
 			thImportStartThread.start();
 			
 			jsonObject.put("result", "OK");
 							
 		} catch (IOException e) {
 			logger.error(e.getMessage(), e);
 			jsonObject.put("result", "-70A3B5");
 			
 			setContentLengthIfClosed(req, res, jsonObject);				
 			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonObject).type(MediaType.APPLICATION_JSON).build();
 		} catch (Exception e) {
 			logger.error(e.getMessage(), e);
 			jsonObject.put("result", "-60A3B4");
 			
 			setContentLengthIfClosed(req, res, jsonObject);				
 			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jsonObject).type(MediaType.APPLICATION_JSON).build();
 		}
 		
 		return Response.status(Status.OK).entity(jsonObject).type(MediaType.APPLICATION_JSON).build();		
 	}
 	
 	/**
 	 * Starts a download that a source peer will serve. The checks mirror upload with -70A3 codes,
 	 * then a download session is created, and StartDownload runs on a daemon thread while the
 	 * reply returns at once with the sessionId.
 	 */
 	@POST
 	@Path("/download")
 	@Produces(MediaType.APPLICATION_JSON)
 	public Response download(@QueryParam("currentTab") String currentTab,
 						   @QueryParam("controllerId") String controllerId,
 						   @QueryParam("sourceId") String sourceId,
 						   @QueryParam("targetId") String targetId,
 						   @QueryParam("deleteAfterUpload") String deleteAfterUpload,
 						   @DefaultValue("") @QueryParam("cName") String cName,
 						   @DefaultValue("") @QueryParam("sName") String sName,
 						   @DefaultValue("") @QueryParam("tName") String tName,
 						   @DefaultValue("ON") @QueryParam("relay") String relay,
 						   @DefaultValue("INVISIBLE") @QueryParam("deviceProgress") String deviceProgress,
 						   @DefaultValue("4000") @QueryParam ("maxLimitCount") int maxLimitCount,
 						   String bodyString,
 						   @Context HttpServletRequest req,
 						   @Context HttpServletResponse res){
 		
 		logger.info("/transfer/download (start)");
 		logger.info("body string : " + bodyString);
 		
		String localPeerId = pcloud.a.c.a_2.a(req);
		
		
		// 파라미터 체크
 		String checkResult = "OK";
 		
 		// Same order as upload's checks: the first failing parameter sets the code. A null
 		// parameter gives -70A3C9.
 		if (currentTab == null || controllerId == null
 			|| sourceId == null || targetId == null || deleteAfterUpload == null) {
 			checkResult = "-70A3C9";
 		} else {
 			if (!currentTab.equalsIgnoreCase("PHOTO") && !currentTab.equalsIgnoreCase("MUSIC")
 					&& !currentTab.equalsIgnoreCase("VIDEO") && !currentTab.equalsIgnoreCase("FILE")) {
 				checkResult = "-70A3D1";
 			} else if (controllerId.isEmpty()) {
 				checkResult = "-70A3D2";
 			} else if (sourceId.isEmpty()) {
 				checkResult = "-70A3D3";
 			} else if (targetId.isEmpty()) {
 				checkResult = "-70A3D4";
 			} else if (!deleteAfterUpload.equalsIgnoreCase("YES")
 					&& !deleteAfterUpload.equalsIgnoreCase("NO")) {
 				checkResult = "-70A3D5";
 			}
 		}

 		if (checkResult != "OK") {
 			return errorResponse(checkResult, 400, req, res);
 		}
 		
 		// Request Body Parsing
 		try {
 			// A malformed body gives -70A3C7. The body rules are those of upload, with the codes
 			// -70A3D6 to -70A3E1.
 			JSONObject bodyObject = new JSONObject(bodyString);
 			
 			checkResult = "OK";
 			
 			if(currentTab.equalsIgnoreCase("FILE") && bodyObject.isNull("view")) {
 				if (bodyObject.isNull("status") || bodyObject.isNull("items") || bodyObject.isNull("path")) {
 					checkResult = "-70A3D6";
 				} else if (!bodyObject.getString("status").equalsIgnoreCase("INCLUDE")
 						&& !bodyObject.getString("status").equalsIgnoreCase("EXCLUDE")) {
 					checkResult = "-70A3D7";
 				} else if (bodyObject.getString("path").isEmpty()) {
 					checkResult = "-70A3D8";
 				}
 			} else {
 				if (bodyObject.isNull("view") || bodyObject.isNull("depth1")) {
 					checkResult = "-70A3C8";
 				} else if (bodyObject.getJSONObject("depth1").isNull("status")) {
 					checkResult = "-70A3C8";
 				} else if (!bodyObject.getString("view").equalsIgnoreCase("SONG")
 						&& !bodyObject.getString("view").equalsIgnoreCase("ALBUM")
 						&& !bodyObject.getString("view").equalsIgnoreCase("ARTIST")
 						&& !bodyObject.getString("view").equalsIgnoreCase("GENRE")
 						&& !bodyObject.getString("view").equalsIgnoreCase("IMAGE")
 						&& !bodyObject.getString("view").equalsIgnoreCase("CLIP")
 						&& !bodyObject.getString("view").equalsIgnoreCase("DOC")) {
 					checkResult = "-70A3D9";
 				} else if (!bodyObject.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE")
 						&& !bodyObject.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE")) {
 					checkResult = "-70A3E1";
 				}
 			}
 			
 			if (checkResult != "OK") {
 				return errorResponse(checkResult, 400, req, res);
 			}
 			
		} catch (JSONException e) {
 			return errorResponse("-70A3C7", 400, req, res);
 		}
 		
 		// As in upload, this also rejects values made only of blanks, here with -70A3C6.
 		if(	currentTab != null && !currentTab.trim().isEmpty()
 				&& controllerId != null && !controllerId.trim().isEmpty() 
 				&& sourceId != null && !sourceId.trim().isEmpty()
 				&& targetId != null && !targetId.trim().isEmpty()
 				&& deleteAfterUpload != null && !deleteAfterUpload.isEmpty()){
 			
 			String controllerName;
 			String sourceName;
			String targetName;
 			
 			if(cName != null && !cName.trim().isEmpty()){
 				controllerName = unescapeEntities(cName);
 			} else {
 				controllerName = "PC";
 			}
 			
 			if(sName != null && !sName.trim().isEmpty()){
 				sourceName = unescapeEntities(sName);
 			} else {
 				sourceName = "PC";
 			}
 			
 			if(tName != null && !tName.trim().isEmpty()){
 				targetName = unescapeEntities(tName);
 			} else {
 				targetName = "PC";	
 			}
 			
 			// After this step relay is never null or "OFF".
 			if(relay == null || relay.equals("OFF")){
 				relay = "ON";
 			}
			// A true result from atLimit rejects with -70A3F6 before any session is created.
			if (pcloud.a.p.TransferThreads.atLimit(targetId, localPeerId)) {
 				logger.error("/download - Transfer Max Count Excess : target - " + targetName + " -70A3F6");
 				return errorResponse("-70A3F6", 400, req, res);
 			}
 			
 			String currentPeerId = pcloud.a.c.a_2.d();
 			if(currentPeerId == null){
 				logger.error("currentPeerID is null.SignOut Status");
 				return errorResponse("-70A3C2", 400, req, res);
 			}
 			
			// Scan for System File, If system file is included, Return Error.
			// FILE 선택의 경우에만 적용
 			JSONObject bodyObject = new JSONObject(bodyString);
 			
 			// Unlike upload, the selection from FileSelections is checked as returned, with no
 			// folder expansion and no search filter. Non-FILE tabs skip the check entirely.
 			if(currentTab.equalsIgnoreCase("FILE") && bodyObject.isNull("view")) {
 				ArrayList<File> fileArray = FileSelections.files(bodyObject);
 			
				boolean bIsSystemFile = false;								
				
				// Prepare Blacklist data for OSType.
				ArrayList<String> systemFileArray = new ArrayList<String>();
				
				if(OS.getType() == OS.OSType.Windows){
					String sysDir = null;
					
					if((sysDir = pcloud.g.SystemFolders.systemRoot()) != null && !sysDir.isEmpty()){
						systemFileArray.add(sysDir.toUpperCase());
					}
					
					if((sysDir = pcloud.g.SystemFolders.windowsFolder()) != null && !sysDir.isEmpty()){
						systemFileArray.add(sysDir.toUpperCase());
					}
					
					if((sysDir = pcloud.g.SystemFolders.programFiles()) != null && !sysDir.isEmpty()){
						systemFileArray.add(sysDir.toUpperCase());
					}	
					
					if((sysDir = pcloud.g.SystemFolders.programFilesX86()) != null && !sysDir.isEmpty()){
						systemFileArray.add(sysDir.toUpperCase());
					}					
				} else {
					systemFileArray.add("/opt");
					systemFileArray.add("/tmp");
					systemFileArray.add("/var");
					systemFileArray.add("/etc");
					systemFileArray.add("/Applications");
					systemFileArray.add("/cores");
					systemFileArray.add("/Network");
					systemFileArray.add("/System");
					systemFileArray.add("/sbin");
					systemFileArray.add("/Library");
					systemFileArray.add("/private");
					systemFileArray.add("/bin");
					systemFileArray.add("/usr");
					systemFileArray.add("/dev");
					systemFileArray.add("/net");
				}
 				 				
 				// Start For Loop
				for (File file : fileArray) {
 					
					// Find System File.
					String upperPath = file.getPath().toUpperCase();

 					for(String sysDir : systemFileArray){						
						if(OS.getType() == OS.OSType.Windows){
							if(upperPath.contains(sysDir)){
								bIsSystemFile = true;
 								break;
 							}
 						} else {
							if (file.getPath().startsWith(sysDir)) {
 								bIsSystemFile = true;
 								break;
 							}
 						}
 					}									
 				}		
				
				// Refused with 406 and -70A3F7. No download session exists yet.
				if (bIsSystemFile) {
					logger.error("System File is included...");
					JSONObject jsonResult = new JSONObject();
					jsonResult.put("sessionId", "");
					jsonResult.put("result", "-70A3F7");
 																
					setContentLengthIfClosed(req, res, jsonResult);
                    return n.a(Response.Status.NOT_ACCEPTABLE, jsonResult, MediaType.APPLICATION_JSON).build();
					}
 			}
 			
 			// Create Session Information
 			String sessionId;
 			
			// The value 1 is passed at the same argument position as in upload's registration
			// call.
			sessionId = pcloud.a.n.DownloadSessions.create(localPeerId, controllerId, sourceId, targetId, controllerName, sourceName, targetName, 1, currentTab);
 			
 			if (sessionId != null) {
 				JSONObject jsonResult = new JSONObject();
 				jsonResult.put("sessionId", sessionId);
				jsonResult.put("result", "OK");
 				
 				// The raw body goes to StartDownload unchanged, together with sourceId and relay.
 				// The work happens after this reply.
 				Thread th = new Thread(new StartDownload(this, sourceId, relay, bodyString, currentTab, localPeerId, sessionId));
 				th.setDaemon(true);
 				th.setName("downloadThread");
 				th.start();
 				
 				logger.info("/transfer/download (end)");
 				return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 			}
			return null;
 		}else{
 			logger.error("controllerId,sourceId and targetId are mandatory parameters.");
			return errorResponse("-70A3C6", 400, req, res);
 		}
 	}
 	
 	@GET
 	@Path("/download/sessions")
 	@Produces(MediaType.APPLICATION_JSON)
 	public Response getDownloadSessions(@DefaultValue("") @QueryParam("controllerId") String controllerId,
 									  @DefaultValue("") @QueryParam("status") String status,
 									  @DefaultValue("ON") @QueryParam("relay") String relay,
                                      @Context HttpServletRequest req,
                                      @Context HttpServletResponse res){
 		
		// Same contract as getUploadSessions for download sessions: the status is checked
		// case-sensitively, a bad status gives -70A3E3 and an empty result gives 404 with -70A3E2.
		logger.info("/transfer/download/sessions (start)");
		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		boolean statusCheck = false;
 		JSONArray jsonArray = pcloud.a.n.DownloadSessions.ids(status, controllerId,
                localPeerId);

 		JSONObject jsonResult = new JSONObject();
 		jsonResult.put("sessionId", jsonArray);
 		
 		if(!status.isEmpty()){
 			if(status.equals("INIT") || status.equals("SENDING") || status.equals("STOPPED") || status.equals("COMPLETED")){
 				statusCheck = true;
 			}
 		} else {
 			statusCheck = true;
 		}
 		
		if (statusCheck == false) {
			logger.error("Wrong Status Parameter.");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("result", "-70A3E3");

			setContentLengthIfClosed(req, res, jsonObject);
			return n.a(Response.Status.BAD_REQUEST, jsonObject,
                    MediaType.APPLICATION_JSON).build();
		}
 		
 		// Response 404 Not Found
 		if(jsonArray.length() <= 0){
 			jsonResult.put("result", "-70A3E2");
 			
 			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			return n.a(Response.Status.NOT_FOUND, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 		
 		// Response 200 OK
 		setContentLengthIfClosed(req, res, jsonResult);
 		logger.info("/transfer/download/sessions (end)");
		return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 		
 	}
 	
 	@GET
 	@Path("/download/sessions/all")
 	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
 	public Response getDownloadSessionsAll(@DefaultValue("") @QueryParam("controllerId") String controllerId,
 									  @DefaultValue("") @QueryParam("status") String status,
 									  @DefaultValue("ON") @QueryParam("relay") String relay,
 									  @Context HttpServletRequest req,
 									  @Context HttpServletResponse res){ 		
 		// Full download session list under "sessions". A bad status gives -70A3E5 and an empty
 		// list gives 404 with -70A3E4.
 		logger.info("/transfer/download/sessions/all (START)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
		boolean statusCheck = false;

		JSONArray jsonArray = pcloud.a.n.DownloadSessions.list(status, controllerId,
                localPeerId);
 		JSONObject jsonResult = new JSONObject();
 		jsonResult.put("sessions", jsonArray);
 		
 		if(status.isEmpty() || status.equals("INIT") || status.equals("SENDING") || status.equals("STOPPED") || status.equals("COMPLETED")){
 			statusCheck = true;
 		}
 		
		if (statusCheck == false) {
			logger.error("Wrong Status Parameter.");
			jsonResult.put("result", "-70A3E5");

			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
			return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
		}
 		
 		// Response 404 Not Found
 		if(jsonArray.length() <= 0){
 			jsonResult.put("result", "-70A3E4");
 			
 			res.setContentLength(jsonResult.toString(2).getBytes(StandardCharsets.UTF_8).length);
 			return n.a(Response.Status.NOT_FOUND, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 		
 		// Response 200 OK
 		setContentLengthIfClosed(req, res, jsonResult);
 		logger.info("/transfer/download/sessions/all (END)");
		return Response.ok(jsonResult, MediaType.APPLICATION_JSON).build();
 	}
 		 	
 	@DELETE
 	@Path("/download/sessions/{sessionId}")
	public Response cancelDownloadSession(@PathParam("sessionId") String sessionId,
									   @Context HttpServletRequest req,
 							           @Context HttpServletResponse res){
 		
		// Cancels a download. The running thread is cancelled and the request waits for it to end
		// before the session is deleted. A session that is not found gets an empty 200.
		logger.info("/transfer/download/sessions/{sessionId} (start)");
		String localPeerId = pcloud.a.c.a_2.a(req);

 		if(sessionId != null && !sessionId.trim().isEmpty()){
			JSONObject jsonObject = pcloud.a.n.DownloadSessions
					.get(sessionId, localPeerId);
 			if (jsonObject == null) {
 				logger.info("DELETE:/transfer/download/sessions/" + sessionId + "(end)");
 															
 				res.setContentLength(0);
 				return Response.ok().build();
 			}
 		
 			try {
					pcloud.a.e.DownloadThread thread = pcloud.a.e.DownloadThread
							.get(sessionId);
 				
 				// join() blocks this request until the download thread finishes. An interrupt
 				// during the wait is only logged, and the delete still goes ahead.
 				if(thread != null){
 					thread.cancel();
 					thread.join();
 				}
 			} catch (InterruptedException ie) {
 				logger.error(ie.getMessage(), ie);
 			}
 			
 			logger.info("ABORT DOWNLOAD : Thread Stopped");
 			
 			// Delete download session information using sessionId.
			boolean result = pcloud.a.n.DownloadSessions.delete(sessionId,
                    localPeerId);
 			
 			logger.info("/transfer/download/sessions/{sessionId} (end)");
 			// A false result from delete is answered with 500 and -70A3E7.
 			if (result) {
 				return Response.ok().build();
 			} else {
				return errorResponse("-70A3E7", 
						Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), req, res);
 			}
 		} else {
 			logger.error("SessionID does not exist");
			JSONObject jsonResult = new JSONObject();
 			jsonResult.put("result", "-70A3E6");
 			
 			setContentLengthIfClosed(req, res, jsonResult); 			
 			return n.a(Response.Status.BAD_REQUEST, jsonResult, MediaType.APPLICATION_JSON).build();
 		}
 	}

 	// Get Download Session Object
 	@GET
 	@Path("/download/sessions/{sessionId}")
	public Response getDownloadSession(@PathParam("sessionId") String sessionId,
 										   @Context HttpServletRequest req,
 							               @Context HttpServletResponse res){
 		
 		// A missing session is answered with 500 and -70A3E8, the same code used for a blank id
 		// with 400.
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			JSONObject jsonObject = pcloud.a.n.DownloadSessions.get(sessionId,
                    pcloud.a.c.a_2.a(req));
 			if(jsonObject == null){
 				return errorResponse("-70A3E8", 
						Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), req, res);
 			} else {
 				setContentLengthIfClosed(req, res, jsonObject);
 			}

 			return Response.ok(jsonObject, MediaType.APPLICATION_JSON).build();
 		}else{
 			logger.error("SessionID does not exist");
 			return errorResponse("-70A3E8", 400, req, res);
 		}
 	}
 	
 	@POST
	@Path("/download/sessions/{sessionId}")
	public Response resumeDownload(@PathParam("sessionId") String sessionId,
			@DefaultValue("ON") @QueryParam("relay") String relay,
			@Context HttpServletRequest req, @Context HttpServletResponse res) {
 		
 		logger.info("POST: /transfer/download/sessions/" + sessionId + " (start)");
 		String localPeerId = pcloud.a.c.a_2.a(req);
 		
 		// Restarts a stopped download. A missing session or a status other than STOPPED is
 		// answered with a bare 404 and no JSON body.
 		if (sessionId != null && !sessionId.trim().isEmpty()) {		
			JSONObject jsonObject = pcloud.a.n.DownloadSessions.get(sessionId,
                    localPeerId);
 			if (jsonObject == null) {
 				logger.error("Fail to find session");
 				return Response.status(Status.NOT_FOUND).build();
 			}

 			String status = jsonObject.getString("status");
 			if (status.equals("STOPPED") == false) {
 				logger.error("Session status is wrong:" + status);
 				return Response.status(Status.NOT_FOUND).build();
 			}
 			
 			String sourceId = jsonObject.getString("sourceId");
 			
 			String relayPort = "";
 			// ":8080" is used only when relay is "ON" in some case. Any other value leaves the
 			// port part empty.
 			if(relay.equalsIgnoreCase("ON")){
 				relayPort = ":8080";
 			}

 			// Resume Download for Nts
			pcloud.a.e.DownloadThread ntsResumeThread = new pcloud.a.e.DownloadThread(
					null, sessionId, true, "", sourceId, relayPort, localPeerId);
 			ntsResumeThread.setName("ResumeNtsDownThread");
 			ntsResumeThread.setDaemon(true);
 			ntsResumeThread.start();
			// The thread is registered after start(), so a very quick cancel may not find it
			// through DownloadThread.get yet.
			pcloud.a.e.DownloadThread.register(sessionId,
                    ntsResumeThread);
 			
 			logger.info("POST: /transfer/download/sessions/" + sessionId + " (end)");
 			return Response.ok().build();
 		}else{
 			logger.error("SessionID does not exist");
 			return errorResponse("-70A3E8", 400, req, res);
 		}
 	}

 	@GET
 	@Path("/download/sessions/{sessionId}/files")
 	@Produces(MediaType.APPLICATION_JSON)
 	public Response getDownloadSessionFilesInfo(@PathParam("sessionId") String sessionId,
										   @DefaultValue("ON") @QueryParam("relay") String relay,
 										   @Context HttpServletRequest req,
 							               @Context HttpServletResponse res){
 		
		logger.info("/transfer/download/sessions/" + sessionId + "/files (start)");
 		
 		// A null file list gives 400 with -70A3F1, and a blank id gives 400 with -70A3E9.
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			JSONObject jsonObject = pcloud.a.n.DownloadSessions.getFiles(sessionId,
                    pcloud.a.c.a_2.a(req));
 			if(jsonObject == null){
 				logger.error("!!Fail to getUpload FileList.");
				return errorResponse("-70A3F1", 400, req, res);
 			} else {
 				setContentLengthIfClosed(req, res, jsonObject);
 			}
 			
 			logger.info("/transfer/download/sessions/" + sessionId + "/files (end)");
 			return Response.ok(jsonObject, MediaType.APPLICATION_JSON).build();
 		}else{
 			logger.error("SessionID does not exist");
			return errorResponse("-70A3E9", 400, req, res);
 		}
 	}
 	
 	@DELETE
 	@Path("/download/sessions/{sessionId}/sessionInfo")
	public Response deleteDownloadSessionFile(@PathParam("sessionId") String sessionId,
										    @DefaultValue("ON") @QueryParam("relay") String relay,
 										    @Context HttpServletRequest req,
 							                @Context HttpServletResponse res){
 		
 		logger.info("DELETE:/transfer/download/sessions/" + sessionId + "/sessionInfo (start)");
 		
 		// The delete result is not checked, so any non-blank id gets 200.
 		if(sessionId != null && !sessionId.trim().isEmpty()){
			// Delete download session information using sessionId.
			pcloud.a.n.DownloadSessions.delete(sessionId,
					pcloud.a.c.a_2.a(req));
 			
			res.setContentLength(0);
 			logger.info("DELETE:/transfer/download/sessions/" + sessionId + "/sessionInfo (end)");
 			return Response.ok().build();
 		}else{
 			logger.error("SessionId is null");
			return errorResponse("-70A3F2", 400, req, res);
 		}
 	}
 	
 	/**
 	 * Picks the receiver's drive. The "store" value in the peer info is itself a JSON string
 	 * mapping video, photo, music and file to a letter. The letter for the tab is compared,
 	 * ignoring case, with the first character of each file system root. For example, roots C:\ and
 	 * D:\ with store {"video":"d"} set drive "D" for the VIDEO tab. With no store, no match or a
 	 * missing key, setDrive is not called, and errors are only logged.
 	 */
 	private static void setRepositoryRoot(pcloud.a.i.a.UploadReceiver upload, String currentTab,
 			String localPeerId){
 		
 		try {
			JSONObject jsonData = PcInfo.info(localPeerId);
 			
 	        String store = "";
			String driver = "";
 	        
 			if(jsonData.has("store")){
	            store = jsonData.getString("store");
	            JSONObject jStore = new JSONObject(store);
	            
	            if (currentTab.equalsIgnoreCase("VIDEO")) {
	                driver = jStore.getString("video");
	            } else if (currentTab.equalsIgnoreCase("PHOTO")) {
	                driver = jStore.getString("photo");
	            } else if (currentTab.equalsIgnoreCase("MUSIC")) {
	                driver = jStore.getString("music");
	            } else if (currentTab.equalsIgnoreCase("FILE")) {
	                driver = jStore.getString("file");
	            }
            }
             
            // Find storage device
            File roots[] = File.listRoots();
             
            if(roots != null) {
	            for (int i = 0; i < roots.length; i++) {
	            	
	                // On systems whose root is "/", the first character is "/", so only a stored
	                // letter of "/" would match.
	                if (driver.equalsIgnoreCase(roots[i].toString().substring(0, 1))) {
						logger.info("Device Space = "
								+ roots[i].toString().substring(0, 1) + " # "
								+ roots[i].getFreeSpace());
	                	upload.setDrive(roots[i].toString().substring(0, 1));            
	                    break;
	                }
	            } 
            }
 		} catch(Exception e) {
 			logger.error(e.getMessage(), e);
 		}
 	} 	
 	
 	/**
 	 * Both paths are canonicalized, so ".." and symbolic links are resolved before the comparison.
 	 * The separator added to the base stops a sibling with a longer name from matching:
 	 * "/data/photos2/a.jpg" is not within "/data/photos". The base folder itself is not within
 	 * itself.
 	 */
 	private static boolean isWithin(File base, File file) throws IOException {
 		String basePath = base.getCanonicalPath();
 		String filePath = file.getCanonicalPath();
 		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
 		return filePath.startsWith(prefix);
 	}
 	
 	/**
 	 * The replacements run one after another through regex replaceAll. None of these patterns
 	 * contains a character with special meaning in a regex, so each is matched literally. For
 	 * example, "&#40;1&#41;" becomes "(1)".
 	 */
 	private static String unescapeEntities(String encoded){
		String decoded = encoded.replaceAll("&#40;", "(");
		decoded = decoded.replaceAll("&lt;", "<");
		decoded = decoded.replaceAll("&gt;", ">");
		decoded = decoded.replaceAll("&#39;", "\u2018");
		decoded = decoded.replaceAll("&#35;", "#");
		decoded = decoded.replaceAll("&amp;", "&&");
		decoded = decoded.replaceAll("&#41;", ")");
		
		return decoded;
 	}
 	
	/**
	 * Sets Content-Length from the UTF-8 byte count of the JSON printed with an indent of 2, but
	 * only when the request's Connection header is "close" in some case. A missing header leaves
	 * the length unset. Errors are logged and never reach the caller.
	 */
	private static void setContentLengthIfClosed(HttpServletRequest req, HttpServletResponse res, JSONObject json){
 		try {
 			String connectionString = req.getHeader("Connection");
			if (connectionString != null
					&& connectionString.equalsIgnoreCase("close"))
 				res.setContentLength(json.toString(2).getBytes(StandardCharsets.UTF_8).length);
 		} catch (Exception e) {
			logger.error(e.getMessage(), e);
 		}
 	}
	
	/**
	 * Builds the shared error reply: a JSON body holding only "result" set to code, with the given
	 * HTTP status and Content-Length set through setContentLengthIfClosed.
	 */
	private Response errorResponse(String code, int status,
			HttpServletRequest req, HttpServletResponse res) {
 		
 		JSONObject jsonResult = new JSONObject();
                            try {
                                jsonResult.put("result", code
                                        );
                            } catch (JSONException e) {
                            	logger.error(e.getMessage(), e);
 		}
 		setContentLengthIfClosed(req, res, jsonResult);
 		
 		return Response.status(status).entity(jsonResult).type(MediaType.APPLICATION_JSON).build();
 	} 	
}
