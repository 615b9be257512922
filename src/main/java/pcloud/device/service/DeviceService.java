/*
 * Serves the local agent's REST interface from one JAX-RS resource class. It covers device and
 * connection info, cloud connection setup and logout, and browsing, deleting and creating folders
 * among local files. It also covers media database summaries and thumbnails, download-and-action
 * sessions, and settings such as language, log level, power save, folder traversal and remote
 * wakeup. Handlers usually check their query, header or JSON inputs one by one, keep a result code
 * for the first failed check, and return early with a JSON error carrying it. Logout, install,
 * version check, codec install, stop and shutdown hand their work to daemon threads so the request
 * returns without waiting. Shared state is the static service singletons plus the refreshPending
 * flag; many handlers call closeHeader before returning so a client that sent Connection: close
 * gets an exact Content-Length.
 */
package pcloud.device.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.b.p;
import pcloud.a.b.t;
import pcloud.a.f.StorageTransfers;
import pcloud.a.f.StorageTransferWorker;
import pcloud.a.n.TransferStopper;
import pcloud.e.b.PeerUnreachableException;
import pcloud.g.FileAssociations;
import pcloud.g.n;
import pcloud.g.SystemFolders;
import pcloud.g.Language;

import sconnect.io.Directory;
import sconnect.system.OS;

/**
 * Handler paths below are relative to this root, and JAX-RS picks a method by path plus HTTP verb,
 * so /connection, /files/mkdir and /downloadAndAction each have separate handlers per verb with
 * different rules.
 */
@Path("/")
public class DeviceService {

	private static Logger logger = LoggerFactory.getLogger(DeviceService.class);
	/**
	 * Shared connection service singleton, used by the PUT /connection handler, which leaves it to
	 * build the whole response, and by the peer list handler.
	 */
	private static pcloud.a.j.CloudConnection connectionService = pcloud.a.j.CloudConnection.instance();
	/**
	 * Local file helper singleton, used by deleteFiles both to delete each selected file and to
	 * get the name reported for a file that could not be deleted.
	 */
	private static pcloud.a.g.LocalFiles fileManager = pcloud.a.g.LocalFiles.instance();
	/**
	 * Wakeup client singleton, read by setRemoteWakeup to check for a MAC address and to report
	 * the registration id after switching wakeup on.
	 */
	private static c.a.a.WakeUpClient remoteWakeup = c.a.a.WakeUpClient.instance();
	/**
	 * Starts true. The first call to getContentTotal, getThumbnailFile or the GET
	 * downloadAndAction handler clears it and calls d() on the pcloud.c.b_2 instance for that
	 * request's uuid. Later calls find it false and skip d(), so d() runs once per process for
	 * whichever uuid came first.
	 */
	private static Boolean refreshPending = true;

	/**
	 * 
	 * @Method Name : isBuilding
	 * @Description : isBuilding Method
	 * @param response
	 * @param request
	 * @return JSONObject
	 */
	@Path("/meta")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject isBuilding(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject result = new JSONObject();
		// The value of b() on the pcloud.c.b_2 instance for the request's uuid is sent as
		// IsOnBuilding; no other field is returned.
		result.put("IsOnBuilding", pcloud.c.b_2.a(uuid).b());
		closeHeader(request, response, result);
		return result;
	}

	/**
	 * Get the device info and zCapabilities JSON object.
	 * 
	 * @param response
	 * @return JSONObject
	 */
	@Path("/info")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getDeviceInfo(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		String uuid = pcloud.a.c.a_2.a(request);
		logger.info("GET:/device/info (start)");
		JSONObject result = new JSONObject();
		// Both the pc info for the uuid and the capabilities must be gathered. Any exception
		// discards the partial object and returns a fresh one holding only the error code; that
		// path skips closeHeader and the end log line.
		try {
			logger.info("GET:/device/info - DeviceInfoManager.getDeviceInfo(groupId) (start)");
			result.put("pc", pcloud.a.j.PcInfo.info(uuid));
			logger.info("GET:/device/info - DeviceInfoManager.getDeviceInfo(groupId) (end)");
			logger.info("GET:/device/info - DeviceInfoManager.getCapabilities() (start)");
			result.put("zCapabilities", pcloud.a.j.PcInfo.capabilities());
			logger.info("GET:/device/info - DeviceInfoManager.getCapabilities() (end)");
		} catch (Exception e) {
			result = new JSONObject().put("result", "-703310");
			return result;
		}

		closeHeader(request, response, result);
		logger.info("GET:/device/info (end)");
		return result;
	}

	/**
	 * 
	 * Responds with the user id, the local device and the list of remote devices
	 * 
	 * @param response
	 * @return JSONObject
	 */
	@Path("/deviceinfolist")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getDeviceInfoList(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		logger.info("GET:/device/deviceinfolist (start)");
		JSONObject result = new JSONObject();
		JSONObject local;
		JSONObject remote;

		// The account value from e() goes out as userId; the local entry pairs d() with the PC
		// name from PcInfo.
		result.put("userId", pcloud.a.c.a_2.e());

		String localPeerId = pcloud.a.c.a_2.d();
		String localName = pcloud.a.j.PcInfo.name();
		local = new JSONObject();
		local.put("peerId", localPeerId);
		local.put("name", localName);
		result.put("local", local);

		// An empty value from f() skips the remote lookup but still sends remote as an empty
		// array, so the key is present in every answer.
		String uuid = pcloud.a.c.a_2.f();
		if (!uuid.isEmpty()) {
			// Each map entry becomes one {peerId, name} object. The array order follows the
			// HashMap key set, so it is not sorted and may differ between calls.
			HashMap<String, String> deviceListMap =  pcloud.a.c.a_2.f(uuid);
			Set<String> keys = deviceListMap.keySet();
			JSONArray deviceList = new JSONArray();

			for (String peerId : keys) {
				remote = new JSONObject();
				remote.put("peerId", peerId);
				remote.put("name", deviceListMap.get(peerId));
				deviceList.put(remote);
			}
			result.put("remote", deviceList);
		} else {
			result.put("remote", new JSONArray());
		}
		closeHeader(request, response, result);

		logger.info(result.toString());
		logger.info("GET:/device/deviceinfolist (end)");
		return result;
	}

	/**
	 * send Information on request
	 * 
	 * @param jsonObj
	 * @param response
	 * @return JSONObject
	 */
	@Path("/info")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject info(JSONObject jsonObj, @Context HttpServletResponse response,
			@Context HttpServletRequest request) {
		logger.info("POST:/device/info(start)");
		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject result = new JSONObject();
		try {
			
			// The stored MAC is reconciled only when the body carries a MAC array; without it the
			// handler just returns pc info and capabilities for the uuid.
			if(jsonObj.has("MAC")){
				String bestmac = "";
				JSONArray macList = jsonObj.getJSONArray("MAC");
				ArrayList<String> macAddressList = new ArrayList<String>();
				
				for(int i=0; i < macList.length(); i++){
					// Each array entry is Base64 text; its decoded bytes are read as UTF-8 to give
					// one MAC string, kept in the order the client sent them.
					String mac = new String(Base64.decodeBase64(macList.getString(i)), "UTF-8");
					macAddressList.add(mac);
				}
				String currentMac = pcloud.g.ProgramInfo.mac();
				
				// First choice is a client MAC that equals the current MAC once the client value
				// is lowercased; currentMac itself is compared as returned. For example, client
				// AA:BB:CC with current aa:bb:cc picks aa:bb:cc.
				for(String mac : macAddressList){
					if(currentMac.equals(mac.toLowerCase())){
						bestmac = mac.toLowerCase();
						break;
					}
				}
				
				// fall back to any MAC address known to this machine
				if(bestmac.isEmpty()){
					// Second choice is any client MAC, lowercased, found in the set of MACs this
					// machine reports; the first match in client order wins.
					HashSet macSet = pcloud.g.ProgramInfo.macs();
					for(String mac : macAddressList){
						if(macSet.contains(mac.toLowerCase())){
							bestmac = mac.toLowerCase();
							break;
						}
					}
				}
				
				// A match records true through a(true) and stores the match only if it differs
				// from the current MAC. No match records false, rereads the machine's MACs and
				// stores whatever mac() then returns.
				if(!bestmac.isEmpty()){
					pcloud.a.c.a_2.a(true);
					if(!currentMac.equals(bestmac)){
						pcloud.g.ProgramInfo.setMac(bestmac);
					}
				} else {
					pcloud.a.c.a_2.a(false);
					pcloud.g.ProgramInfo.readMacs();
					pcloud.g.ProgramInfo.setMac(pcloud.g.ProgramInfo.mac());
				}
			}
			
			result.put("pc", pcloud.a.j.PcInfo.info(uuid));
			result.put("zCapabilities", pcloud.a.j.PcInfo.capabilities());
			closeHeader(request, response, result);
		} catch (Exception e) {
			// A failure anywhere in the MAC handling or info gathering replaces the result with an
			// error code only, returned without closeHeader.
			result = new JSONObject().put("result", "-703311");
			return result;
		}
		logger.info("POST:/device/info(end)");
		return result;
	}

	/**
	 * Get connection Info (/connection)
	 * 
	 * @param response
	 * @return Response
	 */
	@Path("/connection")
	@GET
	public Response getConnection(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		logger.debug("Call GET /connection");

		Response rsp = null;
		try {
			// A null JSON from v() is reported as 503 with no body rather than as an empty object;
			// an exception gets the same 503 after being logged.
			JSONObject jsonOut = pcloud.a.c.a_2.v();
			if (jsonOut == null) {
				rsp = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
			} else {
				rsp = Response.ok(jsonOut, MediaType.APPLICATION_JSON).build();
			}
		} catch (Exception e) {
			logger.error("/connection " + e.getMessage());
			rsp = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		return rsp;
	}

	/**
	 * Set connection (/connection)
	 * 
	 * @param jsonObj
	 * @param response
	 * @param token
	 * @param guid
	 * @return Response
	 */
	@Path("/connection")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setConnection(JSONObject jsonObj, @HeaderParam("token") String token,
			@HeaderParam("GUID") String guid, @Context HttpServletResponse response,
			@Context HttpServletRequest request) {
		logger.info("/device/connection (start)");
		Response rsp = null;
		URL serverUrl = null;
		// NAT defaults to on, so the presence, STUN and TURN checks below apply unless the body
		// says OFF.
		boolean natState = true;
		String result = "OK";
		try {
			// The five base fields must all be present and non-null before any value is checked;
			// any one missing gives -602311.
			if (jsonObj.isNull("peerId") || jsonObj.isNull("groupId") || jsonObj.isNull("userId")
					|| jsonObj.isNull("VersionServer") || jsonObj.isNull("CodecServer")) {
				result = "-602311";
			} else {
				if (jsonObj.getString("peerId").isEmpty())
					result = "-602312";
				else if (jsonObj.getString("groupId").isEmpty())
					result = "-602313";
				else {
					// result is set to a code just before each URL parse. If new URL throws
					// MalformedURLException the catch leaves that code in place, so a bad
					// VersionServer returns -602315 and a bad CodecServer -602316. Both parsing
					// and the empty checks end with result = OK.
					result = "-602315";
					serverUrl = new URL(jsonObj.getString("VersionServer"));
					result = "-602316";
					serverUrl = new URL(jsonObj.getString("CodecServer"));
					result = "OK";
				}
			}
		} catch (MalformedURLException e1) {

		} catch (JSONException e2) {
			logger.error("/device/connection POST JSON Parsing ERROR");
			return errorResponse("FAIL", "-602310", 400, request, response);
		}
		if (result != "OK")
			return errorResponse("FAIL", result, 400, request, response);

		try {
			// A missing or null NAT counts as on; only OFF, ignoring case, turns it off, and any
			// other text such as no keeps it on.
			if (jsonObj.isNull("NAT")) {
				natState = true;
			} else {
				if (jsonObj.getString("NAT").equalsIgnoreCase("OFF"))
					natState = false;
				else
					natState = true;
			}
		} catch (JSONException e2) {
			logger.error("/device/connection POST JSON Parsing ERROR");
			return errorResponse("FAIL", "-602310", 400, request, response);
		}

		// With NAT on, presenceServer, STUNServer and TURNServer must all be present (-602317 if
		// not). Each empty one is checked in that order and has its own code, so an empty STUN and
		// TURN reports only -602319.
		if (natState) {
			try {
				if (jsonObj.isNull("presenceServer") || jsonObj.isNull("STUNServer") || jsonObj.isNull("TURNServer")) {
					result = "-602317";
				} else {
					if (jsonObj.getString("presenceServer").isEmpty())
						result = "-602318";
					else if (jsonObj.getString("STUNServer").isEmpty())
						result = "-602319";
					else if (jsonObj.getString("TURNServer").isEmpty())
						result = "-60231A";
				}
			} catch (JSONException e2) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return errorResponse("FAIL", "-602310", 400, request, response);
			}
			if (result != "OK")
				return errorResponse("FAIL", result, 400, request, response);
		}

		// StorageGateway and UserPortal are optional, but when present each must parse as a URL;
		// the parsed value only serves as the check and is not kept.
		if (!jsonObj.isNull("StorageGateway")) {
			try {
				serverUrl = new URL(jsonObj.getString("StorageGateway"));
			} catch (MalformedURLException e) {
				return errorResponse("FAIL", "-60231B", 400, request, response);
			} catch (JSONException e2) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return errorResponse("FAIL", "-602310", 400, request, response);
			}
		}
		if (!jsonObj.isNull("UserPortal")) {
			try {
				serverUrl = new URL(jsonObj.getString("UserPortal"));
			} catch (MalformedURLException e) {
				return errorResponse("FAIL", "-60231C", 400, request, response);
			} catch (JSONException e2) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return errorResponse("FAIL", "-602310", 400, request, response);
			}
		}

		try {
			// A fixed domain and the token and GUID request headers are added to the body before
			// it is stored. JSONObject.put with a null value removes the key, so a missing header
			// leaves that key out.
			jsonObj.put("domain", "x");
			jsonObj.put("token", token);
			jsonObj.put("GUID", guid);
		} catch (JSONException e2) {
			logger.error("/device/connection POST JSON Parsing ERROR");
			return errorResponse("FAIL", "-602311", 400, request, response);
		}

		// The string from a(jsonObj, natState) becomes result. IO_FAIL and FAIL, ignoring case,
		// also get a resultDetail code; any other string is passed through as result with no
		// detail.
		String res = pcloud.a.c.a_2.a(jsonObj, natState);
		JSONObject jsonObjRet = new JSONObject();
		try {
			if (res.equalsIgnoreCase("IO_FAIL"))
				jsonObjRet.put("resultDetail", "-7083A1");
			else if (res.equalsIgnoreCase("FAIL"))
				jsonObjRet.put("resultDetail", "-702310");
			jsonObjRet.put("result", res);
		} catch (JSONException e2) {
			logger.error("/device/connection POST JSON Parsing ERROR");
			return errorResponse("FAIL", "-602311", 400, request, response);
		}
		closeHeader(request, response, jsonObjRet);
		// The media server is restarted only when NAT was on, after the reply object is complete,
		// and whatever a(jsonObj, natState) returned, including FAIL.
		if (natState)
			pcloud.g.MediaServerManager.instance().restart();
		rsp = Response.ok(jsonObjRet, MediaType.APPLICATION_JSON).build();
		logger.info("/device/connection (end)");
		return rsp;
	}

	/**
	 * Logout ( /connection )
	 * 
	 * @param response
	 * @return Response
	 */
	@Path("/connection")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response closeConnection(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		JSONObject result = new JSONObject();
		logger.info("DELETE:/device/connection (start)");
		String uuid = pcloud.a.c.a_2.a(request);

		logger.info("Stop all active transfer sessions");
			try {
				// Storage transfers and other transfers for this uuid are stopped before logout
				// begins. An InterruptedException is only logged and logout still goes ahead; any
				// other exception ends the request with -702330 and starts no logout thread.
				StorageTransfers.stop(uuid);
				TransferStopper.stop(uuid);
			} catch (InterruptedException e1) {
				logger.error(e1.getMessage(), e1);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				result.put("result", "-702330");
				closeHeader(request, response, result);
				return n.a(result, MediaType.APPLICATION_JSON).build();
			}

			// Logout runs in a daemon CloseConnection thread, so OK here means logout was started,
			// not that it finished.
			Thread th = new Thread(new CloseConnection(this, uuid));
			th.setName("CloseConnection");
			th.setDaemon(true);
			th.start();
			result.put("result", "OK");
			closeHeader(request, response, result);
			logger.info("DELETE:/device/connection (end)");
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Sets the connection with the PUT method
	 * 
	 * @param jsonObj
	 * @param relay
	 * @param response
	 * @return Response
	 */
	@Path("/connection")
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	public Response setConnectionPUT(JSONObject jsonObj, @QueryParam("relay") String relay,
			@Context HttpServletResponse response, @Context HttpServletRequest request) {
		logger.info("PUT:/device/connection");

		// A missing or blank relay becomes ON; any other value, even lower case, goes unchanged to
		// the connection service, which builds the entire response.
		if (relay == null || relay.trim().isEmpty())
			relay = "ON";
		return connectionService.setConnection(jsonObj, relay, response, request);
	}

	/**
	 * 
	 * @Method Name : extendConnection
	 * @Description : responds to keepalive requests
	 * @param jsonObj
	 * @param response
	 * @return Response
	 */
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/connection/keepAlive")
	public Response extendConnection(JSONObject jsonObj, @Context HttpServletResponse response,
			@Context HttpServletRequest request) {
		// The body is only logged; the handler changes nothing and answers OK for any JSON body.
		JSONObject result = new JSONObject();
		logger.info("(keepAlive)Extend connection time.");
		logger.debug(jsonObj.toString());
		result.put("result", "OK");
		closeHeader(request, response, result);

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Get Peer List. ( /peerList )
	 * 
	 * @param response
	 * @return Response
	 */
	@Path("/peerList")
	@GET
	public Response getPeerLists(@Context HttpServletResponse response, @Context HttpServletRequest req) {
		logger.debug("Call GET /peerList");
		// deviceName is looked up from the uuid only to label the error log if building the peer
		// list throws.
		String uuid = pcloud.a.c.a_2.a(req);
		String deviceName = pcloud.a.c.a_2.d(uuid);
		Response rsp = null;
		JSONObject result = new JSONObject();
		try {
			rsp = connectionService.peerList(uuid);

		} catch (Exception e) {
			logger.error("/peerList " + e.getMessage() + " for " + deviceName);
			result.put("result", "-703320");
			result.put("errorCode", 99);
			closeHeader(req, response, result);
			rsp = n.a(Response.Status.SERVICE_UNAVAILABLE, result, MediaType.APPLICATION_JSON).build();
		}

		return rsp;
	}

	/**
	 * Responds with the list of group ids of the device
	 * 
	 * @return Response
	 */
	@Path("/groupList")
	@GET
	public Response getGroupList(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		logger.debug("Call GET /groupList");
		JSONObject result = new JSONObject();
		try {
			JSONArray jsonarray = new JSONArray();
			Vector<String> groupIDList = new Vector<String>();
			// refresh runs before addTo so the ids copied into the Vector reflect the current
			// groups. Any exception gives a bare 503 with no body.
			pcloud.e.b.Groups.refresh();
			pcloud.e.b.Groups.addTo(groupIDList);

			for (String id : groupIDList) {
				jsonarray.put(id);
			}
			result.put("ids", jsonarray);
			closeHeader(request, response, result);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Registration is not supported; always answers BAD_REQUEST
	 * 
	 * @return Response
	 */
	@Path("/registration")
	@POST
	public Response registrationPOST() {
		// No input is read; the fixed code is the whole body, sent with 400.
		JSONObject result = new JSONObject();
		logger.info("registrationPOST");
		result.put("result", "-601310");
		return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Registration is not supported; always answers BAD_REQUEST
	 * 
	 * @param jsonobj
	 *            JSONObject
	 * @return Response
	 */
	@Path("/registration")
	@PUT
	@Consumes("application/json")
	public Response registrationPUT(JSONObject jsonobj) {
		JSONObject result = new JSONObject();
		logger.info("registrationPUT");
		result.put("result", "-601311");
		return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * @Method Name : install
	 * @Description : starts a local update from the given installer path
	 * @return Response
	 */
	@Path("/install")
	@PUT
	public Response install(@QueryParam("key") long key, @DefaultValue("") @QueryParam("path") String path, @DefaultValue("false") @QueryParam("silent") Boolean silent,
			@Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException, InterruptedException {

		logger.info("/device/localupdate (start)");

		// The key query parameter must equal t.a(). Because key is a primitive long, a request
		// without it arrives as 0 and is compared as 0.
		long secretKey = t.a();

		// run only if the given key matches the expected key
		if (key != secretKey) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// With no path, on macOS the bundled installer zip is first unpacked over the install
		// folder (-o overwrites, -q is quiet) and the handler waits for unzip to exit. On every
		// system the configured installer folder then becomes the path.
		if (path == null || path.isEmpty()) {
			if (OS.getType() == OS.OSType.MAC_OS_X) {
				// DefaultPath
				String zipPath = SystemFolders.installFolder() + File.separator + "ExampleAPInstaller.zip";
				String[] cmd = { "/usr/bin/unzip", "-o", "-q", zipPath, "-d", SystemFolders.installFolder() };

				// waitFor blocks this request thread until unzip ends; unzip's exit code is not
				// checked, so a failed unzip still leads on to the update thread.
				Process child = Runtime.getRuntime().exec(cmd);
				child.waitFor();
			}
			path = pcloud.g.Settings.installerFolder;
		}

		response.setCharacterEncoding("UTF-8");
		JSONObject result = new JSONObject();

		// start update
		Thread th = new Thread(new InstallUpdate(this, path, silent));
		// The InstallUpdate work runs in a daemon thread with the given path and silent flag; the
		// reply is an empty JSON object sent at once.
		th.setDaemon(true);
		th.setName("VersionChecker");
		th.start();

		logger.info("/device/localupdate (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * [URL]: /versioncheck [GET]: checks whether an update is available
	 * 
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/versioncheck")
	@GET
	@Produces("application/json")
	public Response getVersionCheck(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/versioncheck (start) ");
		String uuid = pcloud.a.c.a_2.a(request);
		String senderPId = pcloud.a.c.a_2.d(uuid);
		response.setCharacterEncoding("UTF-8");

		JSONObject result = new JSONObject();
		try {
			try {
				// o() is given the version server address from k(). When it returns false, a
				// VersionChecker daemon thread starts for the sender's peer name and OLD is
				// reported at once; otherwise SAME. An exception inside this block is logged and
				// also reports SAME.
				if (!a.h.a_2.o(pcloud.a.c.a_2.k())) {
					Thread th = new Thread(new VersionChecker(this, senderPId));
					th.setDaemon(true);
					th.setName("VersionChecker");
					th.start();
					result.put("result", "OLD");
				} else {
					result.put("result", "SAME");
				}
			} catch (Exception e) {
				logger.error("*** Fail to download version XML ***");
				logger.error(e.getMessage());
				result.put("result", "SAME");
			}
		} catch (NullPointerException npe) {
			logger.error("getVersionCheck NullPointerException");
			result.put("result", "-703330");
			closeHeader(request, response, result);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		closeHeader(request, response, result);
		logger.info("/device/versioncheck (end) ");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Installs the codec. Windows only
	 * 
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/installcodec")
	@GET
	@Produces("application/json")
	public Response installCodec(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/installcodec (start) ");
		String uuid = pcloud.a.c.a_2.a(request);
		String senderPId = pcloud.a.c.a_2.d(uuid);

		response.setCharacterEncoding("UTF-8");

		JSONObject result = new JSONObject();

		// Only Windows is served; any other system gets a bare 400 without closeHeader.
		if (OS.getType() == OS.OSType.Windows) {

			try {
				// A non-empty folder from codecFolder(true) is taken as done and answers OK with
				// no download. Otherwise a codec server address from l() is needed to start
				// InstallCodec on a daemon thread, and without one the answer is -703331.
				String path = pcloud.g.c.CodecPack.codecFolder(true);
				if (path != null && !path.isEmpty()) {
					result.put("result", "OK");
				} else {
					String codecSrvAddr = pcloud.a.c.a_2.l();
					if (codecSrvAddr != null && !codecSrvAddr.isEmpty()) {
						Thread th = new Thread(new InstallCodec(this, senderPId));
						th.setDaemon(true);
						th.setName("InstallCodec");
						th.start();
						result.put("result", "OK");
					} else {
						logger.error("Codec Server Address has not been set");
						result.put("result", "-703331");
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
				result.put("result", "-703332");
			}
			closeHeader(request, response, result);
			logger.info("/device/installCodec (end) ");
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		} else {
			logger.error("Unsupported API in this OS");
			logger.info("/device/installCodec (end) ");
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/files")
	@GET
	@Produces("application/json")
	public Response allFiles(@Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		logger.info("allFiles Start");
		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject result = new JSONObject();
		JSONObject jo_in = new JSONObject();
		// size adds File.length() over the saved files for the uuid. A file that no longer exists
		// has length 0 but still adds one to count, so 3 files of 10, 20 and a missing one give
		// size 30 and count 3.
		List<File> fileList = pcloud.a.g.FileSelections.savedFiles(uuid);
		long size = 0;
		long count = 0;

		for (int i = 0; i < fileList.size(); i++) {
			size += fileList.get(i).length();
			count++;
		}
		String path = pcloud.a.g.FileSelections.saveFolder(uuid);
		// A null save folder gives a bare 404 after the totals were already computed.
		if (path == null) {
			logger.error("Files is null");
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// The folder path is sent as URL-safe Base64 of its UTF-8 bytes without padding. The
		// commons-codec decoder used by infoFiles and the POST mkdir accepts this form.
		path = Base64.encodeBase64URLSafeString(path.getBytes("UTF-8"));

		logger.debug("size : " + size);
		logger.debug("count : " + count);
		logger.debug("path : " + path);

		result.put("size", size);
		result.put("count", count);
		result.put("path", path);
		jo_in.put("files", result);
		closeHeader(request, response, jo_in);
		logger.debug("allFiles End");
		return Response.ok(jo_in, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Returns the directory listing of the given location as a JSON string.
	 * 
	 * @param path
	 *            Base64 encoded path of a file or directory; the default path if empty
	 * @param sort
	 *            sort key
	 * @param view
	 *            used in place of sort when sort is missing
	 * @param maxItems
	 *            number of returned items
	 * @param fileName
	 * @param filter
	 * @param onlyDirectory
	 *            "yes" to list directories only
	 * @param request
	 * @param response
	 * @return Reponse
	 */
	@Path("/files/{path:.*}")
	@GET
	@Produces("application/json")
	public Response infoFiles(@PathParam("path") String path, @QueryParam("sort") String sort,
			@QueryParam("view") String view, @QueryParam("maxItems") int maxItems,
			@QueryParam("fileName") String fileName, @QueryParam("search") String filter,
			@QueryParam("dir") String onlyDirectory, @Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		logger.info("/files/{path:.*} (start)");

		String uuid = pcloud.a.c.a_2.a(request);

		// sort falls back to view, then to empty. An empty sort is not in the accepted list below,
		// so it becomes RECENT.
		if (sort == null || sort.isEmpty()) {
			if (view == null || view.isEmpty()) {
				sort = "";
			} else {
				sort = view;
			}
		}

		logger.debug("path     : " + path);
		logger.debug("sort     : " + sort);
		logger.debug("dir      : " + onlyDirectory);
		logger.debug("maxItems : " + maxItems);
		logger.debug("fileName : " + fileName);
		logger.debug("search   : " + filter);
		logger.debug("device   : " + request.getRemoteHost());

		String filterResult = "OK";
		Boolean isZFS_client = false;

		try {

			// maxItems is a primitive int, so a request without it arrives as 0 and is rejected
			// with -605341 before sort is examined.
			if (maxItems == 0) { // view, maxItems
				logger.error("view and maxItems are mandatory parameter.");
				filterResult = "-605341";

			} else {
				// Sort names outside the seven listed, compared ignoring case, are replaced by
				// RECENT rather than rejected. The a.h.a_2.a check then runs on the replaced
				// value.
				if (!(sort.equalsIgnoreCase("RECENT") || sort.equalsIgnoreCase("OLD")
						|| sort.equalsIgnoreCase("FILE_TYPE") || sort.equalsIgnoreCase("ATOZ")
						|| sort.equalsIgnoreCase("ZTOA") || sort.equalsIgnoreCase("ASC_SIZE")
						|| sort.equalsIgnoreCase("DESC_SIZE"))) {
					sort = "RECENT";
				}
				if (!a.h.a_2.a("files", sort)) {
					logger.error("sort param is invalid : " + sort);
					filterResult = "-605340";
				} else if (maxItems < -300 || maxItems > 300) {
					// limit of returned items
					logger.error("maxItems is invalid : " + maxItems);
					// maxItems may be negative: any value from -300 to 300 passes, for example -50
					// or 300, while 301 or -301 gives -605342.
					filterResult = "-605342";
				}
			}
			if (!filterResult.equals("OK")) {

				JSONObject result = new JSONObject();
				result.put("result", filterResult);
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			String location;
			// A path that is empty once spaces are removed falls back to the uuid's save folder.
			// Otherwise it is Base64 text decoded as UTF-8, and either way the result is trimmed.
			if (path != null && path.replace(" ", "").length() > 0) {
				location = new String(Base64.decodeBase64(path), "UTF-8");
			} else {
				location = pcloud.a.g.FileSelections.saveFolder(uuid);
				logger.info("Using default path: " + location);
			}
			location = location.trim();
			logger.info("PATH: " + location);

			String search_re = "";
			String dir_re = "all";
			String filename_re = "";

			if (fileName != null) {
				filename_re = fileName;
			}

			if (filter != null) {
				search_re = filter;
			}

			// Only yes, ignoring case, limits the listing to directories; any other dir value
			// lists everything.
			if ("yes".equalsIgnoreCase(onlyDirectory)) {
				dir_re = "dir";
			}

			logger.debug("search_re : " + search_re);
			logger.debug("dir_re : " + onlyDirectory);
			logger.debug("fileName_re : " + filename_re);

			File folder = new File(location);
			// Existence is checked before the access check, so a missing folder gives -605343 with
			// 404 whatever the traversal setting.
			if (!folder.exists()) {

				JSONObject result = new JSONObject();
				result.put("result", "-605343");
				closeHeader(request, response, result);

				return n.a(Response.Status.NOT_FOUND, result, MediaType.APPLICATION_JSON).build();
			}

			// with folder traversal off, only the shared file folder may be listed
			if (uuid != null) {

				// The shared-folder check runs only when a uuid was found. A folder outside it
				// answers 404 with -705342, the same code an empty listing gets below, though that
				// one is sent with 400.
				if (outsideFileFolder(uuid, folder)) {

					JSONObject result = new JSONObject();
					result.put("result", "-705342");
					closeHeader(request, response, result);

					return n.a(Response.Status.NOT_FOUND, result, MediaType.APPLICATION_JSON).build();
				}
			}
			if (uuid != null) {
				// With a uuid, c(location, uuid) becomes the isZFS_client flag for readDirectory;
				// without one it stays false.
				isZFS_client = pcloud.a.c.a_2.c(location, uuid);
			}
			String fileList = Directory.readDirectory(location, filename_re, maxItems, search_re, sort,
					isZFS_client, dir_re.equals("dir"));

			// An empty string or the text of an empty JSON object from readDirectory counts as no
			// result and gives -705342 with 400. Otherwise the raw string is the 200 body.
			if (fileList.isEmpty() || fileList.equals(new JSONObject().toString())) {

				JSONObject result = new JSONObject();
				result.put("result", "-705342");
				closeHeader(request, response, result);

				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON)
						.build();
			}

			logger.info("/files/{path:.*} (end)");
			return Response.ok(fileList, MediaType.APPLICATION_JSON).build();

		} catch (Exception e) {
			// An exception whose message is exactly ManyFileList gives -705341; any other
			// exception, including a decoding or listing failure, gives -705340. Both are sent
			// with 400.
			if ("ManyFileList".equals(e.getMessage())) {
				logger.error(e.getMessage(), e);
				JSONObject result = new JSONObject();
				result.put("result", "-705341");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			} else {
				logger.error(e.getMessage(), e);
				JSONObject result = new JSONObject();
				result.put("result", "-705340");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}
		}

	}

	/**
	 * 
	 * @param jo_file
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/files/delete")
	@POST
	@Produces("application/json")
	public Response deleteFiles(JSONObject jo_file, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("deleteFiles Start");
		try {
			// status, items and path must all be present; the values are read only after this
			// check.
			if (!jo_file.has("status") || !jo_file.has("items") || !jo_file.has("path")) {
				logger.error("status, items and path are mandatory parameters.");
				return errorResponse("-605321", 400, request, response);
			}
			String status = jo_file.getString("status");
			String path = jo_file.getString("path");
			JSONArray ja_item = jo_file.getJSONArray("items");
			logger.debug("status :" + status);
			logger.debug("path   :" + path);
			logger.debug("items  :" + ja_item.toString());

			// status must be INCLUDE or EXCLUDE ignoring case, INCLUDE needs at least one item,
			// and path must be non-empty. EXCLUDE with an empty items array passes.
			if ((!"INCLUDE".equalsIgnoreCase(status) && !"EXCLUDE".equalsIgnoreCase(status))
					|| ("INCLUDE".equalsIgnoreCase(status) && ja_item.length() <= 0) || path.isEmpty()) {
				logger.error("Parameter Error");
				return errorResponse("-605322", 400, request, response);
			}

			if (path.isEmpty()) {
				logger.error("Parameter Error");
				return errorResponse("-605320", 400, request, response);
			}

			// FileSelections.files turns the body's status, items and path into the concrete files
			// to delete. An empty list ends with -705320 and 406 before anything is touched.
			List<File> fileList = pcloud.a.g.FileSelections.files(jo_file);
			logger.debug("fileList : " + fileList);
			logger.debug("fileList : " + fileList.size());

			if (fileList == null || fileList.isEmpty()) {
				logger.error("fileList is empty.");
				JSONObject result = new JSONObject();
				result.put("result", "-705320");
				result.put("fileName", "");
				result.put("numOfUndeleted", 0);
				closeHeader(request, response, result);
				return n.a(Response.Status.NOT_ACCEPTABLE, result, MediaType.APPLICATION_JSON).build();

			}

			int delCnt = 0;
			logger.debug("file : " + fileList.toString());

			// Files under these system locations are never passed to delete; they go into the
			// failure list instead.
			ArrayList<String> rootPath = new ArrayList<String>();

			// On Windows the protected roots come from SystemFolders, uppercased, and null or
			// empty entries are skipped, so the list may hold fewer than four.
			if (OS.getType() == OS.OSType.Windows) {
				String systemRoot = SystemFolders.systemRoot();
				if (systemRoot != null && !systemRoot.isEmpty()) {
					rootPath.add(systemRoot.toUpperCase());
				}
				String windir = SystemFolders.windowsFolder();
				if (windir != null && !windir.isEmpty()) {
					rootPath.add(windir.toUpperCase());
				}
				String programFiles = SystemFolders.programFiles();
				if (programFiles != null && !programFiles.isEmpty()) {
					rootPath.add(programFiles.toUpperCase());
				}
				String programFiles_x86 = SystemFolders.programFilesX86();
				if (programFiles_x86 != null && !programFiles_x86.isEmpty()) {
					rootPath.add(programFiles_x86.toUpperCase());
				}
			} else {
				// On other systems a fixed list of roots is used, matched below by string prefix,
				// so /opt matches /opt/app and also /optdata.
				rootPath.add("/opt");
				rootPath.add("/tmp");
				rootPath.add("/var");
				rootPath.add("/etc");
				rootPath.add("/Applications");
				rootPath.add("/cores");
				rootPath.add("/Network");
				rootPath.add("/System");
				rootPath.add("/sbin");
				rootPath.add("/Library");
				rootPath.add("/private");
				rootPath.add("/bin");
				rootPath.add("/usr");
				rootPath.add("/dev");
				rootPath.add("/net");
			}

			ArrayList<String> failedArr = new ArrayList<String>();
			
			for (File file : fileList) {

				String path_ = file.getPath();
				boolean isSystem = false;

				if (OS.getType() == OS.OSType.Windows) {

					// On Windows both sides are uppercased and the test is contains, so a
					// protected root anywhere in the path marks the file as a system file,
					// whatever its case.
					path_ = path_.toUpperCase();
					for (String rPath : rootPath) {
						if (path_.contains(rPath)){
							isSystem = true;
							break;
						}
					}
				} else {
					for (String rPath : rootPath) {
						if (path_.startsWith(rPath)) {
							isSystem = true;
							break;
						}
					}
				}
				// delete runs only for non-system files; a system file or a false from delete adds
				// failedName(file) to the failure list.
				if (!isSystem && fileManager.delete(file)) {
					logger.debug(file + " 삭제 성공");
					delCnt++;
				} else {
					failedArr.add(fileManager.failedName(file));
				}
			}

			// Only the first failed name is reported. numOfUndeleted is list size minus deletions,
			// e.g. 5 files with 3 deleted gives 2, sent with 406.
			if (failedArr.size() > 0) {
				JSONObject result = new JSONObject();
				result.put("result", "-705321");
				result.put("fileName", failedArr.get(0));
				result.put("numOfUndeleted", fileList.size() - delCnt);
				closeHeader(request, response, result);
				return n.a(Response.Status.NOT_ACCEPTABLE, result, MediaType.APPLICATION_JSON).build();

			} else {
				JSONObject result = new JSONObject();
				result.put("result", "OK");
				closeHeader(request, response, result);
				logger.info("deleteFiles : End of Update DB ");
				return Response.ok(result, MediaType.APPLICATION_JSON).build();
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
			return errorResponse("-705320",
					Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}

	}

	/**
	 * Size and count of the files selected for deletion
	 * 
	 * @param js_in
	 * @param response
	 * @param request
	 * @return Response
	 */
	@Path("/files.info")
	@POST
	@Produces("application/json")
	public Response getInfo(JSONObject js_in, @Context HttpServletResponse response,
			@Context HttpServletRequest request) {
		logger.info("getInfo Start");
		JSONObject result = new JSONObject();

		try {

			if (!js_in.has("status") || !js_in.has("items") || !js_in.has("path")) {
				logger.error("status, items and path are mandatory parameters.");
				result.put("result", "-605331");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			logger.debug("status :" + js_in.get("status"));
			logger.debug("items :" + js_in.get("items"));
			logger.debug("path :" + js_in.get("path"));
			String status = js_in.getString("status");
			String path = js_in.getString("path");
			// The empty branch is the accepted case; an all-whitespace path gives -605330.
			if (path.trim().length() > 0) {

			} else {
				logger.error("Parameter Error");
				result.put("result", "-605330");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			// status is checked by a.h.a_2.a with the files.info key, after path, so a bad status
			// with a blank path reports the path code.
			if (!a.h.a_2.a("files.info", status)) {
				logger.error("Parameter Error");
				return errorResponse("-605332", 400, request, response);
			}

			List<File> fileList = pcloud.a.g.FileSelections.files(js_in);
			long size = 0;
			long count = 0;
			logger.debug("fileList : " + fileList);
			logger.debug("fileList : " + fileList.size());

			// Without search text every selected file counts. Otherwise only files whose
			// lower-cased name contains the lower-cased text count, e.g. Pic counts my_picture.jpg
			// but not image.png. An empty search that reaches the else branch still counts every
			// file, since every name contains the empty string.
			String search = js_in.optString("search", "");
			if (search == null || search == "") {
				for (int i = 0; i < fileList.size(); i++) {
					size += fileList.get(i).length();
					count++;
				}
			} else {
				String fileName;
				for (int i = 0; i < fileList.size(); i++) {
					fileName = fileList.get(i).getName();
					fileName = fileName.toLowerCase();
					if (fileName.contains(search.toLowerCase())) {
						size += fileList.get(i).length();
						count++;
					}
				}
			}
			logger.debug("size : " + size);
			logger.debug("count : " + count);
			result.put("size", size);
			result.put("count", count);
			closeHeader(request, response, result);

		} catch (Exception e) {
			logger.error(e.getMessage());
			return errorResponse("-705330", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
		logger.debug("getInfo End");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Creates a folder
	 * 
	 * @return Response
	 */
	@Path("/files/mkdir")
	@PUT
	@Produces("application/json")
	public Response mkdir(@QueryParam("loc") String location, @QueryParam("dir") String dirName,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/files/mkdir (start)");
		// loc and dir are both required and neither may be empty; here they are plain text, unlike
		// the POST variant.
		if (location == null || location.isEmpty() || dirName == null || dirName.isEmpty()) {
			logger.error("loc or dir is mandatory parameter.");
			JSONObject result = new JSONObject();
			result.put("result", "-605350");
			closeHeader(request, response, result);
			return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		try {
			// Only dirName is trimmed; location is used as sent.
			dirName = dirName.trim();

			File file = new File(location, dirName);
			// with folder traversal off, folders are made only in the shared file folder
			String uuid = pcloud.a.c.a_2.a(request);
			// The check resolves .. and links, so with traversal OFF, loc=/share/files with
			// dir=../x is refused with -605354, while dir=sub passes.
			if (outsideFileFolder(uuid, file)) {
				JSONObject result = new JSONObject();
				result.put("result", "-605354");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			// An existing directory returns -605352 with status 200 rather than 400; an existing
			// regular file with that name gives -605353 with 400.
			if (file.exists()) {
				if (file.isDirectory()) {
					JSONObject result = new JSONObject();
					result.put("result", "-605352");
					closeHeader(request, response, result);
					return Response.ok(result, MediaType.APPLICATION_JSON).build();
				} else {
					logger.error(dirName + " is filename");
					JSONObject result = new JSONObject();
					result.put("result", "-605353");
					closeHeader(request, response, result);
					return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}

			} else {
				// mkdir makes only the last level, so a missing parent folder makes it return
				// false and the reply is -605354.
				boolean mkdirs = file.mkdir();

				if (!mkdirs) {
					logger.error("Fail to create folder");
					JSONObject result = new JSONObject();
					result.put("result", "-605354");
					closeHeader(request, response, result);

					return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();

				} else {
					JSONObject result = new JSONObject();
					result.put("result", "OK");
					closeHeader(request, response, result);
					logger.info("/files/mkdir (end)");
					return Response.ok(result, MediaType.APPLICATION_JSON).build();
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
			JSONObject result = new JSONObject();
			result.put("result", "-605351");
			closeHeader(request, response, result);

			return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
	}

	/**
	 * Creates a folder; location and name are Base64 encoded
	 * 
	 * @param loc
	 *            Based64EncodeURLSafe
	 * @param dir
	 *            Based64EncodeURLSafe
	 * @param request
	 * @param response
	 */
	@Path("/files/mkdir")
	@POST
	@Produces("application/json")
	public Response mkdirForDMSSetting(@QueryParam("loc") String loc, @QueryParam("dir") String dir,
			@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		logger.info("/files/mkdir (start)");

		// loc and dir are trimmed, then decoded as Base64 with UTF-8. A missing parameter is null,
		// so trim throws NullPointerException before the try below.
		String location = new String(Base64.decodeBase64(loc.trim()), "UTF-8");
		String dirName = new String(Base64.decodeBase64(dir.trim()), "UTF-8");

		if (location.isEmpty() || dirName.isEmpty()) {
			logger.error("loc is mandatory parameter.");
			JSONObject result = new JSONObject();
			result.put("result", "-605350");
			closeHeader(request, response, result);
			return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		try {
			// Unlike the PUT variant, the decoded dirName is not trimmed, so spaces kept in the
			// encoded name stay in the folder name.
			File file = new File(location, dirName);
			// with folder traversal off, folders are made only in the shared file folder
			String uuid = pcloud.a.c.a_2.a(request);
			if (outsideFileFolder(uuid, file)) {
				JSONObject result = new JSONObject();
				result.put("result", "-605354");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			if (file.exists()) {
				if (file.isDirectory()) {
					JSONObject result = new JSONObject();
					result.put("result", "-605352");
					closeHeader(request, response, result);
					return Response.ok(result, MediaType.APPLICATION_JSON).build();
				} else {
					logger.error(dirName + " is filename");
					JSONObject result = new JSONObject();
					result.put("result", "-605353");
					closeHeader(request, response, result);
					return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}

			} else {
				boolean mkdirs = file.mkdir();

				if (!mkdirs) {
					logger.error("Fail to create folder");
					JSONObject result = new JSONObject();
					result.put("result", "-605354");
					closeHeader(request, response, result);

					return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();

				} else {
					JSONObject result = new JSONObject();
					result.put("result", "OK");
					closeHeader(request, response, result);
					logger.info("/files/mkdir (end)");
					return Response.ok(result, MediaType.APPLICATION_JSON).build();
				}

			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			JSONObject result = new JSONObject();
			result.put("result", "-605351");
			closeHeader(request, response, result);

			return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
	}

	/**
	 * 
	 * @Method Name : myComputer
	 * @Description : myComputer Method
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/files/mycomputer")
	@GET
	@Produces("application/json")
	public Response getMyComputer(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/files/mycomputer (start)");
		// roots(true, false) supplies the entries. path is the fixed marker mycomputer, isRoot is
		// the string false, and dirRevision is the current time, so it changes on every call.
		List<?> roots = pcloud.a.g.LocalFiles.roots(true, false);
		JSONObject info = new JSONObject();

		info.put("file", roots);
		info.put("totalCount", roots.size());
		info.put("path", "mycomputer");
		info.put("isRoot", "false");
		info.put("dirRevision", System.currentTimeMillis());

		logger.info("/files/mycomputer (end)");
		return Response.ok(info, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Lists the files of a folder selected by status and items
	 * 
	 * @param js
	 * @param response
	 * @param request
	 * @return Response
	 */
	@Path("/files/list.meta")
	@POST
	@Produces("application/json")
	public Response getListMeta(JSONObject js, @Context HttpServletResponse response, @Context HttpServletRequest request) {
		logger.info("/files/list.meta : getListMeta Start");

		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject result = new JSONObject();

		try {
			if (!js.has("status") || !js.has("items") || !js.has("path")) {
				logger.error("status, items and path are mandatory parameters.");
				result.put("result", "-705361");
				closeHeader(request, response, result);
				return n.a(Response.Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			logger.debug("status :" + js.get("status"));
			logger.debug("items :" + js.get("items"));
			logger.debug("path :" + js.get("path"));

			// The whole folder is read with no item limit, sorted RECENT, using the optional
			// search text, with files and directories both listed.
			int maxItems = Integer.MAX_VALUE;
			String status = js.getString("status");
			String fileName = "";
			String search = js.has("search") ? js.getString("search"):"";
			String sort = "RECENT";
			String dir = "all";

			JSONArray items = js.getJSONArray("items");
			// path is Base64 text decoded as UTF-8. The traversal check then runs on that decoded
			// path, so a folder outside the shared file folder answers 404 when traversal is OFF.
			String path = new String(Base64.decodeBase64(js.getString("path").trim()), "UTF-8");
			// with folder traversal off, only the shared file folder may be listed
			if (outsideFileFolder(uuid, new File(path))) {
				result.put("result", "-705342");
				closeHeader(request, response, result);
				return n.a(Response.Status.NOT_FOUND, result, MediaType.APPLICATION_JSON).build();
			}
			String readDir = Directory.readDirectory(path, fileName, maxItems, search,
					sort, pcloud.a.c.a_2.c(path, uuid), dir.equals("dir"));

			// The listing is parsed again; each files entry is itself JSON text and is parsed per
			// file below. A missing files key counts as an empty list.
			JSONObject jsonObject = new JSONObject(readDir);
			JSONArray ja_files = jsonObject.has("files") ? jsonObject.getJSONArray("files"): new JSONArray();

			JSONArray ja_return = new JSONArray();
			// INCLUDE keeps files whose name equals one of the items ignoring case and skips
			// directories. A name listed twice in items is added twice.
			if ("INCLUDE".equalsIgnoreCase(status)) {
				for (int i = 0; i < ja_files.length(); i++) {
					String fileText = ja_files.getString(i);
					JSONObject js_file = new JSONObject(fileText);
					String name = js_file.get("name").toString();

					if (js_file.get("isDirectory").toString().equalsIgnoreCase("true")) {
						continue;
					} else {
						for (int j = 0; j < items.length(); j++) {
							if (name.equalsIgnoreCase(items.getString(j))) {
								JSONObject fileItem = new JSONObject();
								fileItem.put("uri", "contents/file/" + js_file.get("uri"));
								fileItem.put("fileName", js_file.get("name"));
								fileItem.put("mtime", js_file.get("mtime"));
								fileItem.put("size", js_file.get("fileSize"));
								ja_return.put(fileItem);
							}
						}
					}
				}
			} else {
				// Any status other than INCLUDE removes every entry named in items, then drops
				// directories, so the result is all the folder's files except the named ones.
				List<String> files = new ArrayList<String>();
				for (int i = 0; i < ja_files.length(); i++) {
					files.add(ja_files.getString(i));
				}

				Iterator<String> iter = files.iterator();
				while (iter.hasNext()) {
					String temp = iter.next();
					for (int i = 0; i < items.length(); i++) {
						if (new JSONObject(temp).get("name").toString().equalsIgnoreCase(items.getString(i))) {
							iter.remove();
							break;
						}
					}
				}

				for (String s : files) {
					JSONObject js_file = new JSONObject(s);
					if (js_file.get("isDirectory").toString().equalsIgnoreCase("true")) {
						continue;
					} else {
						JSONObject fileItem = new JSONObject();
						fileItem.put("uri", "contents/file/" + js_file.get("uri"));
						fileItem.put("fileName", js_file.get("name"));
						fileItem.put("mtime", js_file.get("mtime"));
						fileItem.put("size", js_file.get("fileSize"));
						ja_return.put(fileItem);
					}
				}
			}

			long totalFileSize = 0;
			long totalFileCnt = 0;
			// More than 4000 files gives an empty answer with -704403 and 406, checked before any
			// size is summed.
			if (ja_return.length() > 4000) {
				result.put("count", 0);
				result.put("size", 0);
				result.put("items", new JSONArray());
				result.put("result", "-704403");
				closeHeader(request, response, result);
				return n.a(Response.Status.NOT_ACCEPTABLE, result, MediaType.APPLICATION_JSON).build();
			}

			// Sizes are summed with Long.parseLong of each size text, e.g. 100 and 250 give 350.
			// totalFileCnt is set inside the loop, so it stays 0 when the list is empty.
			for (int i = 0; i < ja_return.length(); i++) {
				String fileText = ja_return.get(i).toString();
				JSONObject js_file = new JSONObject(fileText);
				totalFileSize = totalFileSize + Long.parseLong(js_file.get("size").toString());
				totalFileCnt = ja_return.length();
			}

			result.put("count", totalFileCnt);
			result.put("size", totalFileSize);
			result.put("items", ja_return);

			closeHeader(request, response, result);

		} catch (Exception e) {
			// Any failure, including a bad Base64 path, bad JSON or an unparsable size, gives zero
			// totals, an empty items array, -604400 and 500.
			result.put("count", 0);
			result.put("size", 0);
			result.put("items", new JSONArray());
			result.put("result", "-604400");
			closeHeader(request, response, result);
			return n.a(Response.Status.INTERNAL_SERVER_ERROR, result, MediaType.APPLICATION_JSON).build();
		}

		logger.debug("getInfo End");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @return JSONObject
	 */
	@Path("/media")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getContentTotal(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("getContentTotal(ENTER)");

		String uuid = pcloud.a.c.a_2.a(request);
		// database is the pcloud.c.b_2 instance for the uuid; the refresh block below calls d() on
		// the same lookup.
		pcloud.c.b_2 database = pcloud.c.b_2.a(uuid);
		synchronized (refreshPending) {
			if (refreshPending) {
				refreshPending = false;
				pcloud.c.b_2.a(uuid).d();
			}
		}

		response.setCharacterEncoding("UTF-8");
		JSONObject result = new JSONObject();
		JSONObject music = new JSONObject();
		// Each count is the number of entries under that kind's root, and each size is totalBytes
		// for the kind: EntryKind d is sent as music, c as video and b as photo.
		int musicCount = database.root(pcloud.a.b.EntryKind.d).entries().size();
		music.put("count", musicCount);
		music.put("size", database.totalBytes(pcloud.a.b.EntryKind.d));

		JSONObject video = new JSONObject();
		int videoCount = database.root(pcloud.a.b.EntryKind.c).entries().size();
		video.put("count", videoCount);
		video.put("size", database.totalBytes(pcloud.a.b.EntryKind.c));
		JSONObject photo = new JSONObject();
		int photoCount = database.root(pcloud.a.b.EntryKind.b).entries().size();
		photo.put("count", photoCount);
		photo.put("size", database.totalBytes(pcloud.a.b.EntryKind.b));


		JSONObject savefolder;
		String music_path;
		String photo_path;
		String video_path;
		try {
			// Save folder paths come from folders.savefolders in the uuid's settings JSON. If any
			// of the three is missing, all three fall back to empty strings.
			JSONObject jsonObj = pcloud.a.c.a_2.b(uuid);
			savefolder = jsonObj.getJSONObject("folders").getJSONObject("savefolders");
			music_path = savefolder.getString("music");
			video_path = savefolder.getString("video");
			photo_path = savefolder.getString("photo");
		} catch (JSONException e) {
			logger.error("Fail to read folders jsonobject.");
			music_path = "";
			video_path = "";
			photo_path = "";
		}

		music.put("path", music_path);
		video.put("path", video_path);
		photo.put("path", photo_path);

		result.put("music", music);
		result.put("photo", photo);
		result.put("video", video);
		closeHeader(request, response, result);
		return result;
	}

	@Path("/media/revision")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getRevision(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("getRevision(ENTER)");

		String uuid = pcloud.a.c.a_2.a(request);
		pcloud.c.b_2 database = pcloud.c.b_2.a(uuid);

		response.setCharacterEncoding("UTF-8");
		JSONObject result = new JSONObject();
		// Each revision is a(...) on the uuid's database with a pcloud.c.f constant: e as
		// mdbRevision, a as photoRevision, b as videoRevision and c as musicRevision.
		result.put("mdbRevision", database.a(pcloud.c.f.e));
		result.put("photoRevision", database.a(pcloud.c.f.a));
		result.put("videoRevision", database.a(pcloud.c.f.b));
		result.put("musicRevision", database.a(pcloud.c.f.c));
		closeHeader(request, response, result);
		return result;
	}

	/**
	 * GET Thumbnail for Contens
	 * 
	 * @param id
	 *            content Identifier
	 * @param resize
	 * @param response
	 * @return Response
	 */
	@Path("/media/thumbnail/{id}")
	@GET
	public Response getThumbnailFile(@PathParam("id") String id, @QueryParam("resize") String resize,
			@QueryParam("rotation") String rotation, @QueryParam("orientation") String o_param,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.debug("/media/thumbnail/{contentsId} (start)");
		String uuid = pcloud.a.c.a_2.a(request);

		synchronized (refreshPending) {
			if (refreshPending) {
				refreshPending = false;
				pcloud.c.b_2.a(uuid).d();
			}
		}

		try {
			// The entry is first looked up with e(id) on the uuid's database. If absent, a new
			// object is filled by the static a(id, thumb), and false from that ends with a bare
			// 404.
			pcloud.a.b.o thumb = (pcloud.a.b.o) pcloud.c.b_2.a(uuid)
					.e(id);
			if (thumb == null) {
				logger.error("Thumbnail is null : " + id + ". Search DB");
				thumb = new pcloud.a.b.o();
				boolean ret = pcloud.c.b_2.a(id, thumb);
				if (!ret) {
					logger.error("** GetThumbnail : Item is null : " + id);
					return Response.status(Response.Status.NOT_FOUND).build();
				}
			}

			// rotationAngle stays 0 unless rotation is ON and a non-zero orientation was sent. A
			// non-numeric orientation makes parseDouble throw, which the outer catch turns into
			// 404.
			int rotationAngle = 0;
			double orientation = 0.0;

			if (rotation == null || rotation.isEmpty()) {
				rotation = "OFF";
			}
			if (o_param != null && !o_param.isEmpty()) {
				orientation = Double.parseDouble(o_param);
			}
			// When applied, the angle is minus thumb.M(), e.g. an M() of 90 gives -90; the
			// orientation value itself only decides whether rotation applies.
			if (thumb != null && orientation != 0.0) {
				if (rotation.equals("ON")) {
					rotationAngle = rotationAngle - thumb.M();
				}
			}

			// ETag handling
			String tag = a.h.a_2.n(id + thumb.j());
			// The ETag is n() of the id joined with thumb.j(). A matching If-None-Match sends 304
			// through the servlet response with Age 0 and the tag, and no image.
			String tag_client = request.getHeader("If-None-Match");
			if (tag_client != null && tag_client.equals(tag)) {
				response.setHeader("Age", "0");
				response.setHeader("ETag", tag);
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return Response.status(Response.Status.NOT_MODIFIED).build();
			}

			// The ETag header and JPEG content type are set before the stream is opened, so they
			// are present even when the image turns out to be missing.
			response.addHeader("ETag", tag);
			response.setContentType("image/jpeg");
			try {
				OutputStream os = response.getOutputStream();
				// The image bytes come from i(id); a null stream gives 404 before anything is
				// written.
				InputStream is = pcloud.c.b_2.i(id);
				if (is == null) {
					return Response.status(Response.Status.NOT_FOUND).build();
				}

				try {
					// resize has the form WIDTHxHEIGHT, e.g. 200x150. Each side is capped at 3000,
					// so 5000x100 becomes 3000x100. A value that does not split into two parts, or
					// has a zero side, falls through to sending the original bytes.
					if (resize != null && !resize.isEmpty()) {
						String[] splitedResize = resize.split("x");

						// A scaled image is written directly to the servlet output by ImageScaler,
						// using the angle and the a.h.a_2.r value of thumb.u(), and the handler
						// returns before the plain copy below.
						if (2 == splitedResize.length) {
							int limitWH = 3000;
							int nWidth = Integer.parseInt(splitedResize[0]);
							int nHeight = Integer.parseInt(splitedResize[1]);
							nWidth = nWidth > limitWH ? limitWH : nWidth;
							nHeight = nHeight > limitWH ? limitWH : nHeight;
							if (0 != nWidth && 0 != nHeight) {
								pcloud.a.l.ImageScaler.scale(is, os, nWidth, nHeight, a.h.a_2.r(thumb.u()), rotationAngle);
								is.close();
								logger.debug("/media/thumbnail/{contentsId} (end - resize)");
								return Response.ok().build();
							} else {
								logger.error("Resize param error for the contents (ID:" + id + ", Resize:" + resize
										+ ")");
							}
						}
					}
				} catch (Exception ex) {
					// If parsing or scaling throws, the stream is closed and opened again so the
					// original image can be sent by the copy below.
					logger.error(ex.getMessage(), ex);
					is.close();
					is = pcloud.c.b_2.i(id);
				}

				try {
					if (is == null) {
						logger.error("Stream is null");
						return Response.status(Response.Status.NOT_FOUND).build();
					}
					int sendByte;
					byte[] buffer = new byte[32768];
					// Bytes are copied in 32 KB chunks with a flush after each; the finally block
					// closes both streams whether the copy succeeds or fails.
					while ((sendByte = is.read(buffer)) != -1) {
						os.write(buffer, 0, sendByte);
						os.flush();
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage());
					return Response.status(Response.Status.NOT_FOUND).build();
				} finally {

					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
				}

			} catch (Exception ex) {
				logger.error(ex.getMessage());
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			// For a Connection: close request, Content-Length 0 is set once the body has already
			// been written and the stream closed.
			String clientConn = request.getHeader("Connection");
			if (clientConn != null) {
				if ("close".equalsIgnoreCase(clientConn)) {
					response.setContentLength(0);
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		logger.debug("/media/thumbnail/{contentsId} (end)");
		return Response.ok().build();
	}

	/**
	 * Get url as a reference (/fileID)
	 * 
	 * @param str
	 *            {"file":"music:222"}
	 * @return JSONObject with url and totalCount
	 */
	@Path("/media/fileid")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getFileId(String str, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		String uuid = pcloud.a.c.a_2.a(request);

		response.setCharacterEncoding("UTF-8");
		// A null or empty body answers 200 with an empty object rather than an error code.
		if (str == null || str.isEmpty()) {
			JSONObject result = new JSONObject();
			closeHeader(request, response, result);
			return result;
		}

		try {
			JSONObject jsonObj = new JSONObject(str);
			String fileId = jsonObj.getString("file");
			// The url comes from g(fileId) on the uuid's database, and totalCount is fixed at 1
			// because a single id is looked up.
			String url = pcloud.c.b_2.a(uuid).g(fileId);
			JSONObject dataJson = new JSONObject();
			dataJson.put("url", url);
			dataJson.put("totalCount", 1);
			closeHeader(request, response, dataJson);
			return dataJson;
		} catch (Exception e) {
			// Any failure, such as a body without file or an invalid JSON body, is logged and
			// answered with an empty object and status 200.
			logger.error(e.getMessage(), e);
		}

		JSONObject errorJson = new JSONObject();
		closeHeader(request, response, errorJson);
		return errorJson;
	}

	/**
	 * Lists the ids of the contents matching the given condition
	 * 
	 * @param str
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/media/list")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getList(String str, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		String uuid = pcloud.a.c.a_2.a(request);

		JSONArray jsonArray = new JSONArray();
		JSONObject ret_nodata = new JSONObject();
		try {
			JSONObject jsonObj = new JSONObject(str);
			// The validator returns OK or an error code; a code is sent as result with 400.
			String checkResult = pcloud.a.j.MediaSelectionValidator.instance().validate(jsonObj, "list");
			if (!checkResult.equals("OK")) {
				ret_nodata.put("result", checkResult);
				closeHeader(request, response, ret_nodata);
				return n.a(Response.Status.BAD_REQUEST, ret_nodata, MediaType.APPLICATION_JSON).build();
			}

			// Each selected item is reduced to its e() value, in the order the selection returns;
			// the list is cleared once copied.
			ArrayList contentItems = pcloud.a.h.SelectionFiles.files(jsonObj, uuid);
			for (int i = 0; i < contentItems.size(); i++) {
				jsonArray.put(((pcloud.a.b.o) contentItems.get(i)).e());
			}
			contentItems.clear();
		} catch (JSONException e) {
			ret_nodata.put("result", "-6043E0");
			closeHeader(request, response, ret_nodata);
			return n.a(Response.Status.INTERNAL_SERVER_ERROR, ret_nodata, MediaType.APPLICATION_JSON).build();
		}
		// For Connection: close, the length is the UTF-8 size of the array printed with indent 2,
		// the same form closeHeader uses for objects.
		if ("close".equalsIgnoreCase(request.getHeader("Connection")))
			response.setContentLength(jsonArray.toString(2).getBytes(StandardCharsets.UTF_8).length);
		return Response.ok(jsonArray).build();
	}

	/**
	 * Summary {count, size} of the contents matching the given condition
	 * 
	 * @param str
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/media/list.info")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getListInfo(String str, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/media/list.info (start)");

		String uuid = pcloud.a.c.a_2.a(request);
		long totalSize = 0;

		try {
			JSONObject jsonObject = new JSONObject(str);
			String checkResult = pcloud.a.j.MediaSelectionValidator.instance().validate(jsonObject, "list.info");
			if (!checkResult.equals("OK")) {
				JSONObject errorJson = new JSONObject();
				errorJson.put("count", 0);
				errorJson.put("size", 0L);
				errorJson.put("result", checkResult);
				closeHeader(request, response, errorJson);
				return n.a(Response.Status.BAD_REQUEST, errorJson, MediaType.APPLICATION_JSON).build();
			}

			// size adds v() over every selected item, e.g. items of 1000 and 2500 give 3500.
			ArrayList contentItems = pcloud.a.h.SelectionFiles.files(jsonObject, uuid);
			for (int i = 0; i < contentItems.size(); i++) {
				totalSize += ((pcloud.a.b.o) contentItems.get(i)).v();
			}

			JSONObject ret = new JSONObject();
			ret.put("count", contentItems.size());
			ret.put("size", totalSize);
			// An empty selection still answers 200, with count 0, size 0 and -6043F7 as result.
			if (contentItems.size() == 0) {
				ret.put("result", "-6043F7");
			}
			contentItems.clear();
			closeHeader(request, response, ret);

			logger.info("/media/list.info (end)");
			return Response.ok(ret, MediaType.APPLICATION_JSON).build();
		} catch (JSONException e) {
			JSONObject ret = new JSONObject();
			ret.put("count", 0);
			ret.put("size", totalSize);
			ret.put("result", "-6043F0");
			closeHeader(request, response, ret);
			return n.a(Response.Status.INTERNAL_SERVER_ERROR, ret, MediaType.APPLICATION_JSON).build();
		}

	}

	/**
	 * Paged list of the contents matching the given condition, starting at
	 * startId and going forward by maxItems (backward if negative)
	 * 
	 * @param str
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/media/list.meta")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getListMeta(String str, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/media/list.meta (start)");

		String uuid = pcloud.a.c.a_2.a(request);

		try {
			JSONObject jsonObject = new JSONObject(str);
			String checkResult = pcloud.a.j.MediaSelectionValidator.instance().validate(jsonObject, "list.meta");
			if (!checkResult.equals("OK")) {
				JSONObject ret_jsonObject = new JSONObject();
				ret_jsonObject.put("count", 0);
				ret_jsonObject.put("size", 0);
				ret_jsonObject.put("mtime", 0);
				ret_jsonObject.put("result", checkResult);
				closeHeader(request, response, ret_jsonObject);
				return n.a(Response.Status.BAD_REQUEST, ret_jsonObject, MediaType.APPLICATION_JSON).build();
			}

			// maxItems defaults to 4001 when absent. A positive value pages forward from startId,
			// and a negative one pages backward. backwardMaxItems asks for extra items before the
			// start when going forward, or after it when going backward.
			int maxItems = 4001;
			int backwardMaxItems = 0;
			if (jsonObject.has("maxItems"))
				maxItems = jsonObject.getInt("maxItems");

			if (jsonObject.has("backwardMaxItems"))
				backwardMaxItems = jsonObject.getInt("backwardMaxItems");

			String startId = "";
			if (jsonObject.has("startId"))
				startId = jsonObject.getString("startId");

			Boolean isLastPage = false;
			Boolean isFirstPage = false;
			JSONArray lastJsonarray = new JSONArray();

			ArrayList contentItems = pcloud.a.h.SelectionFiles.files(jsonObject, uuid);
			int totalCount = contentItems.size();
			long totalSize = 0;
			for (Object aContentItem : contentItems) {
				totalSize += ((pcloud.a.b.o) aContentItem).v();
			}
			int startItem = 0;
			int itemCount = 0;
			if (totalCount > 0) {

				int frontIndex = 0;
				int rearIndex = 0;

				// startId is matched ignoring case against each item's e(). When it is not found,
				// paging restarts at 0 with no extra items, and a negative maxItems becomes 0.
				if (!startId.isEmpty()) {
					Boolean searched = false;
					for (int i = 0; i < contentItems.size(); i++) {
						if (startId.equalsIgnoreCase(((p) contentItems.get(i)).e())) {
							startItem = i;
							searched = true;
							break;
						}
					}
					if (!searched) {
						startItem = 0;
						backwardMaxItems = 0;
						if (maxItems < 0)
							maxItems = 0;
					}
				} else {
					// Without startId the page starts at 0 and a negative maxItems is made
					// positive, so -20 reads the first 20 items.
					startItem = 0;
					maxItems = Math.abs(maxItems);
					backwardMaxItems = 0;
				}
				if (maxItems > 0) {
					if (backwardMaxItems <= 0) {
						// Forward case with extra items before the start: total 100, start 50,
						// maxItems 10, backward 5 gives front 45 and rear 5. Backward 80 is more
						// than the start, so the page begins at 0 with rear 50.
						frontIndex = startItem;
					} else if (startItem - backwardMaxItems < 0) {
						rearIndex = startItem;
						frontIndex = 0;
					} else {
						rearIndex = backwardMaxItems;
						frontIndex = startItem - backwardMaxItems;
					}

					// When the page reaches the end, it takes everything from front onward. For
					// example, total 55, front 45, maxItems 10, rear 5 sums to 60 >= 55, giving 10
					// items, 45 to 54. Otherwise it takes maxItems + rear, so 45 to 59 for a total
					// of 100.
					if (frontIndex + maxItems + rearIndex >= totalCount) {
						isLastPage = true;
						itemCount = totalCount - frontIndex;

					} else {
						itemCount = maxItems + rearIndex;
					}
				} else {

					// Backward case: rear is non-zero only when the extra items requested would
					// run past the end, and then equals what is left from the start. For example,
					// total 100, start 95, backward 10 gives rear 5.
					if (backwardMaxItems > 0 && backwardMaxItems + startItem > totalCount) {
						rearIndex = totalCount - startItem;
					}

					// A backward request from item 0 returns only the rear items and is the first
					// page; with no rear items it returns none.
					if (startItem == 0) {
						isFirstPage = true;
						frontIndex = 0;
						itemCount = rearIndex;

					} else {

						// A page that would begin before index 0 starts at 0 and takes start +
						// rear items. For example, start 5, maxItems -10 gives 5 - 10 + 1 = -4, so
						// items 0 to 4.
						if (startItem + maxItems + 1 < 0) {
							frontIndex = 0;
							itemCount = startItem + rearIndex;
						} else {

							// Otherwise the page starts at start + maxItems + 1 and includes the
							// start item. For example, start 50, maxItems -10 gives front 41 and
							// 10 items, 41 to 50, capped by what remains.
							frontIndex = startItem + maxItems + 1;
							itemCount = Math.min(Math.abs(maxItems) + rearIndex, totalCount - frontIndex);
						}
					}
				}

				// Both flags are recomputed from the final window; a page starting at 0 or
				// reaching the last item is marked even if the earlier branch did not mark it.
				if (frontIndex == 0)
					isFirstPage = true;

				if ((frontIndex + itemCount) >= contentItems.size())
					isLastPage = true;

				int startCount = 0;
				logger.debug("startItem[" + startCount + "],count[" + itemCount + "]");
				// index carries each item's position in the full selection, so clients can request
				// the next page from it.
				for (int i = frontIndex; i < (itemCount + frontIndex); i++) {
					pcloud.a.b.o contentsItem = (pcloud.a.b.o) contentItems.get(i);
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("id", contentsItem.e());
					jsonObj.put("thumbnailUri", contentsItem.f());
					jsonObj.put("uri", contentsItem.G());
					jsonObj.put("fileName", contentsItem.t());
					jsonObj.put("mtime", contentsItem.x());
					jsonObj.put("index", i);
					jsonObj.put("size", contentsItem.v());

					// Only items of EntryKind b get an orientation field, read from M().
					if (contentsItem.O() == pcloud.a.b.EntryKind.b) {
						jsonObj.put("orientation", contentsItem.M());
					}

					lastJsonarray.put(jsonObj);
				}
			}

			JSONObject jsonObjOut = new JSONObject();
			// The over-4000 check runs after the page is built and looks at the total count, not
			// the page size. It replaces the whole answer with -704403 and 406.
			if (totalCount > 4000) {
				JSONObject ret_jsonObject = new JSONObject();
				ret_jsonObject.put("count", 0);
				ret_jsonObject.put("size", 0);
				ret_jsonObject.put("items", new JSONArray());
				ret_jsonObject.put("result", "-704403");
				closeHeader(request, response, ret_jsonObject);
				return n.a(Response.Status.NOT_ACCEPTABLE, ret_jsonObject, MediaType.APPLICATION_JSON).build();
			}

			jsonObjOut.put("count", totalCount);
			jsonObjOut.put("size", totalSize);
			jsonObjOut.put("items", lastJsonarray);
			jsonObjOut.put("isLastpage", isLastPage);
			jsonObjOut.put("isFirstpage", isFirstPage);
			// An empty selection still answers 200, with empty items and -704402 as result.
			if (totalCount <= 0)
				jsonObjOut.put("result", "-704402");

			contentItems.clear();
			closeHeader(request, response, jsonObjOut);
			logger.info("/media/list.meta (end)");

			return Response.ok(jsonObjOut, MediaType.APPLICATION_JSON).build();
		} catch (JSONException e) {
			JSONObject ret_jsonObject = new JSONObject();
			ret_jsonObject.put("count", 0);
			ret_jsonObject.put("size", 0);
			ret_jsonObject.put("items", new JSONArray());
			ret_jsonObject.put("result", "-604400");
			closeHeader(request, response, ret_jsonObject);
			return n.a(Response.Status.INTERNAL_SERVER_ERROR, ret_jsonObject, MediaType.APPLICATION_JSON).build();
		}

	}

	/**
	 * 언어변경 Action
	 * 
	 * @Method Name : setLanguage
	 * @Description : 언어변경 Action
	 * @param str
	 * @param response
	 * @return Response
	 */
	@Path("/language")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response setLanguage(String str, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("ContentsManager setLanguage Start");
		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject jsonObj = new JSONObject();
		// A missing or empty body gives -601320; otherwise the body is parsed and language is read
		// from it.
		if (str == null || str.isEmpty()) {
			String noBodyError = "-601320";
			return errorResponse(noBodyError, 400, request, response);
		} else {

			JSONObject js = new JSONObject(str);

			// language must be present, non-null and not blank after trimming, or the answer is
			// -601321.
			if (js.isNull("language") || js.getString("language").trim().isEmpty()) {
				String noLanguageError = "-601321";
				return errorResponse(noLanguageError, 400, request, response);

			} else {
				logger.debug("locale \t: " + js.getString("language"));
				response.setCharacterEncoding("UTF-8");
				try {
					final String languageTag = js.getString("language");
					// LocaleUtils.toLocale accepts forms such as en or en_US and throws
					// IllegalArgumentException for malformed text, which gives -601323. The
					// process-wide Language locale is set before the uuid's database stores the
					// original tag.
					Locale locale = LocaleUtils.toLocale(languageTag);
					if (locale != null) {
						Language.setLocale(locale);
						pcloud.c.b_2.a(uuid).setLanguage(languageTag);
					} else {
						return errorResponse("-601323", 400, request, response);
					}

				} catch (IllegalArgumentException e) {
					logger.error(e.getMessage());
					return errorResponse("-601323", 400, request, response);
				} catch (Exception e) {
					logger.error(e.getMessage());
					return errorResponse("-601324", Response.Status.INTERNAL_SERVER_ERROR
							.getStatusCode(), request, response);
				}
				logger.debug("ContentsManager setLanguage End");
				return Response.ok(jsonObj.put("result", "OK"), MediaType.APPLICATION_JSON).build();
			}

		}
	}

	/**
	 * PowerSave 설정 또는 해제
	 * 
	 * @Method Name : setPowerSaveMode
	 * @Description : PowerSave 설정 또는 해제
	 * @param response
	 * @param mode
	 *            : ON/OFF
	 * @return Response
	 */
	@Path("/powersave")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response setPowerSaveMode(@QueryParam("mode") String mode,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("[Start] Set Powersave Mode\t: " + mode);
		JSONObject json = new JSONObject();

		try {
			boolean valid = false;
			// mode must be ON or OFF ignoring case; it is passed to i(mode) in the case the caller
			// used, e.g. on.
			if (mode != null) {
				if (mode.equalsIgnoreCase("ON")) {
					valid = true;
				} else if (mode.equalsIgnoreCase("OFF")) {
					valid = true;
				}
			}

			if (valid) {
				pcloud.a.c.a_2.i(mode);
				json.put("result", "SUCCESS");
			} else {
				json.put("result", "-603340");
				closeHeader(request, response, json);
				return n.a(Response.Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON)
						.build();
			}

		} catch (JSONException e) {
			logger.error(e.getMessage());
		}

		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Sends a content to the given device so that it can be played there
	 * 
	 * @param relay
	 *            "ON" 또는 "OFF"
	 * @param device
	 *            target device; "LOCAL" for this machine
	 * @param cache
	 * @param contentsId
	 *            File Identifier
	 * @param fileName
	 *            File Name
	 * @param fileSize
	 *            FileSize
	 * @param path
	 *            File Url
	 * @param token
	 * @return Response
	 */
	@Path("/downloadAndAction")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadAndAction(
			@QueryParam("relay") String relay,
			@QueryParam("device") String device,
			@QueryParam("cache-control") String cache,
			@QueryParam("fileID") String contentsId, // contentsId
			@QueryParam("fileName") String fileName, //fileName
			@QueryParam("fileSize") long fileSize, //fileSize
			@QueryParam("fileUrl") String path, //fileUrl
			@QueryParam("SPName") String spName, //spName
			@QueryParam("UserID") String userID, //userId
			@QueryParam("token") String token, //token
			@QueryParam("GUID") String guid, //guid
			@QueryParam("currentTab") String currentTab,
			@QueryParam("mtime") String mtimeStr,
			@QueryParam("isThumbnail") boolean isThumbnail,
			@QueryParam("rotation") String rotation,
			@QueryParam("orientation") int orientation,
			@QueryParam("resize") String resize,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {

		logger.debug("GET /devcie/downloadAndAction (start)");

		String uuid = pcloud.a.c.a_2.a(request);

		// mtime defaults to now; a value that cannot be parsed as a long is ignored and keeps that
		// default.
		long mtime = System.currentTimeMillis();
		if (mtimeStr != null && !mtimeStr.isEmpty()) {
			try {
				mtime = Long.parseLong(mtimeStr);
			} catch (Exception ex) {
			}
		}
		// The download folder is created if missing, before any parameter check, so even a
		// rejected request can create it.
		String sqlDownloadPath = pcloud.g.Settings.downloadFolder;
		File file = new File(sqlDownloadPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		synchronized (refreshPending) {
			if (refreshPending) {
				refreshPending = false;
				pcloud.c.b_2.a(uuid).d();
			}
		}

		String filterResult = "OK";
		// relay, fileID, fileName, currentTab and rotation must all be present or the code is
		// -606390. Then each empty one has its own code, checked in that order.
		if (relay != null && contentsId != null && fileName != null && currentTab != null && rotation != null) {
			if (relay.isEmpty()) {
				filterResult = "-606391";
			} else if (contentsId.isEmpty()) {
				filterResult = "-606392";
			} else if (fileName.isEmpty()) {
				filterResult = "-606393";
			} else if (currentTab.isEmpty()) {
				filterResult = "-606394";
			} else if (rotation.isEmpty()) {
				filterResult = "-606395";
			} else if (device == null && (spName == null || userID == null)) {
				// Without device, both SPName and UserID are needed. With a device only its
				// emptiness is checked: the fileSize, SPName and UserID checks sit later in the
				// same else-if chain and are skipped.
				filterResult = "-606396";
			} else if (device != null) {
				if (device.isEmpty()) {
					filterResult = "-606397";
				}
			} else if (fileSize < 0) {
				// fileSize is a primitive long, so a missing value arrives as 0 and passes; only a
				// negative value fails.
				filterResult = "-606398";
			} else if (spName.isEmpty()) {
				filterResult = "-606399";
			} else if (userID.isEmpty()) {
				filterResult = "-60639A";
			}
		} else {
			logger.error("Mandatory Parameter is missing");
			filterResult = "-606390";
		}

		if (filterResult != "OK") {
			return errorResponse(filterResult, 400, request, response);
		}

		// for an http URL no user id or token is needed
		Boolean httpDownload = false;
		// A non-empty SPName marks a storage-provider download. Without one, both device and
		// fileUrl are required.
		if (spName != null && !spName.isEmpty()) {
			httpDownload = true;
		} else {
			if (device == null || path == null) {
				logger.error("Mandatory Parameter is missing");
				return errorResponse("-606390", 400, request, response);
			}
		}

		// For a storage-provider download whose fileUrl is missing or not http, fileUrl, UserID
		// and token must all be present.
		if (httpDownload == true && (path == null || path.toLowerCase().startsWith("http") == false)) {
			if (path == null || userID == null || token == null) {
				logger.error("Mandatory Parameter is missing");
				return errorResponse("-606390", 400, request, response);
			}
		}

		// Any relay other than OFF, ignoring case, is normalised to ON before routing.
		if (!relay.equalsIgnoreCase("OFF")) {
			relay = "ON";
		}

		if (cache == null) {
			cache = "";
		}

		try {
			// Routing: device LOCAL serves a thumbnail or a local file. Any other target sends an
			// http URL through sendUrlFile, a non-http path with SPName through sendStorageFile,
			// and a non-http path without SPName through sendPeerFile.
			if (device != null && device.equals("LOCAL")) {
				if (isThumbnail) {
					return DownloadAndAction.sendThumbnail(contentsId, cache, rotation, orientation, resize, request, response);
				} else {
					return DownloadAndAction.sendLocalFile(path, cache, request, response);
				}
			} else {
				// path is non-null here: without SPName the checks above demand fileUrl, and with
				// SPName a null path fails the second check. For example, device MAC:1 with
				// fileUrl /music/a.mp3 and no SPName goes to sendPeerFile.
				String urlCheck = path.toLowerCase();
				if (urlCheck.startsWith("http")) {
					return DownloadAndAction.sendUrlFile(device, cache, fileName, path, spName, mtime, isThumbnail, rotation, resize, request, response);
				} else {
					if (httpDownload == true) {
						return DownloadAndAction.sendStorageFile(cache, contentsId, fileName, fileSize, spName, userID, token, mtime, isThumbnail, rotation, resize, request, response);
					} else {
						return DownloadAndAction.sendPeerFile(relay, device, cache, fileName, path, spName, mtime, isThumbnail, rotation, orientation, resize, request, response);
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the sending helpers is logged and answered with a bare 404.
			logger.error(e.getMessage(), e);
		}

		return Response.status(Response.Status.NOT_FOUND).build();
	}

	/**
	 * Send content info and execute player action on device
	 * 
	 * @param jsonObj
	 *            {"Files":[{"Name":""}],"device":"","rotation":"","discardable":"","duplication":""}
	 * @param response
	 * @return Response
	 */
	@Path("/downloadAndAction")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadAndAction(@DefaultValue("ON") @QueryParam("relay") String relay, JSONObject jsonObj, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("POST:/devcie/downloadAndAction (start)");

		// relay defaults to ON through DefaultValue. Only the exact text OFF stays OFF here, since
		// this check is case-sensitive unlike the GET variant.
		if (!relay.equals("OFF")) // default = on
			relay = "ON";
		String sqlDownloadPath = pcloud.g.Settings.downloadFolder;
		File file = new File(sqlDownloadPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// A null local peer id is answered with -606377 and empty sessionId and contentUrl, before
		// the body is inspected.
		String currentPeerId = pcloud.a.c.a_2.d();
		if (currentPeerId == null) {
			JSONObject ret_jsonObject = new JSONObject();
			logger.error("currentPeerID is null.SignOut Status");
			ret_jsonObject.put("sessionId", "");
			ret_jsonObject.put("contentUrl", "");
			ret_jsonObject.put("result", "-606377");
			closeHeader(request, response, ret_jsonObject);
			return n.a(Response.Status.BAD_REQUEST, ret_jsonObject, MediaType.APPLICATION_JSON).build();
		}

		// hasRequiredFields guards the getString calls below; without it a missing discardable or
		// duplication would throw outside the try.
		if (!hasRequiredFields(jsonObj))
			return errorResponse("-606373", 400, request, response);

		String discardable = jsonObj.getString("discardable");
		String dup = jsonObj.getString("duplication");

		try {
			String device = jsonObj.getString("device");

			// For targets other than DMS, the first file's extension must exist, must not be exe,
			// and must be openable per FileAssociations. For example, movie.mp4 passes when an
			// association exists, while setup.exe or README give -70637E.
			if (!device.equals("DMS")) {
				JSONArray jsonarray = jsonObj.getJSONArray("Files");
				JSONObject obj = jsonarray.getJSONObject(0);
				String fileFullName = obj.getString("Name");
				String ext = FilenameUtils.getExtension(fileFullName);
				if (ext == null || ext.isEmpty() || ext.equalsIgnoreCase("exe") || FileAssociations.canOpen(fileFullName) == false) {
					logger.error("noplayer Exception");
					return errorResponse("-70637E", 400, request, response);
				}
			}

			if (device.equals("DMS")) {
				return DownloadAndAction.startDlna(jsonObj, discardable, request, response);
			} else {
				// DMS goes to DLNA. Targets starting MAC, IMEI, TWID or MEID go to a peer with the
				// relay setting, and any other target goes to storage with the duplication value.
				if (device.startsWith("MAC") || device.startsWith("IMEI") || device.startsWith("TWID") || device.startsWith("MEID")) {
					return DownloadAndAction.startPeer(jsonObj, discardable, request, response, relay);
				} else {
					return DownloadAndAction.startStorage(jsonObj, dup, request, response);
				}
			}

		} catch (PeerUnreachableException e) {
			logger.error("DownloadAndAction TurnNotSupportedException");
			return errorResponse("-706380", 404, request, response);
		} catch (InterruptedIOException e) {
			// InterruptedIOException is caught before IOException because it is a subclass; this
			// order is what gives -70637B rather than -70637A.
			logger.error("InterruptedIOException");
			return errorResponse("-70637B", 404, request, response);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return errorResponse("-70637A", 404, request, response);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return errorResponse("-706381", 400, request, response);
		}

	}

	/**
	 * 
	 * @Method Name : hasRequiredFields
	 * @Description : hasRequiredFields Method
	 * @param js
	 *            - Request json object
	 * @return boolean
	 */
	private static boolean hasRequiredFields(JSONObject js) {
		try {
			// All four keys must exist, and Files must be a non-empty array whose first element
			// has Name. Later elements are not checked, and a JSON type error returns false.
			if (!js.has("Files") || !js.has("rotation") || !js.has("discardable") || !js.has("duplication")) {
				return false;
			}

			if (js.getJSONArray("Files").length() > 0 && js.getJSONArray("Files").getJSONObject(0).has("Name")) {
				return true;
			}
		} catch (JSONException json_exception) {
			logger.error(json_exception.getMessage(), json_exception);
		}
		return false;
	}

	/**
	 * Returns the download-and-action session with the given id
	 * 
	 * @param sessionId
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/downloadAndAction/sessions/{sessionId}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDownloadAndActionSession(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.debug("GET /downloadAndAction/sessions/" + sessionId + "(start)");

		// A missing or blank session id gives -606380 before any lookup.
		if (sessionId == null || sessionId.trim().isEmpty() == true) {
			return errorResponse("-606380", 400, request, response);
		}

		String uuid = pcloud.a.c.a_2.a(request);
		// The lookup takes both the session id and the request's uuid; a null result gives -706383
		// with 404.
		JSONObject jsonObject = pcloud.a.n.DownloadActionSessions.get(sessionId, uuid);
		if (jsonObject == null) {
			return errorResponse("-706383", 404, request, response);
		}

		logger.debug("GET /downloadAndAction/sessions/" + sessionId + "(end)");
		closeHeader(request, response, jsonObject);
		return Response.ok(jsonObject, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Stops one session and returns OK, or an empty string when the session is COMPLETED and left
	 * alone; callers treat a non-empty string as the result to report. Any failure is logged and
	 * rethrown to the caller.
	 */
	private static String deleteSession(String sessionId, String ownerId) throws Exception {
		try {
			String contentFile = null;
			JSONObject sessionJsonObj = pcloud.a.n.DownloadActionSessions.get(sessionId, ownerId);
			if (sessionJsonObj != null) {
				String status = sessionJsonObj.getString("status");
				// A COMPLETED session is left in place and its worker is not touched.
				if (status.equalsIgnoreCase("COMPLETED")) {
					logger.info("Download completed Session (skip!): " + sessionId);
					return "";
				} else {
					try {
						// The session's cache file entry is removed first; a failure there is only
						// logged so the session itself is still removed.
						contentFile = sessionJsonObj.getString("cacheFileName");
						if (contentFile != null && contentFile.isEmpty() == false) {
							if (pcloud.a.n.DownloadActionSessions.removeByCacheFile(contentFile) != null) {
								logger.info(contentFile + " 's session is removed");
							} else {
								logger.error(contentFile + "'s DownlaodAndAction session is null");
							}
						}
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}

					// The status is set to STOPPED on the session object just before the session
					// is removed from the registry.
					sessionJsonObj.put("status", "STOPPED");
					pcloud.a.n.DownloadActionSessions.remove(sessionId, ownerId);
				}
			} else {
				logger.info("deleteSessionAndFile: can't find session: " + sessionId);
			}

			/*
			 * stop the thread
			 */
			Object thread = pcloud.a.n.DownloadActionSessions.takeWorker(sessionId);
			// takeWorker runs even when no session was found. A DownloadActionWorker is halted and
			// joined, so this call waits for it to end; a StorageTransferWorker is halted and
			// interrupted without waiting.
			if (thread != null) {
				if (thread instanceof pcloud.a.a.DownloadActionWorker) {
					pcloud.a.a.DownloadActionWorker thread2 = (pcloud.a.a.DownloadActionWorker) thread;
					thread2.halt();
					thread2.join();
				} else if (thread instanceof StorageTransferWorker) {
					((StorageTransferWorker) thread).halt();
					((StorageTransferWorker) thread).interrupt();
				}
			}
			return "OK";
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Cancels the download-and-action session with the given id
	 * 
	 * @param sessionId
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/downloadAndAction/sessions/{sessionId}")
	@DELETE
	@Produces("application/json")
	public Response cancelDownloadAndActionSession(@PathParam("sessionId") String sessionId,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("Cancel:/downloadAndAction/sessions/sessionId:" + sessionId + " (start)");

		String uuid = pcloud.a.c.a_2.a(request);
		String error = "";
		try {
			// An exception from deleteSession maps to -706389. OK and the empty string both lead
			// to an OK result below.
			error = deleteSession(sessionId, uuid);
		} catch (Exception ex) {
			logger.error("** Fail to stop thread. SessionId : " + sessionId);
			error = "-706389";
		}

		JSONObject ret_jsonObject = new JSONObject();
		// A non-empty value is sent as result as is, which for a successful stop is the OK
		// returned by deleteSession.
		if (error.length() > 0) {
			ret_jsonObject.put("result", error);
		} else {
			ret_jsonObject.put("result", "OK");
		}

		closeHeader(request, response, ret_jsonObject);
		logger.info("Cancel:/downloadAndAction/sessions/sessionId:" + sessionId + " end)");

		return Response.ok(ret_jsonObject, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Deletes the given download-and-action sessions
	 * 
	 * @param jsonObj
	 * @param request
	 * @param response
	 * @return Response
	 */
	@Path("/downloadAndAction/deleteSessions")
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response deleteDownloadAndActionSessions(JSONObject jsonObj, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("DELETE:/downloadAndAction/sessions (start)");
		String uuid = pcloud.a.c.a_2.a(request);

		JSONObject ret_jsonObject = new JSONObject();
		// error code - if one of delete requests has error, then return
		// error code
		String error = "";

		// A null or empty body gives -606390 with 400.
		if (jsonObj == null || (jsonObj != null && jsonObj.length() == 0)) {
			logger.error("Json payload is wrong!!");
			ret_jsonObject.put("result", "-606390"); // mandatory
			closeHeader(request, response, ret_jsonObject);
			return n.a(Response.Status.BAD_REQUEST, ret_jsonObject, MediaType.APPLICATION_JSON).build();
		}

		String deleteDiscardable = "";
		// deleteDiscardable is compared with true ignoring case, so True also switches on the
		// extra sweep below.
		if (jsonObj.has("deleteDiscardable")) {	
			deleteDiscardable = jsonObj.getString("deleteDiscardable");
		}

		// An empty sessions array ends at once with OK unless deleteDiscardable is true, in which
		// case only the sweep runs.
		JSONArray sessionList = jsonObj.getJSONArray("sessions");
		if (sessionList.length() == 0) {
			if (deleteDiscardable.equalsIgnoreCase("true") == false) {
				ret_jsonObject.put("result", "OK");
				closeHeader(request, response, ret_jsonObject);
				logger.info("DELETE:/downloadAndAction/sessions(end)-Nothing");
				return Response.ok(ret_jsonObject, MediaType.APPLICATION_JSON).build();
			}
		}

		// Each listed session is stopped in turn; error holds the last non-empty value seen, and a
		// failure sets -706391.
		for (int i = 0; i < sessionList.length(); i++) {
			String sessionId = sessionList.getString(i);
			try {
				String deleteResult = deleteSession(sessionId, uuid);
				if (!deleteResult.isEmpty()) {
					error = deleteResult;
				}
			} catch (Exception ex) {
				logger.error("** Fail to stop thread. SessionId : " + sessionId);
				error = "-706391";
			}
		}

		// The sweep stops every session listed for the uuid whose discardable is true, skipping
		// COMPLETED ones; a failure sets -706392.
		if (deleteDiscardable.equalsIgnoreCase("true")) {
			JSONArray ja_sess = pcloud.a.n.DownloadActionSessions.list(null, uuid);
			for (int i = 0; i < ja_sess.length(); i++) {
				JSONObject jo_sess = ja_sess.getJSONObject(i);
				if (jo_sess.has("discardable") && jo_sess.getString("discardable").equalsIgnoreCase("true")) {
					String status = jo_sess.getString("status");
					if (status.equalsIgnoreCase("COMPLETED")) {
						logger.info("Ignore. Completed session");
					} else {
						String sessionId = jo_sess.getString("id");
						try {
							String deleteResult = deleteSession(sessionId, uuid);
							if (!deleteResult.isEmpty()) {
								error = deleteResult;
							}
						} catch (Exception ex) {
							logger.error("** Fail to stop thread. SessionId : " + sessionId);
							error = "-706392";
						}
					}
				}
			}
		}

		// error holds the last value written by any stop in this request; an empty error answers
		// OK.
		if (error.length() > 0) {
			ret_jsonObject.put("result", error);
		} else {
			ret_jsonObject.put("result", "OK");
		}

		closeHeader(request, response, ret_jsonObject);
		logger.info("DELETE:/downloadAndAction/sessions(end)");

		return Response.ok(ret_jsonObject, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * get url
	 * 
	 * @param str
	 *            {"file":"music:222","device":"MAC:AAAAAAA"}
	 * @return Response
	 */
	@Path("/media/fileInfo")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFileInfo(String str, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		String filterResult = "OK";
		response.setCharacterEncoding("UTF-8");

		JSONObject js = null;
		try {
			// file and device must both be present and non-empty; body parse errors give -606360,
			// and each field has its own code.
			js = new JSONObject(str);
			if (js.isNull("file") || js.isNull("device")) {
				filterResult = "-606361";
			} else {
				if (js.getString("file").isEmpty()) {
					filterResult = "-606362";
				} else if (js.getString("device").isEmpty()) {
					filterResult = "-606363";
				}
			}
		} catch (JSONException json_exception) {
			filterResult = "-606360";
		}

		if (filterResult != "OK") {
			return errorResponse(filterResult, 400, request, response);
		}

		JSONObject ret = new JSONObject();
		try {
			String file = js.getString("file");
			if (file == null || file.isEmpty()) {
				logger.error("file and device are mandatory parameters.");
				ret.put("result", "-606361");
				closeHeader(request, response, ret);
				return n.a(Response.Status.BAD_REQUEST, ret, MediaType.APPLICATION_JSON).build();
			}

			// The url is built from the file id alone; device is only validated and not otherwise
			// used.
			ret.put("url", "contents/file/" + file);
		} catch (JSONException e) {
			ret.put("result", "-706360");
			closeHeader(request, response, ret);
			return n.a(Response.Status.INTERNAL_SERVER_ERROR, ret, MediaType.APPLICATION_JSON).build();
		}

		closeHeader(request, response, ret);
		return Response.ok(ret).build();
	}

	/**
	 * Sets the log level
	 * 
	 * @param js
	 * @return Response
	 */
	@Path("/logInfo")
	@PUT
	public Response setLogLevel(JSONObject js) {
		String logLevel = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		logger.info("PUT /device/logInfo (start)");
		try {
			int nPresentLogLevelConfigured = pcloud.g.Settings.logLevel;

			if (!js.has("logLevel")) {
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			logLevel = js.getString("logLevel").toUpperCase();
			String levelName = "";
			int nLogLevelWant = -1;

			// NOLOG maps to level 2 with root category error, stdout, R and turns usage logging
			// off. INFO and DEBUG both map to 4 with info, stdout, R and turn it on. Anything else
			// answers INVALID with 200.
			if (logLevel.equals("NOLOG")) {
				nLogLevelWant = 2;
				levelName = "error, stdout, R";
				pcloud.g.b.UsageLog.enabled = false;
			} else if (logLevel.equals("INFO")) {
				nLogLevelWant = 4;
				levelName = "info, stdout, R";
				pcloud.g.b.UsageLog.enabled = true;
			} else if (logLevel.equals("DEBUG")) {
				nLogLevelWant = 4;
				levelName = "info, stdout, R";
				pcloud.g.b.UsageLog.enabled = true;
			} else {
				JSONObject ret = new JSONObject();
				ret.put("result", "INVALID");
				return Response.ok(ret, MediaType.APPLICATION_JSON).build();
			}

			logger.info("logLevel = " + levelName);
			// The log4j file is rewritten only when the isTest system property is not true and the
			// wanted level differs from Settings.logLevel. Switching from INFO to DEBUG writes
			// nothing, since both are 4.
			Boolean isTest = Boolean.parseBoolean(System.getProperty("isTest"));
			if (!isTest && pcloud.g.Settings.logLevel != nLogLevelWant) {
				Properties property = new Properties();
				// The file is loaded, only log4j.rootCategory is changed, and the properties are
				// stored back; Properties.store writes keys without the file's original comments
				// or order.
				fis = new FileInputStream(pcloud.g.Settings.log4jFile);
				property.load(fis);
				fis.close();
				property.setProperty("log4j.rootCategory", levelName);
				fos = new FileOutputStream(pcloud.g.Settings.log4jFile);
				property.store(fos, "");
				fos.close();
				pcloud.g.Settings.logLevel = nLogLevelWant;
			}

			JSONObject ret = new JSONObject();
			ret.put("result", "SUCCESS");
			return Response.ok(ret, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Both streams are closed again in finally so an exception between open and close does
			// not leave them open; errors on close are ignored.
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}

			try {
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
			}
			logger.info("PUT /device/logInfo (end)");
		}

		// Reached only after an exception, since every other path returns inside the try.
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	}

	/**
	 * PC 로그 정보 확인 API
	 * 
	 * @param response
	 * @param request
	 * @return Response
	 */
	@Path("/logInfo")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response logGET(@Context HttpServletResponse response, @Context HttpServletRequest request) {
		JSONObject json = new JSONObject();
		// ERROR is reported as NOLOG, the level setLogLevel writes for NOLOG. Other levels use
		// their log4j name, e.g. INFO.
		Level level = LogManager.getRootLogger().getEffectiveLevel();
		if (level.equals(Level.ERROR))
			json.put("logLevel", "NOLOG");
		else
			json.put("logLevel", level.toString());

		closeHeader(request, response, json);
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	@Path("/stop")
	@HEAD
	public Response stop(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		// The user.pid header must equal this JVM's process id, taken from the runtime name up to
		// the @, e.g. 12345 from 12345@host.
		String header_pid = request.getHeader("user.pid");
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		String pid = runtimeMXBean.getName();
		pid = pid.substring(0, pid.indexOf("@"));
		logger.info("/stop " + header_pid + " - " + pid);
		if (header_pid == null || pid == null || pid.isEmpty() || !header_pid.equalsIgnoreCase(pid)) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// StopProgram runs on a daemon thread named shutdown, so the reply is sent before the stop
		// work runs.
		Thread thread = new Thread(new StopProgram(this));
		thread.setDaemon(true);
		thread.setName("shutdown");
		thread.start();
		return Response.ok().build();
	}

	@Path("/folderTraverseAllowed")
	@GET
	public Response getFolderTraverseAllowed(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/getFolderTraverseAllowed (start)");
		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject json = new JSONObject();
		// The value from c(uuid) is the same one outsideFileFolder compares with OFF to decide
		// whether folder access is limited.
		json.put("folderTraversalMode", pcloud.a.c.a_2.c(uuid));
		logger.info("/device/getFolderTraverseAllowed (end)");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	@Path("/folderTraverseAllowed")
	@PUT
	public Response setFolderTraverseAllowed(@QueryParam("mode") String mode,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/setFolderTraverseAllowed (start) : " + mode);
		String uuid = pcloud.a.c.a_2.a(request);
		JSONObject json = new JSONObject();

		try {
			boolean valid = false;
			if (mode != null) {
				if (mode.equalsIgnoreCase("ON")) {
					valid = true;
				} else if (mode.equalsIgnoreCase("OFF")) {
					valid = true;
				}
			}
			// Only ON or OFF, ignoring case, is stored for the uuid through b(mode, uuid); other
			// values give -603340 with 400.
			if (valid) {
				pcloud.a.c.a_2.b(mode, uuid);
				json.put("result", "OK");
			} else {
				json.put("result", "-603340");
				closeHeader(request, response, json);
				return n.a(Response.Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON).build();
			}
		} catch (JSONException e) {
			logger.error(e.getMessage());
		}

		logger.info("/device/setFolderTraverseAllowed (end)");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Shutsdown PC application
	 * 
	 * @Method Name : shutdown
	 * @Description : 클라이언트 PC의 PCloud 종료하는 Action
	 * @param time
	 *            시간(초) 후에 종료
	 * @return Response
	 */
	@Path("/shutdown")
	@PUT
	public Response shutdown(@DefaultValue("2") @QueryParam("seconds") int time,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/shutdown (start)");
		// This handler gets the uuid with b(request) rather than a(request). An empty or missing
		// peer name for it answers 401 and starts nothing.
		String uuid = pcloud.a.c.a_2.b(request);
		String peerName = pcloud.a.c.a_2.d(uuid);

		if (peerName == null || peerName.isEmpty()) {
			logger.info("/device/shutdown - Not logged in");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		JSONObject data = new JSONObject();
		// DelayedShutdown receives the delay in seconds, 2 by default; the thread is a daemon and
		// is not named.
		Thread thread = new Thread(new DelayedShutdown(this, time));
		thread.setDaemon(true);
		thread.start();
		data.put("result", "OK");
		logger.info("/device/shutdown (end)");
		return Response.ok(data, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * get client PC type
	 * 
	 * @Method Name : getPCType
	 * @Description : get client PC type
	 * @return Response
	 */
	@Path("/type")
	@GET
	public Response getPCType(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("getPCType (start)");
		JSONObject json = new JSONObject();
		// The stored PC type from p() is returned as value; setPCType below writes it through
		// c(spc).
		json.put("value", pcloud.a.c.a_2.p());
		logger.info("getPCType (end)");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * setPCType
	 * 
	 * @Method Name : setPCType
	 * @Description : setPCType
	 * @param spc
	 * @return Response
	 */
	@Path("/type")
	@PUT
	public Response setPCType(@DefaultValue("false") @QueryParam("spc") boolean spc,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("setPCType (start) : " + spc);

		// spc defaults to false, so a request without it stores false.
		pcloud.a.c.a_2.c(spc);

		JSONObject json = new JSONObject();
		try {
			json.put("result", "SUCCESS");
		} catch (JSONException e) {
			logger.error(e.getMessage());
		}

		logger.info("setPCType (end)");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	@Path("/loginStatus")
	@GET
	public Response getLoginStatus() {
		logger.debug("GET:/device/loginStatus (start)");
		JSONObject result = new JSONObject();

		// The value from a() is returned as loginStatus with no request input.
		result.put("loginStatus", pcloud.a.c.a_2.a());

		logger.debug("GET:/device/loginStatus (end)");
		return Response.ok(result,MediaType.APPLICATION_JSON).build();
	}
	
	@Path("/loginAccount")
	@GET
	public Response getCurUser() {
		JSONObject result = new JSONObject();
		// The same e() value that deviceinfolist reports as userId is sent as account.
		result.put("account", pcloud.a.c.a_2.e());
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	@Path("/connectionInfo")
	@GET
	public Response getConnectionInfo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONObject json = new JSONObject();
		// Reports the current settings under the same key names setConnection reads for
		// StorageGateway, CodecServer, VersionServer and UserPortal, plus the peer id and
		// CodecIniUrl.
		json.put("peerId", pcloud.a.c.a_2.d());
		json.put("StorageGateway", pcloud.a.c.a_2.n());
		json.put("CodecServer", pcloud.a.c.a_2.l());
		json.put("CodecIniUrl", pcloud.a.c.a_2.m());
		json.put("VersionServer", pcloud.a.c.a_2.k());
		json.put("UserPortal", pcloud.a.c.a_2.o());
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Whether the update popup is visible
	 * 
	 * @param expires_millisec
	 * @return current value
	 */
	@Path("/updatePopupVisible")
	@GET
	public Response getUpdatePopupVisible(@QueryParam("millisec") long expires_millisec,
			@Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {
		String uuid = pcloud.a.c.a_2.a(httpRequest);
		JSONObject result = new JSONObject();
		// millisec is a primitive long, so a request without it passes 0 to b(expires_millisec,
		// uuid).
		result.put("visible", pcloud.a.c.a_2.b(expires_millisec, uuid));
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Stores the expiry time of the update popup
	 * 
	 * @param expires_millisec
	 * @return Response
	 */
	@Path("/updatePopupVisible")
	@PUT
	public Response setUpdatePopupVisible(@QueryParam("millisec") long expires_millisec,
			@Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {
		String uuid = pcloud.a.c.a_2.a(httpRequest);
		JSONObject result = new JSONObject();
		// The expiry value is stored for the uuid through a(expires_millisec, uuid); the reply is
		// an empty object.
		pcloud.a.c.a_2.a(expires_millisec, uuid);
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * sets agent port
	 * 
	 * @Method Name : setAgentPort
	 * @Description : Set port of the agent.
	 * @param port
	 * @return Response
	 */
	@Path("/setAgentPort")
	@PUT
	public Response setAgentPort(@QueryParam("port") int port,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("PUT:/device/setAgentPort (start)");

		JSONObject result = new JSONObject();
		// port is a primitive int, 0 when absent, and is passed to setPort as given.
		asp.d.DesktopAgent.setPort(port);
		result.put("result", "OK");

		logger.info("PUT:/device/setAgentPort (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Get remote wakeup on/off wakeup value
	 * 
	 * @Method Name : getRemoteWakeup
	 * @Description : get remote wakeup on/off wakeup value
	 * @return Response
	 */
	@Path("/remotewakeup")
	@GET
	public Response getRemoteWakeup(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/remotewakeup (start)");
		JSONObject json = new JSONObject();
		// The stored wakeup mode from r() is returned as remoteWakeupMode.
		json.put("remoteWakeupMode", pcloud.a.c.a_2.r());
		logger.info("/device/remotewakeup (end)");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * set remote wakeup on/off wakeup value
	 * 
	 * @Method Name : setRemoteWakeup
	 * @Description : setWOLInfo
	 * @param mode
	 * @return Response
	 */
	@Path("/remotewakeup")
	@PUT
	public Response setRemoteWakeup(@QueryParam("mode") String mode,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.info("/device/remotewakeup (start) : " + mode);

		JSONObject json = new JSONObject();

		try {
			boolean valid = false;

			// Without a MAC address on the wakeup client the answer is -6A3302 with 503, before
			// mode is examined.
			if (!remoteWakeup.hasMacAddress()) {
				json.put("result", "-6A3302");
				closeHeader(request, response, json);
				return n.a(Response.Status.SERVICE_UNAVAILABLE, json, MediaType.APPLICATION_JSON).build();
			}

			if (mode != null) {
				if (mode.equalsIgnoreCase("ON")) {
					valid = true;
				} else if (mode.equalsIgnoreCase("OFF")) {
					valid = true;
				}
			}

			if (valid) {
				// Any value from h(mode) other than 1000 is mapped to its own error code and sent
				// with 503, e.g. 2001 gives -6A3304. Numbers not listed fall to -6A3316.
				int ret = pcloud.a.c.a_2.h(mode);

				if (ret != 1000) {
					JSONObject jsonObj = new JSONObject();

					switch (ret) {
						case 2000:
							jsonObj.put("result", "-6A3303");
							break;

						case 2001:
							jsonObj.put("result", "-6A3304");
							break;

						case 2002:
							jsonObj.put("result", "-6A3305");
							break;

						case 3000:
							jsonObj.put("result", "-6A3306");
							break;
						case 4000:
							jsonObj.put("result", "-6A3307");
							break;
						case 4001:
							jsonObj.put("result", "-6A3308");
							break;
						case 4002:
							jsonObj.put("result", "-6A3309");
							break;
						case 4003:
							jsonObj.put("result", "-6A3310");
							break;
						case 4004:
							jsonObj.put("result", "-6A3311");
							break;
						case 4005:
							jsonObj.put("result", "-6A3312");
							break;
						case 4006:
							jsonObj.put("result", "-6A3313");
							break;
						case 4007:
							jsonObj.put("result", "-6A3314");
							break;
						case 4008:
							jsonObj.put("result", "-6A3315");
							break;

						default:
							jsonObj.put("result", "-6A3316");
							break;
					}
					return n.a(Response.Status.SERVICE_UNAVAILABLE, jsonObj, MediaType.APPLICATION_JSON).build();
				}

				// ON answers with RegistrationID from the wakeup client and no result key; OFF
				// answers with result OK.
				if (mode.equalsIgnoreCase("ON")) {
					json.put("RegistrationID", remoteWakeup.registrationId());
				} else if (mode.equalsIgnoreCase("OFF")) {
					json.put("result", "OK");
				}
			} else {
				json.put("result", "-6A3301");
				closeHeader(request, response, json);
				return n.a(Response.Status.BAD_REQUEST, json, MediaType.APPLICATION_JSON).build();
			}

		} catch (JSONException e) {
			logger.error(e.getMessage());
		}

		logger.info("/device/remotewakeup (end)");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Enables the codec
	 * 
	 * @return Response
	 */
	@Path("/codecEnable")
	@PUT
	public Response setCodecEnable(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		logger.error("PUT:/device/codecEnable (start)");
		JSONObject jsonObj = new JSONObject();

		// The return value of codecFolder(true) is ignored; it is called before the desktop agent
		// is told to enable the codec.
		pcloud.g.c.CodecPack.codecFolder(true);

		asp.d.DesktopAgent.enableCodec();
		jsonObj.put("result", "OK");

		logger.error("PUT:/device/codecEnable (end)");
		return Response.ok(jsonObj, MediaType.APPLICATION_JSON).build();
	}

	/** With folder traversal off, whether the file lies outside the shared file folder, once .. and links are resolved. */
	private static boolean outsideFileFolder(String uuid, File file) throws IOException {
		// With traversal ON this is false without touching the file system, since && stops early.
		// Otherwise both paths are made canonical, resolving .. and links. Path.startsWith
		// compares whole name parts, so /share/filesX is not inside /share/files, while
		// /share/files/a is.
		return pcloud.a.c.a_2.c(uuid).equalsIgnoreCase("OFF") && !file.getCanonicalFile().toPath()
				.startsWith(new File(pcloud.a.c.a_2.saveFolder("FILE", uuid)).getCanonicalFile().toPath());
	}

	/**
	 * 
	 * @Method Name : closeHeader
	 * @Description : sets the content length when the client closes the connection
	 * @param httpRequest
	 * @param httpResponse
	 * @param jsonObj
	 */
	private static void closeHeader(HttpServletRequest httpRequest, HttpServletResponse httpResponse, JSONObject jsonObj) {
		// Only when the request's Connection header is close, ignoring case, is Content-Length
		// set, to the UTF-8 byte count of jsonObj printed with indent 2. Any exception is only
		// logged.
		try {
			String clientConn = httpRequest.getHeader("Connection");
			if (clientConn != null) {
				if ("close".equalsIgnoreCase(clientConn)) {
					httpResponse.setContentLength(jsonObj.toString(2).getBytes("UTF-8").length);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @Method Name : errorResponse
	 * @Description : errorResponse Method
	 * @param result
	 * @param statusCode
	 * @param httpRequest
	 * @param httpResponse
	 * @return Response
	 */
	private static Response errorResponse(String result, int statusCode, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {

		// The body holds only result; the status comes from the caller, and the same Connection:
		// close length rule as closeHeader applies.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("result", result);
		} catch (JSONException json_ex) {
			logger.error(json_ex.getMessage(), json_ex);
		}
		try {
			String clientConn = httpRequest.getHeader("Connection");
			if (clientConn != null) {
				if ("close".equalsIgnoreCase(clientConn)) {
					httpResponse.setContentLength(jsonObj.toString(2).getBytes("UTF-8").length);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return Response.status(statusCode).entity(jsonObj).type(MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Puts the given result and resultDetail, e.g. FAIL with -602316, and uses status 400 whatever
	 * statusCode holds; every caller in this class passes 400.
	 */
	private static Response errorResponse(String result, String resultDetail, int statusCode, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("result", result);
			jsonObj.put("resultDetail", resultDetail);
		} catch (JSONException json_ex) {
			logger.error(json_ex.getMessage(), json_ex);
		}

		try {
			String clientConn = httpRequest.getHeader("Connection");
			if (clientConn != null) {
				if ("close".equalsIgnoreCase(clientConn)) {
					httpResponse.setContentLength(jsonObj.toString(2).getBytes("UTF-8").length);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return Response.status(400).entity(jsonObj).type(MediaType.APPLICATION_JSON).build();
	}


}
