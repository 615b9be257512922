/*
 * Serves video clip listings from a UPnP media server, chosen by the `udn` value, as JSON over
 * JAX-RS. Each read endpoint gets the device from the shared static registry and builds a
 * ContentDirectory search criteria limited to video items. It runs the search and turns each
 * returned object into a JSON object. `escapeCriteria` quotes any caller text placed inside that
 * criteria. Search failures go through `errorResponse`, which gives a JSON body holding an error
 * code. `setBookmark` is separate: it sends a playback position to the server only when the server
 * supports the bookmark action.
 */
package pcloud.dms.service;

import a.f.BrowseResult;
import a.UpnpFault;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/DMS/media/video")
public class VideoService {
    /**
     * One static registry is shared by every request and every endpoint; each request looks up its
     * device by udn.
     */
    private static pcloud.a.j.DeviceRegistry provider = pcloud.a.j.DeviceRegistry.instance();
    private static Logger logger = LoggerFactory.getLogger(VideoService.class);

    @GET
    @Path("/clips")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVideoClips(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        // A missing or empty udn is not an error here: the caller gets an empty JSON object with
        // status 200.
        JSONObject result = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        }
        // Positive and negative page sizes are both allowed, up to 300 items; a negative size
        // pages backward, as worked out further down. A value outside -300..300 is rejected before
        // any device access.
        if (maxItems < -300 || maxItems > 300) {
            logger.error("maxItems is invalid." + maxItems);
            return errorResponse("-708305", 400, request, response);
        }
        a.e.UpnpDevice rmd = provider.device(udn);
        boolean isFirstpage = false;
        boolean isLastpage = false;
        // Every clip query starts from this class restriction. A search term only narrows it
        // further through an "and ... contains" clause, escaped so that quotes in the term cannot
        // end the string.
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.videoItem\"");
        if(search != null && !search.isEmpty()){
            filter.append(String.format(" and dc:title contains \"%s\"", escapeCriteria(search)));
        }

        StringBuilder sortBuff = new StringBuilder();
        if(sort != null && !sort.isEmpty()) {
            // Keywords are matched case-insensitively. An unrecognised keyword leaves the buffer
            // empty, so no sort is requested. For example "recent" becomes "-dc:date": newest
            // first by date.
            String sortUP = sort.toUpperCase();
            if(sortUP.equals("ATOZ")){
                sortBuff.append("+dc:title");
            }else if(sortUP.equals("ZTOA")){
                sortBuff.append("-dc:title");
            }else if(sortUP.equals("DESC_TIME")){
                sortBuff.append("-res@duration");
            }else if(sortUP.equals("ASC_TIME")){
                sortBuff.append("+res@duration");
            }else if(sortUP.equals("RECENT")){
                sortBuff.append("-dc:date");
            }else if(sortUP.equals("OLD")){
                sortBuff.append("+dc:date");
            }else if(sortUP.equals("DESC_SIZE")){
                sortBuff.append("-res@size");
            }else if(sortUP.equals("ASC_SIZE")){
                sortBuff.append("+res@size");
            }
        }
        // A sort is sent only when the device is an a.a.a.RemoteMediaServer and canSort() accepts the sort string.
        // Otherwise the browse runs unsorted, which also happens for an unknown sort keyword.
        boolean isSupport = false;
        if(rmd instanceof a.a.a.RemoteMediaServer) {
            isSupport = ((a.a.a.RemoteMediaServer)rmd).canSort(sortBuff.toString());
        }
        if(isSupport == false) {
            sortBuff = new StringBuilder();
        }

        // A negative maxItems pages backward from start. With start 50 and maxItems -20, the
        // request becomes start 30 and 20 items. With start 10 and maxItems -20, it becomes start
        // 0 and 10 items, and start 0 gives 0 items.
        boolean nothingBefore = maxItems < 0 && start == 0;
        if(maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if(maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }

        try {
            BrowseResult upnpResult = a.f.d.a.ContentDirectory.search(rmd, "0", filter.toString(), "*", start, maxItems, sortBuff.toString());
            // For a backward page from start 0 the search result is swapped for an empty list. The
            // server's total and update id are kept, so the client still gets `totalCount` and a
            // revision while receiving no clips.
            if (nothingBefore) upnpResult = new BrowseResult(new ArrayList<a.c.c>(), 0, upnpResult.total(), upnpResult.updateId());

            String videoRevision = upnpResult.updateId();
            int totalCount = upnpResult.total();
            int count = upnpResult.returned();
            // With start 40, count 10 and total 50, isLastpage is true.
            isFirstpage = (start <= 0);
            isLastpage = ((start + count) >= totalCount);
            JSONArray clipArray = new JSONArray();
            ArrayList<a.c.c> prebrowseItems = upnpResult.objects();
            // The index is the 1-based position in the whole result, not in this page. With start
            // 30, the first clip gets index 31.
            int index = start + 1;
            for (a.c.c prebrowseItem : prebrowseItems) {
                // The size text is converted with a default of 0. The created date on the next
                // lines is converted the same way with 0L, so a missing or unparsable value yields
                // 0 rather than an exception.
                String clipSize = prebrowseItem.u().a();
                long size = AllShareService.a(clipSize, 0);
                JSONObject json = new JSONObject();
                json.put("createdDate", AllShareService.a(prebrowseItem.i(), 0L));
                json.put("id", prebrowseItem.a());
                json.put("index", index++);
                json.put("mimeType", prebrowseItem.u().f());
                // The 1000L literal makes the product a long, so the multiplication cannot
                // overflow int.
                json.put("playingTime", prebrowseItem.o() * 1000L);
                json.put("resolution", prebrowseItem.u().g());
                json.put("size", size);
                String thumbnail = prebrowseItem.e().value;
                // When the item has no direct thumbnail value, its resources are scanned for one
                // whose descriptor contains "JPEG_TN". The loop does not break, so the last
                // matching resource wins. If none match, the empty or null value is written as is.
                if (thumbnail == null || thumbnail.isEmpty()) {
                    for (a.c.DidlRes res : prebrowseItem.resources()) {
                        if (res.c().contains("JPEG_TN")) {
                            thumbnail = res.d();
                        }
                    }
                }
                json.put("thumbnailUri", thumbnail);
                json.put("title", prebrowseItem.d());
                json.put("uri", prebrowseItem.u().d());
                String captionType = prebrowseItem.t();
                String captionSMI = prebrowseItem.r();
                String captionURI = prebrowseItem.s();
                JSONObject captionInfo = new JSONObject();
                // An SMI caption takes priority and is always labelled "SMI". Otherwise a caption
                // is reported only when both a type and a URI are present. With neither, the clip
                // has no `captionInfo` key at all.
                if (captionSMI != null && !captionSMI.isEmpty()) {
                    captionInfo.put("captionURL", captionSMI);
                    captionInfo.put("captionType", "SMI");
                    json.put("captionInfo", captionInfo);
                } else if ((captionType != null && !captionType.isEmpty()) && (captionURI != null && !captionURI.isEmpty())) {
                    captionInfo.put("captionURL", captionURI);
                    captionInfo.put("captionType", captionType);
                    json.put("captionInfo", captionInfo);
                }
                Object protocol = a.c.c.a(prebrowseItem);
                json.put("protocolInfo", protocol);
                json.put("bookmark", prebrowseItem.l());
                clipArray.put(json);
            }
            // An empty result marks the page as both first and last. Without this, a request with
            // start 10 against an empty library would report `isFirstpage` false.
            if (totalCount == 0) {
                isFirstpage = true;
                isLastpage = true;
            }
            result.put("clips", clipArray);
            result.put("isFirstpage", isFirstpage);
            result.put("isLastpage", isLastpage);
            // When the server gives an empty update id, the current time in milliseconds stands in
            // as the revision, so the value changes on each such call.
            result.put("videoRevision", videoRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : videoRevision);
            result.put("totalCount", totalCount);
        } catch (UpnpFault e) {
            logger.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Looks up one clip by running the same video-class search with the path id as the container.
     * It uses start 0, count 0 and no sort, and reads only the first returned object. If nothing
     * comes back, the response is an empty JSON object with status 200.
     */
    @GET
    @Path("/clips/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVideoClip(@QueryParam("udn") String udn, @PathParam("id") String objectId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject result = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice rmd = provider.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.videoItem\"");
        StringBuilder sort = new StringBuilder();
        try {
            BrowseResult upnpResult = a.f.d.a.ContentDirectory.search(rmd, objectId, filter.toString(), "*", 0, 0, sort.toString());
            ArrayList<a.c.c> prebrowseItems = upnpResult.objects();
            if (prebrowseItems.size() > 0) {
                a.c.c prebrowseItem = prebrowseItems.get(0);
                result.put("mimeType", prebrowseItem.u().f());
                result.put("title", prebrowseItem.d());
                result.put("resolution", prebrowseItem.u().g());
                result.put("duration", prebrowseItem.o() * 1000L);
                result.put("size", AllShareService.a(prebrowseItem.u().a(), 0));
                String thumbnail = prebrowseItem.e().value;
                if (thumbnail == null || thumbnail.isEmpty()) {
                    for (a.c.DidlRes res : prebrowseItem.resources()) {
                        if (res.c().contains("JPEG_TN")) {
                            thumbnail = res.d();
                        }
                    }
                }
                result.put("thumbnailUri", thumbnail);
                result.put("date", AllShareService.a(prebrowseItem.i(), 0L));
                // `subtitle` is always the empty string here; no caption data is read for single
                // clips.
                result.put("subtitle", "");
            }
        } catch (UpnpFault e) {
            logger.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Reads udn, `items.view`, `items.depth1.status` and `items.depth1.items` from a JSON body.
     * These parses sit outside the try block, so a malformed body or a missing key makes org.json
     * throw `JSONException` out of this method rather than giving an `errorResponse`.
     */
    @POST
    @Path("/clips/itemList")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVideoClipsItemList(String requestBody, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject result = new JSONObject();
        JSONObject clipsAtts = new JSONObject(requestBody);
        String udn = clipsAtts.getString("udn");
        if (udn == null || udn.isEmpty()) {
            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice rmd = provider.device(udn);
        JSONObject items = clipsAtts.getJSONObject("items");
        String view = items.getString("view");
        // `ClipSelection` collects the status keyword and the id list that shape the id clause
        // below.
        ClipSelection filter = new ClipSelection(this);
        JSONObject depth1 = items.getJSONObject("depth1");
        filter.status = depth1.getString("status");
        JSONArray itemsArray = depth1.getJSONArray("items");
        for (int iflt = 0; iflt < itemsArray.length(); iflt++) {
            filter.ids.add(itemsArray.getString(iflt));
        }

        String containerId = "0";
        StringBuilder browseFilter = new StringBuilder("upnp:class derivedfrom \"object.item.videoItem\"");
        // The id clause is added only when view is "IMAGE"; for any other view every video item is
        // returned. With INCLUDE and ids [a, b] the criteria gains ` and (@id = "a" or @id =
        // "b")`. With EXCLUDE it gains ` and (@id != "a" and @id != "b")`.
        if (view.equalsIgnoreCase("IMAGE")) {
            StringBuilder filterQuery = new StringBuilder(" and (");
            String searchFormat = "@id = \"%s\" or ";
            String lastSearchFormat = "@id = \"%s\")";
            // Any status other than EXCLUDE, compared case-insensitively, is treated as an include
            // list.
            if (filter.status.equalsIgnoreCase("EXCLUDE")) {
                searchFormat = "@id != \"%s\" and ";
                lastSearchFormat = "@id != \"%s\")";
            }
            int i = 0;
            // Every id but the last gets a joining operator. The last one closes the parenthesis.
            // With no ids, @id = "" selects nothing and @id != "" every clip.
            for (; i < filter.ids.size() - 1; i++) {
                filterQuery.append(String.format(searchFormat, escapeCriteria(filter.ids.get(i))));
            }
            filterQuery.append(String.format(lastSearchFormat, escapeCriteria(filter.ids.isEmpty() ? "" : filter.ids.get(i))));
            browseFilter.append(filterQuery);
        }
        BrowseResult upnpResult;
        try {
            // The search runs from the root container with start 0, count 0 and no sort. Unlike
            // the paged list, no index, paging flags or revision are added to the reply.
            upnpResult = a.f.d.a.ContentDirectory.search(rmd, containerId, browseFilter.toString(), "*", 0, 0, "");
        } catch (UpnpFault e) {
            logger.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        JSONArray clipsOut = new JSONArray();
        ArrayList<a.c.c> prebrowseItems = upnpResult.objects();
        for (a.c.c prebrowseItem : prebrowseItems) {
            JSONObject clipObj = new JSONObject();
            String clipSize = prebrowseItem.u().a();
            long size = AllShareService.a(clipSize, 0);
            clipObj.put("mimeType", prebrowseItem.u().f());
            clipObj.put("title", prebrowseItem.d());
            clipObj.put("resolution", prebrowseItem.u().g());
            clipObj.put("duration", prebrowseItem.o() * 1000L);
            clipObj.put("size", size);
            String thumbnail = prebrowseItem.e().value;
            if (thumbnail == null || thumbnail.isEmpty()) {
                for (a.c.DidlRes res : prebrowseItem.resources()) {
                    if (res.c().contains("JPEG_TN")) {
                        thumbnail = res.d();
                    }
                }
            }
            clipObj.put("thumbnailUri", thumbnail);
            // The content URL comes from the same resource the paged list uses for `uri`, but it
            // is published here as `contentUrl`.
            clipObj.put("contentUrl", prebrowseItem.u().d());
            clipObj.put("date", AllShareService.a(prebrowseItem.i(), 0L));
            clipObj.put("subtitle", "");
            clipsOut.put(clipObj);
        }
        result.put("itemList", clipsOut);
        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Sends a playback position for one object to the server. The position is whole seconds from
     * the path and must not be negative.
     */
    @PUT
    @Path("/clips/bookmark/{udn}/{id}/{seconds}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setBookmark(@PathParam("udn") String udn, @PathParam("id") String objectid, @PathParam("seconds") int seconds) {
        // Any empty path value or a negative position gives a bare 400 with no JSON body, unlike
        // the other endpoints.
        if (objectid == null || objectid.isEmpty() ||
                udn == null || udn.isEmpty() || seconds < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            a.e.UpnpDevice server = provider.device(udn);
            // When the server does not advertise "X_SetBookmark" the call is skipped silently and
            // still answers 200. Any exception from lookup or sending gives a bare 500.
            if (a.b.a.a.a.Bookmark.supports(server, "X_SetBookmark")) {
                a.b.a.a.a.Bookmark.setBookmark(server, 0, 0, objectid, seconds);
            }
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok().build();
    }

    // Escapes backslashes and double quotes so a value stays inside a quoted UPnP search criteria string.
    private static String escapeCriteria(Object value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example a\"b becomes a\\\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds the `{"result": errorCode}` body shared by every search failure in this class. The
     * returned response always carries status 400.
     */
    private static Response errorResponse(String errorCode, int httpStatus, HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        // A failure to add the code is only logged; the response still goes out, with an empty
        // JSON object as its body.
        try {
            result.put("result", errorCode);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }

        try {
            String connection = request.getHeader("Connection");
            // Content-Length is set only when the client asked to close the connection. Its value
            // is the UTF-8 byte length of the two-space indented JSON text.
            if ("close".equalsIgnoreCase(connection)) {
                // This length is counted on the two-space indented text, which is not the form
                // JAX-RS may write for the entity. The header is set only for clients that sent
                // "Connection: close".
                response.setContentLength(result.toString(2).getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Exception e) {
            // Header or length failures are logged and never stop the error response from being
            // returned.
            logger.error(e.getMessage());
        }

        return Response.status(400).entity(result).type(MediaType.APPLICATION_JSON).build();
    }
}
