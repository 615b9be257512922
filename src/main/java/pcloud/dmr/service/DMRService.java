/*
 * JAX-RS resource under /DMR that lets clients drive media renderers, each addressed by its UDN:
 * read playback status and the current playlist, replace the playlist from a device selection, a
 * DMS item list or a storage request, send transport commands, and stream or probe media items.
 * Every handler goes through the shared static DeviceRegistry, so a playlist stored by setPlayList
 * is what getPlayList returns and what rendererPUT compares a plId against. Failures are answered
 * as JSON objects whose "result" key holds an error code, mostly with status 400.
 */
package pcloud.dmr.service;

import a.UpnpFault;

import java.util.ArrayList;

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

import pcloud.a.b.Playlist;
import pcloud.a.b.ItemSource;
import pcloud.a.b.ShuffleMode;
import pcloud.a.f.StorageTransfers;
import pcloud.a.j.DeviceRegistry;
import pcloud.a.j.RendererStatus;
import pcloud.a.l.DeviceMediaSelectionValidator;
import pcloud.g.ApiDates;
import pcloud.g.n;

@Path("/DMR")
public class DMRService {
	private static Logger LOG = LoggerFactory.getLogger(DMRService.class);
	/**
	 * Process-wide registry shared by all requests; every handler looks up renderers, status and
	 * playlists by UDN through it.
	 */
	private static DeviceRegistry manager = DeviceRegistry.instance();
	/**
	 * Usage reporter, used only by rendererPOST after a successful play.
	 */
	private static pcloud.g.b.UsageLog reporter = pcloud.g.b.UsageLog.instance();

	/**
	 * Reads the renderer's status and its playlist and merges them into one JSON object with
	 * index, timing, state, volume, mute, repeat, shuffle and stop reason.
	 */
	@GET
	@Path("/{udn}/status")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getRendererStatus(
			@PathParam("udn") String udn
		) {
		try {
			LOG.debug("getRendererStatus START");

			// If either lookup returns null, the first dereference throws and the general catch
			// answers 400 with an empty JSON body.
			RendererStatus status = manager.status(udn);
			Playlist playList = manager.playlist(udn);
			{
				LOG.debug("=============================");
				LOG.debug("UDN : " + udn);
				LOG.debug("-----------------------------");
				try {
					// This debug block parses the same fields as the response below, but a parse
					// failure here is only logged and never changes the response.
					LOG.debug("duration : " + (Integer.parseInt(status.duration) * 1000));
					LOG.debug("position : " + (Integer.parseInt(status.position) * 1000));
				}
				catch(Exception e) {
					LOG.error(e.getMessage(),e);
				}
				LOG.debug("state : " + status.state);
				LOG.debug("volume : " + status.volume);
				LOG.debug("mute : " + status.mute);
				LOG.debug("repeat : " + playList.repeat());
				LOG.debug("random : " + playList.shuffle());
				LOG.debug("=============================");
			}

			JSONObject result = new JSONObject();
			a.d.RemoteRenderer device = manager.renderer(udn);

			if( device instanceof a.a.a.ProductCapRenderer) {
				a.a.a.ProductCapRenderer.supportsSlideShow();
			}

			result.put("currentIndex", playList.currentIndex());
			try {
				// Duration and position are multiplied by 1000, so "42" becomes 42000; any value
				// that is not a plain integer, such as "0:00:42", makes parseInt throw and the
				// field falls back to 0.
				result.put("duration", Integer.parseInt(status.duration) * 1000);
			}
			catch(NumberFormatException e) {
				LOG.error("Unknown duration value from DMR:" + status.duration);
				result.put("duration", 0);
			}
			try {
				result.put("position", Integer.parseInt(status.position) * 1000);
			}
			catch(NumberFormatException e) {
				LOG.error("Unknown position value from DMR:" + status.position);
				result.put("position", 0);
			}
			result.put("state", status.state);
			result.put("volume", status.volume);
			result.put("mute", status.mute);
			result.put("repeat", playList.repeat());
			result.put("random", playList.shuffle());
			result.put("stoppedReason", status.stoppedReason);

			LOG.debug("getRendererStatus END");

			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		} catch (UpnpFault e) {
			LOG.error(
				String.format("[UPnPException] %s : %s",
					e.a(), e.b()));
			// The body's "result" is derived from the fault together with the command word
			// "status", so fault handling can differ by command.
			JSONObject body = new JSONObject();
			body.put("result", a.h.a_2.a(e.a(), "status"));
			return n.a(Status.BAD_REQUEST, body, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			// Any other failure, including a missing renderer, gives 400 with an empty object,
			// with no "result" code.
			LOG.error(e.getMessage(),e);
			return n.a(Status.BAD_REQUEST, new JSONObject(), MediaType.APPLICATION_JSON).build();
		}
	}

	/**
	 * Returns the playlist currently stored for the renderer, in the same shape that setPlayList
	 * returns after storing one.
	 */
	@GET
	@Path("/{udn}/playlist")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getPlayList(
			@PathParam("udn") String udn
		) {
		LOG.info("getPlayList START");
		LOG.debug("udn : " + udn);

		JSONObject result = new JSONObject();

		// The renderer must be known and the UDN must begin with "uuid:" in any letter case;
		// otherwise the reply is 400 with code -608378.
		if (manager.renderer(udn) == null || !udn.substring(0, 5).equalsIgnoreCase("uuid:")) {
			LOG.error("Invalid UDN:" + udn);
			result.put("result", "-608378");
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		Playlist plist = manager.playlist(udn);

		// totalCount is taken from the converted array's length rather than from the playlist, so
		// the two always agree in the reply.
		JSONArray array = pcloud.a.l.MediaJson.playlistJson(plist);
		result.put("currentIndex", plist.currentIndex());
		result.put("items", array);
		result.put("totalCount", array.length());
		result.put("plId", plist.id());

		LOG.info("getPlayList END");

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Builds a new playlist for the renderer from the JSON body, stores it, and starts it when
	 * play=true. The body is checked twice: first for structure, then through
	 * DeviceMediaSelectionValidator and the source-specific loaders.
	 */
	@POST
	@Path("/{udn}/playlist")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response setPlayList(
			@PathParam("udn") String udn,
			@QueryParam("relay") String relay,
			@QueryParam("play") String play,
			String body,
			@Context HttpServletRequest request,
			@Context HttpServletResponse servResponse
		) {
		LOG.info("POST:/renderers/{udn}/playlist (start)");
		String account = pcloud.a.c.a_2.a(request);
		LOG.debug("udn : " + udn);
		boolean isPlay = false;

		// Only the exact text "true", in any case, enables playback; a missing or different value
		// leaves the playlist stored but not started.
		if(play != null && play.equalsIgnoreCase("true")){
			isPlay = true;
		}

		// Validate the request body structure before touching the renderer
		JSONObject json = null;
		// Each check below sets one code and the first failing check wins; the request is rejected
		// only after the whole chain has run.
		try {
			json = new JSONObject(body);

			String code = "OK";
			if(json.isNull("mediaServer")){
				code = "-611331";
			}else{
				String value = json.getString("mediaServer");
				if(value.equalsIgnoreCase("device") || value.equalsIgnoreCase("storage") || value.equalsIgnoreCase("DMS")){
					// The payload key is the mediaServer value in lower case, so "DMS" requires a
					// "dms" entry and "device" requires a "device" entry.
					if(json.isNull(value.toLowerCase())){
						code = "-611333";
					}else{
						// The device checks run whenever a "device" key is present, even if
						// mediaServer names another source. For example,
						// {"mediaServer":"DMS","dms":[...]} passes here with no further checks.
						if(!json.isNull("device")){
							JSONObject dObj = json.getJSONObject("device");
							if(dObj.isNull("device") || dObj.isNull("items")){
								code = "-611334";
							}else{
								if(dObj.getString("device").isEmpty()){
									code = "-611335";
								}else{
									JSONObject iObj = dObj.getJSONObject("items");
									if(iObj.isNull("view") || iObj.isNull("sort") || iObj.isNull("depth1")){
										code = "-611336";
									}else{
										JSONObject depth1 = iObj.getJSONObject("depth1");
										String vString = iObj.getString("view");
										String sString = iObj.getString("sort");

										if(depth1.isNull("status") || depth1.isNull("items")){
											code = "-611337";
										}else{
											boolean viewValid = false;
											boolean sortValid = false;
											// Both view and sort must be one of the fixed names,
											// compared ignoring case; the view is tested first, so
											// a request with a bad view and a bad sort gets
											// -611338.
											if(vString.equalsIgnoreCase("IMAGE") || vString.equalsIgnoreCase("SONG") ||
													vString.equalsIgnoreCase("ALBUM") || vString.equalsIgnoreCase("ARTIST") ||
													vString.equalsIgnoreCase("GENRE") || vString.equalsIgnoreCase("CLIP")){
												viewValid = true;
											}
											if(sString.equalsIgnoreCase("RECENT") || sString.equalsIgnoreCase("ASC_SIZE") ||
													sString.equalsIgnoreCase("ATOZ") || sString.equalsIgnoreCase("OLD") ||
													sString.equalsIgnoreCase("ZTOA") || sString.equalsIgnoreCase("DESC_SIZE") ||
													sString.equalsIgnoreCase("ASC_DATE") || sString.equalsIgnoreCase("DESC_DATE") ||
													sString.equalsIgnoreCase("ASC_ALBUM") || sString.equalsIgnoreCase("DESC_ALBUM") ||
													sString.equalsIgnoreCase("ASC_ARTIST") || sString.equalsIgnoreCase("DESC_ARTIST") ||
													sString.equalsIgnoreCase("ASC_GENRE") || sString.equalsIgnoreCase("DESC_GENRE") ||
													sString.equalsIgnoreCase("ASC_TIME") || sString.equalsIgnoreCase("DESC_TIME")){
												sortValid = true;
											}

											if(!viewValid){
												code = "-611338";
											}else if(!sortValid){
												code = "-611339";
											}else{
												String status = depth1.getString("status");
												// depth1.status must be INCLUDE or EXCLUDE, for
												// example "include" passes and "all" gives -61133A.
												if(!status.equalsIgnoreCase("INCLUDE") && !status.equalsIgnoreCase("EXCLUDE")){
													code = "-61133A";
												}
											}
										}
									}
								}
							}
						}else if(!json.isNull("storage")){
							// For storage, all three keys must be present, and SPName is checked
							// for emptiness before UserID, so empty values in both give -61133D.
							JSONObject storage = json.getJSONObject("storage");

							if(storage.isNull("SPName") || storage.isNull("UserID") || storage.isNull("Files")){
								code = "-61133B";
							}else{
								if(storage.getString("SPName").isEmpty()){
									code = "-61133D";
								}else if(storage.getString("UserID").isEmpty()){
									code = "-61133E";
								}
							}
						}
					}
				}else{
					code = "-611332";
				}
			}

			// Structure errors are returned before the renderer is looked up, so a bad body sent
			// to an unknown UDN reports the body code and not -608378.
			if(code!="OK"){
				return errorResponse(code, 400,request,servResponse);
			}

		} catch(JSONException e) {
			// Any JSONException during the checks, for example "device" holding a string instead
			// of an object, maps to -611330.
			return errorResponse("-611330", 400,request,servResponse);
		}

		// This check accepts any UDN that starts with "uuid", matched case-sensitively.
		if (manager.renderer(udn) == null || !udn.startsWith("uuid")) {
			LOG.error("Invalid UDN:" + udn);
			return errorResponse("-608378", 400,request,servResponse);
		}

		ArrayList items_list = new ArrayList();
		boolean isLocal = true;
		JSONObject device = null;
		try {

			if (!json.has("mediaServer")) {
				LOG.error("Parameter Error");
				return errorResponse("-608371", 400,request,servResponse);
			}

			String mediaServer = json.getString("mediaServer");

			if(mediaServer.equalsIgnoreCase("device")){

				device = json.getJSONObject("device");
				// The validator with scope "all" returns "OK" or an error code, and that code is
				// sent back unchanged.
				String errCode = DeviceMediaSelectionValidator.validate(device, "all");

				if(!errCode.equals("OK")){
					LOG.error("Parameter Error");
					return errorResponse(errCode, 400,request,servResponse);
				}

				if (device.getString("device").equalsIgnoreCase("local")) {
					isLocal = true;
				} else {
					isLocal = false;
				}

				if (isLocal) {
					// A selection whose device is "local" in any case is resolved against the
					// caller's account; every other device name goes through the remote metadata
					// request.
					items_list = pcloud.a.h.SelectionFiles.files(device, account);
				} else {
					JSONObject converted = pcloud.a.l.MediaJson.metaRequest(device);

					String relayFlag = relay;

					// A missing relay or any value other than "OFF" becomes "ON"; "off" itself is
					// passed on unchanged, keeping its lower case.
					if(relayFlag == null || !relayFlag.equalsIgnoreCase("OFF"))
						relayFlag = "ON";
					items_list = pcloud.a.l.MediaJson.fetchItems(converted, device.getString("device"), relayFlag);
				}

			}else if(mediaServer.equalsIgnoreCase("DMS")){
				// DMS items come directly from the request and are converted by parseItems.
				JSONArray items = json.getJSONArray("dms");
				items_list = parseItems(items);
			}else{
				JSONObject storage = json.getJSONObject("storage");
				// Storage requests leave this method here: no playlist is built or stored, and the
				// response comes from StorageTransfers.
				return StorageTransfers.playOnRenderer(udn, storage.toString(), isPlay, request, servResponse);
			}

			// An empty or null item list is answered with 406 and code -608372.
			if (items_list == null || items_list.size() == 0){
				LOG.error("playlist is null.");
				return errorResponse("-608372", Status.NOT_ACCEPTABLE.getStatusCode(),request,servResponse);
			}

			pcloud.a.b.Playlist plist = new pcloud.a.b.Playlist(items_list, pcloud.a.b.RepeatMode.a, ShuffleMode.a, udn);

			// The source tag separates DMS lists from remote-device lists; local lists keep the
			// Playlist default.
			if(mediaServer.equalsIgnoreCase("DMS")){
				plist.setSource(ItemSource.d);
			}else if(!isLocal){
				plist.setSource(ItemSource.b);
			}

			// The playlist is stored before the reply is built and before any play attempt, so a
			// fault during playback still leaves the new playlist in place.
			manager.setPlaylist(udn, plist);

			JSONArray array = pcloud.a.l.MediaJson.playlistJson(plist);

			JSONObject result = new JSONObject();

			result.put("currentIndex", plist.currentIndex());
			result.put("items", array);
			result.put("totalCount", array.length());
			result.put("plId", plist.id());

			if (isPlay) {
				manager.playPlaylist(udn, plist);
			}

			LOG.info("POST:/renderers/{udn}/playlist (end)");

			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		} catch (UpnpFault e) {
			LOG.error(
				String.format("[UPnPException] %s : %s",
					e.a(), e.b()));
			// The error code is derived from the fault and the command word "play".
			String reason = a.h.a_2.a(e.a(), "play");
			return errorResponse(reason, 400, request,servResponse);
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
			// Other failures, including parse errors rethrown by parseItems, map to -708373.
			return errorResponse("-708373", 400,request,servResponse);
		}
	}

	/**
	 * Converts a DMS JSON array into playlist items in the same order. One bad element aborts the
	 * whole conversion, because the exception is logged and rethrown.
	 */
	private static ArrayList<pcloud.a.b.o> parseItems(JSONArray itemJar){
		ArrayList<pcloud.a.b.o> items = new ArrayList<pcloud.a.b.o>();
		try {
			for(int i = 0; i<itemJar.length(); i++){

				pcloud.a.b.o item = new pcloud.a.b.o();
				JSONObject obj = (JSONObject)itemJar.get(i);

				// Missing keys become empty strings through jsonString, so an element with only
				// "uri" still yields an item.
				item.w(jsonString("uri",obj));
				item.x(jsonString("thumbnailUri",obj));
				item.a(jsonString("mimeType",obj));
				item.j(jsonString("title",obj));
				item.v(jsonString("duration",obj));
				item.n(jsonString("size",obj));
				item.r(jsonString("genre",obj));
				item.q(jsonString("album",obj));
				item.p(jsonString("artist",obj));
				item.g(jsonString("modifiedDate",obj));
				// recordedDate and year are set only when present, so an absent key does not pass
				// an empty string to ApiDates.parse.
				if (obj.has("recordedDate")) {
					item.setRecorded(ApiDates.parse(jsonString("recordedDate",obj)));
				}
				if (obj.has("year")) {
					item.u(jsonString("year", obj));
				}
				item.s(jsonString("track",obj));
				item.A(jsonString("composer",obj));
				item.o(jsonString("folderName",obj));

				// Derive the media type from the mime type
				String mediaType = item.a();
				// The kind is chosen by substring of the lower-cased mime type, tested in the
				// order image, audio, video; "audio/mpeg" matches the audio branch, and a type
				// matching none of them leaves the kind unset.
				if(mediaType != null){
					if(mediaType.toLowerCase().contains("image"))
						item.setKind(pcloud.a.b.EntryKind.b);
					else if(mediaType.toLowerCase().contains("audio"))
						item.setKind(pcloud.a.b.EntryKind.d);
					else if(mediaType.toLowerCase().contains("video"))
						item.setKind(pcloud.a.b.EntryKind.c);
				}

				item.c(jsonString("protocolInfo",obj));

				if (obj.has("captionInfo")) {
					JSONObject data = obj.getJSONObject("captionInfo");
					item.i(jsonString("captionURL", data));
					item.h(jsonString("captionType", data));
				}
				// getLong throws when bookmark is not numeric, and that failure aborts the whole
				// list.
				if (obj.has("bookmark")) {
					item.b(obj.getLong("bookmark"));
				}

				items.add(item);
			}
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
			throw e;
		}

		return items;
	}

	/**
	 * Returns the value for key, or "" when the key is absent or getString throws a JSONException;
	 * the exception is only logged.
	 */
	private static String jsonString(String key, JSONObject obj){
		String result = "";
		try {
			if(obj.has(key)){
				result = obj.getString(key);
			}
		} catch (JSONException e) {
			LOG.error(e.getMessage(), e);
		}
		return result;

	}

	/**
	 * Runs one transport or playlist command named by the path, with an optional value. It answers
	 * {"result":"OK"} on success, and its errors return before the command runs.
	 */
	@PUT
	@Path("/{udn}/{cmd}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response rendererPUT(
			@PathParam("udn") String udn,
			@PathParam("cmd") String cmd,
			@QueryParam("value") String value, @QueryParam("plId") String plId
		) {
		LOG.info("/renderers/{udn}/" + cmd + " (start)");
		LOG.debug("udn : " + udn);
		LOG.debug("value : " + value);

		JSONObject result = new JSONObject();

		// The UDN prefix is checked before the registry lookup, and both failures share code
		// -608378.
		if (!udn.startsWith("uuid:")) {
			LOG.error("Invalid UDN:" + udn);
			result.put("result", "-608378");
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		if (manager.renderer(udn) == null) {
			LOG.error("Invalid UDN:" + udn);
			result.put("result", "-608378");
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}

		Playlist pList = manager.playlist(udn);

		// Commands for a playlist other than the current one are ignored
		if (plId != null && !pList.id().equalsIgnoreCase(plId)) {
			// A null plId skips this check. The ids are compared ignoring case, and the reply is
			// OK even though the renderer is left untouched.
			LOG.info(String.format("plid : %s, cmd : %s ignored", plId, pList.id()));
			result.put("result", "OK");
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}

		try {
			// With a value, that item is played through the registry; without one,
			// AVTransport.play is called directly on the renderer.
			if (cmd.equalsIgnoreCase("play")) {
				if (value != null && !value.isEmpty()) {
					manager.playItem(udn, value);
				} else {
					a.f.c.a.AVTransport.play(manager.renderer(udn),0,1);
				}

			} else if (cmd.equalsIgnoreCase("stop")) {
				manager.stop(udn);
			} else if (cmd.equalsIgnoreCase("pause")) {
				manager.pause(udn);
			} else if (cmd.equalsIgnoreCase("seek")) {
				// value.trim() rejects whitespace-only input, so " " is treated as missing and
				// gives -608370.
				if (value == null || value.trim().length() <= 0
						|| value.isEmpty()) {
					LOG.error("value is mandatory parameter.");
					result.put("result", "-608370");
					return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}
				manager.seek(udn, value);
			} else if (cmd.equalsIgnoreCase("prev")) {
				manager.previous(udn);
			} else if (cmd.equalsIgnoreCase("next")) {
				manager.next(udn);
			} else if (cmd.equalsIgnoreCase("mute")) {
				// Only "true" or "false", in any case, are accepted, so "1" is rejected.
				if (value == null
						|| (!value.equalsIgnoreCase("true") && !value
								.equalsIgnoreCase("false"))) {
					LOG.error("value is mandatory parameter.");
					result.put("result", "-608370");
					return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}
				boolean isMute = Boolean.parseBoolean(value);
				manager.setMute(udn, isMute);
			} else if (cmd.equalsIgnoreCase("volume")) {
				if (value == null || value.trim().length() <= 0
						|| value.isEmpty()) {
					LOG.error("value is mandatory parameter.");
					result.put("result", "-608370");
					return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}
				// A non-integer volume such as "high" makes parseInt throw, and the general catch
				// answers -608370.
				manager.setVolume(udn, Integer.parseInt(value));
			} else if (cmd.equalsIgnoreCase("repeat")) {
				if (value == null || value.trim().length() <= 0
						|| value.isEmpty()) {
					LOG.error("value is mandatory parameter.");
					result.put("result", "-608370");
					return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}

				// The value is upper-cased before the enum lookup, so "on" is looked up as "ON";
				// an unknown name throws IllegalArgumentException and ends as -608370.
				manager.playlist(udn).setRepeat(pcloud.a.b.RepeatMode.valueOf(value.toUpperCase()));

			} else if (cmd.equalsIgnoreCase("shuffle")) {
				if (value == null || value.trim().length() <= 0
						|| value.isEmpty()) {
					LOG.error("value is mandatory parameter.");
					result.put("result", "-608370");
					return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}
				manager.playlist(udn).setShuffle(pcloud.a.b.ShuffleMode.valueOf(value.toUpperCase()));
			} else if (cmd.equalsIgnoreCase("localfileplay")) {
				if (value == null || value.trim().length() <= 0
						|| value.isEmpty()) {
					LOG.error("value is mandatory parameter.");
					result.put("result", "-608370");
					return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}
				// The content URL embeds the still-encoded value after "file/", while the decoded
				// path is set on the item used to build the metadata.
				String baseUri = "http://" + DeviceRegistry.localAddress()+ ":" + pcloud.g.Settings.port() + "/contents/AllShare/";
				String contentUri = baseUri + "file/" +value;
				// The value is the Base64-encoded local file path
				String baseFile = new String(Base64.decodeBase64(value),"UTF-8");
				// A decoding failure, such as an UnsupportedEncodingException, falls into the
				// general catch.
				pcloud.a.b.o item = new pcloud.a.b.o();
				item.k(baseFile);
				String metaData = item.metadata(contentUri, ItemSource.a);
				item.k();
				manager.playUri(udn, contentUri, metaData);
			} else {
				// Unknown commands and missing values share code -608370.
				LOG.error("cmd is invalid.");
				result.put("result", "-608370");
				return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

		} catch (UpnpFault e) {
			LOG.error(
				String.format("[UPnPException] %s : %s",
					e.a(), e.b()));
			// The fault is mapped together with the command name, so the same fault can yield
			// different codes for different commands.
			result.put("result", a.h.a_2.a(e.a(), cmd));
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
			result.put("result", "-608370");
			return n.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
		}
		// Reached only when a command ran without throwing.
		result.put("result", "OK");
		LOG.info("/renderers/{udn}/" + cmd + " (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Accepts only cmd "play", starting a new playlist at once from a device selection in the
	 * body. Unlike setPlayList, the body is the selection itself rather than an object wrapped
	 * under "device".
	 */
	@POST
	@Path("/{udn}/{cmd}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response rendererPOST(
			@PathParam("udn") String udn,
			@PathParam("cmd") String cmd,
			@QueryParam("value") String value,
			@QueryParam("relay") String relay,
			String body,
			@Context HttpServletRequest request,
			@Context HttpServletResponse servResponse
		) {
		LOG.info("/renderers/{udn}/" + cmd + " (start)");
		String account = pcloud.a.c.a_2.a(request);
		LOG.debug("udn : " + udn);
		LOG.debug("cmd : " + cmd);
		LOG.debug("value : " + value);

		JSONObject result = new JSONObject();
		if (manager.renderer(udn) == null || !udn.startsWith("uuid")) {
			LOG.error("Invalid UDN:" + udn);
			return errorResponse("-608378", 400,request,servResponse);
		}

		if (cmd.equalsIgnoreCase("play")) {
			JSONObject json = null;
			try {
				// A body that is not a JSON object gives -608371.
				json = new JSONObject(body);
			} catch (JSONException e) {
				LOG.error("Parameter Error");
				return errorResponse("-608371", 400,request,servResponse);
			}
			ArrayList items_list = new ArrayList();

			String errCode = DeviceMediaSelectionValidator.validate(json, "all");

			if(!errCode.equals("OK")){
				LOG.error("Parameter Error");
				return errorResponse(errCode, 400,request,servResponse);
			}

			// "local", in any case, selects account-based loading; any other device name uses the
			// remote path with the same relay rule as setPlayList.
			boolean isLocal = (json.getString("device").equalsIgnoreCase("local"));

			try {
				if (isLocal) {
					items_list = pcloud.a.h.SelectionFiles.files(json, account);
				} else {
					JSONObject converted = pcloud.a.l.MediaJson.metaRequest(json);
					String relayFlag = relay;
					if(relayFlag == null || !relayFlag.equalsIgnoreCase("OFF"))
						relayFlag = "ON";
					items_list = pcloud.a.l.MediaJson.fetchItems(converted,json.getString("device"),relayFlag);
				}

				// An empty result gives 406 with code -608372, matching setPlayList.
				if (items_list.size() <= 0) {
					LOG.error("playlist is null.");
					return errorResponse("-608372", Status.NOT_ACCEPTABLE.getStatusCode(),request,servResponse);
				}

				Playlist plist = new Playlist(items_list, pcloud.a.b.RepeatMode.a, ShuffleMode.a, udn);
				if(!isLocal){
					plist.setSource(ItemSource.b);
				}
				// The playlist is handed straight to playPlaylist, and setPlaylist is not called
				// in this method.
				manager.playPlaylist(udn, plist);

				JSONArray array = pcloud.a.l.MediaJson.playlistJson(plist);
				result.put("currentIndex", plist.currentIndex());
				result.put("items", array);
				result.put("totalCount", array.length());
				result.put("plId", plist.id());

				// Report category is taken from the first item's mime type
				String msgInfo = "NO_VALUE";
				// The category comes from the first item's "mime" field, tested in the order
				// audio, video, image; with no mime, or no match, it stays NO_VALUE.
				if(!array.getJSONObject(0).isNull("mime")){
					if(array.getJSONObject(0).getString("mime").toLowerCase().contains("audio")){
						msgInfo = "MUSIC";
					}else if(array.getJSONObject(0).getString("mime").toLowerCase().contains("video")){
						msgInfo = "VIDEO";
					}else if(array.getJSONObject(0).getString("mime").toLowerCase().contains("image")){
						msgInfo = "PHOTO";
					}
				}

				// Reporting errors are only logged, so a failed report never changes the
				// successful reply.
				try {
					reporter.record("PC", "TV", msgInfo, "PLAY", "DLNA", "",
							Integer.toString(items_list.size()), Integer.toString(items_list.size()), "", "NO_ENTRY", "", "");

				} catch (Exception e) {
					LOG.error(e.getMessage(),e);
				}

				LOG.info("rendererPOST END");
			} catch (UpnpFault e) {
				LOG.error(
					String.format("[UPnPException] %s : %s",
						e.a(), e.b()));
				String reason = a.h.a_2.a(e.a(), cmd);
				return errorResponse(reason, 400,request,servResponse);
			} catch (Exception e) {
				LOG.error(e.getMessage(),e);
				return errorResponse("-708373", 400,request,servResponse);
			}
		} else {
			// Any cmd other than play is rejected with -608370.
			LOG.error("cmd is invalidate.");
			return errorResponse("-608370", 400,request,servResponse);
		}

		LOG.info("/renderers/{udn}/" + cmd + " (end)");
		result.put("result", "OK");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Streams the item named by the rest of the path straight to the servlet response, so it
	 * returns nothing. JAX-RS prefers templates with more literal characters, so the /{udn}/status
	 * and /{udn}/playlist GETs are not caught by this wildcard.
	 */
	@GET
	@Path("/{id:.*}")
	public void getStreaming(
			@PathParam("id") String id,
			@QueryParam("resize") String resize,
			@QueryParam("rotation") String rotation,
			@QueryParam("orientation") String orientation,
			@Context HttpServletRequest req, @Context HttpServletResponse response
		){

		try {
			LOG.info("getStreaming START");
			LOG.debug("id : " + id);

			// A missing or empty rotation becomes "OFF".
			if (rotation == null || rotation.isEmpty()) {
				rotation = "OFF";
			}
			// Orientation is parsed as degrees, defaulting to 0. A non-numeric value throws before
			// sending starts, and the exception is only logged.
			final double degrees = orientation != null && !orientation.isEmpty()
									? Double.parseDouble(orientation)
									:0;

			pcloud.a.c.a_2.t();

			pcloud.a.l.MediaSender.sendItem(id, "", rotation, degrees, req, response, true);
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
		} finally {
			// Runs in finally, so it is paired with the call made before sending even when sending
			// throws.
			pcloud.a.c.a_2.u();
			LOG.info("getStreaming END");
		}
	}

	/**
	 * Delegates HEAD handling to MediaSender.headItem, then always returns an empty 200 response.
	 */
	@HEAD
	@Path("/{id:.*}")
	public Response headStreaming(
			@PathParam("id") String id,
			@Context HttpServletRequest req,
			@Context HttpServletResponse response
		){
		LOG.info("headStreaming START");
		LOG.debug("id : " + id);
		pcloud.a.l.MediaSender.headItem(id, req, response);
		LOG.info("headStreaming END");
		return Response.ok().build();
	}

	/**
	 * Builds the standard error reply: a JSON object {"result": code} with status sc.
	 */
	private static Response errorResponse(String resultcode, int sc, HttpServletRequest req, HttpServletResponse sr) {
		JSONObject json = new JSONObject();
		try {
			json.put("result", resultcode);
		} catch (JSONException e1) {

			LOG.error(e1.getMessage(),e1);
		}

		try {
			// When the client sent "Connection: close", Content-Length is set to the UTF-8 byte
			// length of the JSON indented by two spaces; failures are only logged and never block
			// the reply.
			String conn = req.getHeader("Connection");
			if ("close".equalsIgnoreCase(conn))
				sr.setContentLength(json.toString(2).getBytes("UTF-8").length);
		} catch (Exception ex) {
			LOG.error(ex.getMessage());
		}

		return Response.status(sc).entity(json).type("application/json").build();

	}

}
