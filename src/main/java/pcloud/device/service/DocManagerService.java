/*
 * Serves the owner's document entries under /media/doc as JSON: a paged listing, the details of
 * one entry, deletion of selected files, and an item list for a selection. Every handler resolves
 * the owner with a_2.a(request). Entries are read either through b_2.a(ownerId) or through
 * SelectionFiles.files. Failures answer with a JSON object whose "result" field holds an error
 * code, built by n.a with a status. setJsonContentLength sets Content-Length only when the client
 * sent "Connection: close", and some handlers repeat that check inline.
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

@Path("/media/doc")
public class DocManagerService {

    private static Logger logger = LoggerFactory.getLogger(DocManagerService.class);

    /**
     * Returns one page of document entries from the full sorted list, anchored at an optional id.
     * A positive maxItems pages forward after the anchor and a negative one pages backward before
     * it. The response also carries first-page and last-page flags, a total count, the media-scan
     * flag and revision values.
     */
    @Path("/files")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFiles(@QueryParam("sort") String sortBy, @QueryParam("id") String id,
                             @QueryParam("maxItems") int maxItems, @QueryParam("search") String search,
                             @QueryParam("queue") String queue, @QueryParam("isPersonal") String isPersonal,
                             @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {

        logger.info("/media/doc/files (start)");

        // The owner id selects the folder-change check below and the entry store used for every
        // lookup in this request.
        String ownerId = a_2.a(httpServletRequest);
        // Only the exact header value "HomeSync" turns the flag on, and with it each entry gains
        // an encoded filePath.
        String sourceType = httpServletRequest.getHeader("X-Source");
        boolean isHomeSync = false;
        if (sourceType != null && sourceType.equals("HomeSync"))
            isHomeSync = true;

        JSONObject jOBJ = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        boolean foldersChanged = false;
        // A missing or empty sort becomes "RECENT" before the parameter check, so the validator
        // always receives a sort value.
        if (sortBy == null || sortBy.isEmpty()) {
            sortBy = "RECENT";
        }

        httpServletResponse.setCharacterEncoding("UTF-8");

        // When a_2.g(ownerId) returns true, the request is refused with -704351 before any listing
        // work is done.
        foldersChanged = a_2.g(ownerId);
        if (foldersChanged) {
            logger.error("Shared folder changed");
            jOBJ.put("result", "-704351");
            setJsonContentLength(httpServletRequest, httpServletResponse, jOBJ);
            return n.a(Response.Status.BAD_REQUEST, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        // The validator returns "OK" or an error code, and that code is sent back as the result
        // with status 400.
        String resultStr = a.h.a_2.a("document", maxItems, sortBy, null, search, null);
        if (!resultStr.equals("OK")) {
            logger.error("Parameter error : -604410");
            jOBJ.put("result", resultStr);
            return n.a(Response.Status.BAD_REQUEST, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        // id and search are turned into "" when null, so the equalsIgnoreCase("") and isEmpty()
        // tests below never see null.
        if (id == null || id.isEmpty()) {
            id = "";
        }
        if (search == null || search.isEmpty()) {
            search = "";
        }

        boolean isInitialDBEnd = false;
        try {
            // A failure while reading this state is only logged and leaves mediaScan false, so it
            // does not fail the request.
            if (b_2.a(ownerId).b()) {
                isInitialDBEnd = true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        logger.debug("view       : " + sortBy);
        logger.debug("id         : " + id);
        logger.debug("maxItems   : " + maxItems);
        logger.debug("search     : " + search);

        try {
            // The direction is read from the original sort value before f replaces sortBy with the
            // key passed to the query, so these two calls must stay in this order.
            boolean isDesc = a.h.a_2.e(sortBy);
            sortBy = a.h.a_2.f(sortBy);
            // The limit is Integer.MAX_VALUE, so every matching entry is loaded and paging happens
            // in memory below.
            ArrayList<p> docList = b_2.a(ownerId).a(pcloud.a.b.EntryKind.h, sortBy, isDesc, Integer.MAX_VALUE, "", search, "");
            int startIndex = 0;
            int maxNum = maxItems;

            // Without an id the page starts at the top; otherwise it is anchored at the item with that id
            if (id.equalsIgnoreCase("")) {
                startIndex = 0;
                maxNum = Math.abs(maxItems);
            } else if (id != null && !id.isEmpty()) {
                boolean existId = false;
                startIndex = -1; // an id not in the list pages forward from the top
                for (int i = 0; i < docList.size(); i++) {
                    if (id.equalsIgnoreCase(docList.get(i).e())) {
                        startIndex = i;
                        existId = true;
                        break;
                    }
                }
                // An unknown id with a negative count gives an empty page at index 0. With a
                // positive count, startIndex stays -1 and the +1 below moves it to 0, so the page
                // starts at the top.
                if (existId == false) {
                    if (maxItems < 0) {
                        startIndex = 0;
                        maxNum = 0;
                    }
                }
            }

            boolean isFirstPage = false;
            boolean isLastPage = false;

            // A positive count pages forward after the anchor, a negative one pages backward before it
            if (maxNum > 0) {
                if (id.equalsIgnoreCase("")) {
                    startIndex = 0;
                } else {
                    // The anchor item itself is excluded, and the page begins just after it.
                    startIndex = startIndex + 1;
                }

                // Example: with 10 entries, an anchor at index 7 and maxItems 5, startIndex is 8.
                // Since 8+5 ≥ 10, maxNum is clamped to 2, which returns indices 8 and 9 as the
                // last page.
                if (startIndex == docList.size()) {
                    isLastPage = true;
                    maxNum = 0;
                } else {
                    if ((startIndex + maxNum) >= docList.size()) {
                        isLastPage = true;
                        maxNum = docList.size() - startIndex;
                    }
                }
            } else {
                // With no anchor, a zero or negative count returns an empty first page. This
                // includes maxItems 0, which never enters the forward branch.
                if (id.equalsIgnoreCase("")) {
                    isFirstPage = true;
                    maxNum = 0;
                    startIndex = 0;
                } else {
                    if (startIndex == 0) {
                        isFirstPage = true;
                        maxNum = 0;
                    } else {
                        // Example: an anchor at index 7 with maxItems -3 gives indices 4 to 6. An
                        // anchor at 2 with -5 would start below zero, so it is clamped to indices
                        // 0 to 1 and marked as the first page. In both cases the anchor is
                        // excluded.
                        if ((startIndex + maxNum) >= 0) {
                            startIndex = startIndex + maxNum;
                            maxNum = Math.abs(maxNum);
                        } else {
                            isFirstPage = true;
                            maxNum = startIndex;
                            startIndex = 0;
                        }
                    }
                }
            }

            // Both flags are set again from the final window, so they hold whichever branch
            // produced it. An empty window at index 0 can set both.
            if (startIndex == 0)
                isFirstPage = true;

            if ((startIndex + maxNum) >= docList.size())
                isLastPage = true;

            logger.info("StartIdx=" + startIndex + ", Count=" + maxNum);

            jsonArray = new JSONArray();
            // "index" is the 1-based position within this page, not within the full list.
            for (int i = 0; i < maxNum; i++) {
                JSONObject jsonObject = new JSONObject();
                // The cast assumes every element returned by the document query is an o.
                o doc = (o) docList.get(startIndex + i);

                jsonObject.put("id", doc.e());
                jsonObject.put("index", i + 1);
                jsonObject.put("uri", doc.G());
                jsonObject.put("thumbnailUri", doc.f());
                jsonObject.put("createdDate", doc.g());
                jsonObject.put("recordedDate", pcloud.g.ApiDates.format(doc.D()));
                jsonObject.put("title", doc.q());
                jsonObject.put("size", doc.v());
                jsonObject.put("fileName", doc.t());
                jsonObject.put("mtime", doc.x());
                jsonObject.put("orientation", doc.M());
                jsonObject.put("width", doc.l());
                jsonObject.put("height", doc.m());
                jsonObject.put("mimeType", doc.a());
                if (isHomeSync) {
                    // The path is the UTF-8 bytes of doc.r() encoded as URL-safe Base64, which
                    // Commons Codec writes without padding.
                    jsonObject.put("filePath", Base64.encodeBase64URLSafeString(doc.r().getBytes(StandardCharsets.UTF_8)));
                }
                jsonArray.put(jsonObject);
            }
            jOBJ.put("files", jsonArray);
            jOBJ.put("isFirstpage", isFirstPage);
            jOBJ.put("isLastpage", isLastPage);
            jOBJ.put("mediaScan", isInitialDBEnd);
            // Without a search, the total is the number of entries under the document root. With a
            // search, it is the number of matches.
            if (search.isEmpty()) {
                jOBJ.put("totalCount", b_2.a(ownerId).root(pcloud.a.b.EntryKind.h).entries().size());
            } else {
                jOBJ.put("totalCount", docList.size());
            }
            // One revision value is read for each pcloud.c.f constant from the same owner store
            // and reported under the matching key.
            jOBJ.put("mdbRevision", b_2.a(ownerId).a(pcloud.c.f.e));
            jOBJ.put("photoRevision", b_2.a(ownerId).a(pcloud.c.f.a));
            jOBJ.put("videoRevision", b_2.a(ownerId).a(pcloud.c.f.b));
            jOBJ.put("musicRevision", b_2.a(ownerId).a(pcloud.c.f.c));
            jOBJ.put("docRevision", b_2.a(ownerId).a(pcloud.c.f.d));
            docList.clear();

        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            jOBJ.put("result", "-704410");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.INTERNAL_SERVER_ERROR, jOBJ, MediaType.APPLICATION_JSON).build();
        } catch (NullPointerException e) {
            logger.error(e.getMessage(), e);
            jOBJ.put("result", "-704410");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.INTERNAL_SERVER_ERROR, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        try {
            String connect = httpServletRequest.getHeader("Connection");
            // Content-Length is set only when the client asked to close the connection. Any
            // failure here is logged and the normal response is still returned.
            if ("close".equalsIgnoreCase(connect)) {
                httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("/media/doc/files (end)");
        return Response.ok(jOBJ, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Returns the metadata of one document entry. An id not found among document entries yields
     * 200 with an empty object, because fields are added only when the lookup returns non-null.
     */
    @Path("/files/{id}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocFile(@PathParam("id") String id, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {

        logger.info("DocManagerService getDocFile/{id} Start");

        String ownerId = a_2.a(httpServletRequest);
        JSONObject jOBJ = new JSONObject();

        // An empty path id is refused with 400 and -604410 before any lookup.
        if (id == null || id.isEmpty()) {
            logger.error("***** getDocFile: id is invalid");
            jOBJ.put("result", "-604410");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.BAD_REQUEST, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        httpServletResponse.setCharacterEncoding("UTF-8");

        o obj = null;
        try {
            // The lookup is limited to EntryKind.h and cast to o.
            obj = (o) b_2.a(ownerId).entry(id, pcloud.a.b.EntryKind.h);
            if (obj != null) {
                jOBJ.put("mime_type", obj.a());
                jOBJ.put("title", obj.q());
                jOBJ.put("size", obj.v());
                jOBJ.put("date", obj.x());
                jOBJ.put("resolution", obj.L());
                jOBJ.put("thumbnail", obj.f());
                jOBJ.put("fileName", obj.t());
                jOBJ.put("orientation", obj.M());
            }

        } catch (JSONException e) {
            logger.error("***** getDocFiles: JSONException");
            jOBJ.put("result", "-704410");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.INTERNAL_SERVER_ERROR, jOBJ, MediaType.APPLICATION_JSON).build();
        } catch (NullPointerException e) {
            logger.error("***** getDocFiles: NullPointerException");
            jOBJ.put("result", "-704410");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.INTERNAL_SERVER_ERROR, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        logger.info("DocManagerService getDocFiles/{id} End");
        String connect;
        try {
            connect = httpServletRequest.getHeader("Connection");
            if ("close".equalsIgnoreCase(connect)) {
                httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return Response.ok(jOBJ, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Deletes the selected document files from disk and drops their entries. It stops at the first
     * file whose deletion fails, and deletions done before that stay done.
     */
    @Path("/files/delete")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteFilesById(JSONObject docDataParam, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {

        logger.info("/files/delete (start)");

        String ownerId = a_2.a(httpServletRequest);

        httpServletResponse.setCharacterEncoding("UTF-8");

        JSONObject jOBJ = new JSONObject();

        String infoStr = "OK";

        // Both "status" and "items" are required, and "status" must be exactly "INCLUDE" or
        // "EXCLUDE". This test is case-sensitive, unlike the one in getDocFilesItemList.
        if ((docDataParam.isNull("status") == true) || (docDataParam.isNull("items") == true)) {
            logger.error("/device/media/doc/files/delete Mandatory Parameter Error");
            infoStr = "-604421";
        } else if ((docDataParam.getString("status").equals("INCLUDE") == false) && (docDataParam.getString("status").equals("EXCLUDE") == false)) {
            logger.error("/device/media/doc/files/delete Invalid status");
            infoStr = "-604422";
        }

        // Invalid parameters answer 400 with the code chosen above.
        if (infoStr.equals("OK") == false) {
            try {
                String str = httpServletRequest.getHeader("Connection");
                if ("close".equalsIgnoreCase(str)) {
                    httpServletResponse.setContentLength(0);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            logger.error("***** getDocFiles: parameter is invalid");
            jOBJ.put("result", infoStr);
            setJsonContentLength(httpServletRequest, httpServletResponse, jOBJ);
            return n.a(Response.Status.BAD_REQUEST, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        // The INCLUDE/EXCLUDE selection in the body is resolved against the "DOCUMENT" kind for
        // this owner.
        ArrayList<p> docList = pcloud.a.h.SelectionFiles.files("DOCUMENT", docDataParam, ownerId);

        // A selection that matches nothing answers 406 with -704421.
        if (docList.size() == 0) {
            jOBJ.put("result", "-704421");
            setJsonContentLength(httpServletRequest, httpServletResponse, jOBJ);
            return n.a(Response.Status.NOT_ACCEPTABLE, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        int deleteCount = 0;
        boolean result = true;

        // An entry is removed when its file is deleted or is already missing. A failed delete
        // keeps the entry.
        for (p doc : docList) {
            File target = new File(((o) doc).r());
            if (target.exists() == true) {
                if (target.delete() == false) {
                    result = false;
                } else {
                    b_2.a(ownerId).b(((o) doc).e(), ((o) doc).O());
                }
            } else {
                b_2.a(ownerId).b(((o) doc).e(), ((o) doc).O());
            }

            // Example: with 5 selected entries where the third delete fails, deleteCount is 2 and
            // numOfUndeleted is 3, which counts the failing file. This partial failure still
            // answers 200.
            if (result == false) {
                jOBJ.put("result", "-704422");
                jOBJ.put("fileName", ((o) doc).t());
                jOBJ.put("numOfUndeleted", docList.size() - deleteCount);
                setJsonContentLength(httpServletRequest, httpServletResponse, jOBJ);
                return Response.ok(jOBJ).build();
            }
            deleteCount++;
        }
        docList.clear();

        jOBJ.put("result", "OK");
        setJsonContentLength(httpServletRequest, httpServletResponse, jOBJ);
        logger.info("/files/delete (end)");
        return Response.ok(jOBJ).build();
    }

    /**
     * Parses the raw body as JSON, checks the selection under "items", and returns metadata for
     * each selected document.
     */
    @Path("/files/itemList")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDocFilesItemList(String data, @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {

        logger.info("DocManagerService getDocFilesItemList Start");

        String ownerId = a_2.a(httpServletRequest);

        JSONObject jOBJ = new JSONObject();
        JSONArray jArr = new JSONArray();

        try {
            // A null or empty body is refused with 400 and -6083B1 before parsing.
            if ((data == null) || "".equals(data)) {
                logger.error("jData is Empty");
                jOBJ.put("result", "-6083B1");
                httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
                return n.a(Response.Status.BAD_REQUEST, jOBJ, MediaType.APPLICATION_JSON).build();
            }

            JSONObject docDataParam = new JSONObject(data);
            // A missing "items" object makes getJSONObject throw a JSONException, which the
            // handler below turns into 500 with -7083B0.
            JSONObject docDataParamItems = docDataParam.getJSONObject("items");

            String resultStr = "OK";
            // view, depth1, depth1.status and depth1.items are all required. If any is missing,
            // the result is -6083B1.
            if (docDataParamItems.isNull("view") || docDataParamItems.isNull("depth1") ||
                    docDataParamItems.getJSONObject("depth1").isNull("status") ||
                    docDataParamItems.getJSONObject("depth1").isNull("items")) {
                logger.error("view, depth1 and device are mandatory Parameter.");
                resultStr = "-6083B1";
            } else if ((docDataParamItems.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE") ||
                    docDataParamItems.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE")) &&
                    docDataParamItems.getString("view").equalsIgnoreCase("FILE") == true) {
                try {
                    // The value is fetched only to check that depth1.items is a JSONArray, and it
                    // is then discarded.
                    docDataParamItems.getJSONObject("depth1").getJSONArray("items");
                } catch (JSONException e) {
                    logger.error("items is not JSONArray type");
                    resultStr = "-7083B0";
                }
            } else {
                logger.error("status of depth1 is invalid");
                resultStr = "-6083B0";
            }

            if (resultStr.equals("OK") == false) {
                jOBJ.put("result", resultStr);
                httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
                return n.a(Response.Status.BAD_REQUEST, jOBJ, MediaType.APPLICATION_JSON).build();
            }


            // This overload receives the whole "items" object, with the view and the depth1
            // selection.
            ArrayList<p> docList = pcloud.a.h.SelectionFiles.files(docDataParamItems, ownerId);
            for (int i = 0; i < docList.size(); i++) {
                o doc = (o) docList.get(i);
                JSONObject docItemListItem = new JSONObject();
                docItemListItem.put("mime_type", doc.a());
                docItemListItem.put("title", doc.q());
                docItemListItem.put("size", doc.v());
                docItemListItem.put("date", doc.x());
                docItemListItem.put("resolution", doc.L());
                docItemListItem.put("thumbnail", doc.f());
                docItemListItem.put("fileName", doc.t());
                // contentUrl prefixes "/" to G(), while getFiles returns the same value unprefixed
                // as "uri".
                docItemListItem.put("contentUrl", "/" + doc.G());
                docItemListItem.put("orientation", doc.M());

                jArr.put(docItemListItem);
            }
            jOBJ.put("itemList", jArr);
            docList.clear();

        } catch (JSONException e) {
            jOBJ.put("result", "-7083B0");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.INTERNAL_SERVER_ERROR, jOBJ, MediaType.APPLICATION_JSON).build();
        } catch (NullPointerException e) {
            jOBJ.put("result", "-7083B0");
            httpServletResponse.setContentLength(jOBJ.toString(2).getBytes(StandardCharsets.UTF_8).length);
            return n.a(Response.Status.INTERNAL_SERVER_ERROR, jOBJ, MediaType.APPLICATION_JSON).build();
        }

        logger.debug("DocManagerService getDocFilesItemList End");
        return Response.ok(jOBJ, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Sets Content-Length to the UTF-8 byte count of the body rendered with two-space indentation,
     * but only for "Connection: close". Errors are logged and not rethrown, so callers always go
     * on to build their response.
     */
    public void setJsonContentLength(HttpServletRequest request, HttpServletResponse httpServletResponse, JSONObject jsonObject) {
        try {
            String str = request.getHeader("Connection");
            if ("close".equalsIgnoreCase(str)) {
                httpServletResponse.setContentLength(jsonObject.toString(2).getBytes(StandardCharsets.UTF_8).length);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
