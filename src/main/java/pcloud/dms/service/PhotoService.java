/*
 * Answers JSON requests for image items on a UPnP device that the shared DeviceRegistry looks up
 * by udn. Each endpoint builds a search filter limited to object.item.imageItem, passes it to
 * ContentDirectory.search and copies fields of the returned objects into JSON. The paged listing
 * also maps sort keywords, drops a sort the device cannot handle and turns backward paging into a
 * forward range. The POST endpoint narrows the search to chosen ids. A UpnpFault or other
 * exception inside the search blocks becomes a 400 JSON body holding an error code.
 */
package pcloud.dms.service;

import a.f.BrowseResult;
import a.UpnpFault;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/DMS/media/photo")
public class PhotoService {

	private static pcloud.a.j.DeviceRegistry manager = pcloud.a.j.DeviceRegistry.instance();
	private static Logger logger = LoggerFactory.getLogger(PhotoService.class);
	
	@GET
	@Path("/images")
	@Produces("application/json")
	public Response getPhotoImages(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, 
		@QueryParam("search") String search, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {
		
		JSONObject result = new JSONObject();
		
		// With no udn, the call returns an empty JSON object with status 200 and never touches the
		// registry.
		if(udn == null || udn.isEmpty()) {
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}

		a.e.UpnpDevice device = manager.device(udn);

		int startIndex = start;
		int requestCount = maxItems;
		// Container "0" is the UPnP root, so the search covers the whole content tree.
		String containerID = "0";
		StringBuilder filter = new StringBuilder();
		StringBuilder sortCriteria = new StringBuilder();		

		filter.append("upnp:class derivedfrom \"object.item.imageItem\"");        
		// The user's text is escaped before it goes inside the quoted contains term, so a"b
		// becomes a\"b.
		if(search != null && !search.isEmpty())
			filter.append(String.format(" and dc:title contains \"%s\"", escapeCriteriaValue(search)));
		
		// Keywords are matched after upper-casing, and an unknown keyword leaves the criteria
		// empty. RECENT and DESC_DATE both sort newest first, while OLD and ASC_DATE both sort
		// oldest first.
		if(sort != null && !sort.isEmpty()) {
		    String sortOrder = sort.toUpperCase();
            if(sortOrder.equals("ATOZ"))
                sortCriteria.append("+dc:title");
            else if(sortOrder.equals("ZTOA"))
                sortCriteria.append("-dc:title");
            else if(sortOrder.equals("ASC_SIZE"))
                sortCriteria.append("+res@size");
            else if(sortOrder.equals("DESC_SIZE"))
                sortCriteria.append("-res@size");
            else if(sortOrder.equals("RECENT"))
                sortCriteria.append("-dc:date");
            else if(sortOrder.equals("OLD"))
                sortCriteria.append("+dc:date");
            else if(sortOrder.equals("ASC_DATE"))
                sortCriteria.append("+dc:date");
            else if(sortOrder.equals("DESC_DATE"))
                sortCriteria.append("-dc:date");
		}
		
		// check if device can handle sort criteria.
		boolean sortSupported = false;
		// Only a.a.a.RemoteMediaServer devices are asked about sort support. Every other device is sent an empty
		// sort.
		if (device instanceof a.a.a.RemoteMediaServer)
			sortSupported = ((a.a.a.RemoteMediaServer) device).canSort(sortCriteria.toString());
		
		// if sort criteria not support for device, make sort criteria empty.
		if (!sortSupported)
			sortCriteria = new StringBuilder();

		// a negative count pages backwards from the start index; from start 0 the page is empty
		boolean nothingBefore = requestCount < 0 && startIndex == 0;
		// A backward page that would run past the start becomes everything before startIndex. For
		// example, start=2 and maxItems=-5 give start=0 and count=2.
		if (requestCount < 0 && (startIndex < Math.abs(requestCount)))
		{
			requestCount = startIndex;
			startIndex = 0;
		}
		else if (requestCount < 0 && (startIndex >= Math.abs(requestCount)))
		{
			// For example, start=10 and maxItems=-4 give start=6 and count=4.
			startIndex = startIndex + requestCount;
			requestCount = Math.abs(requestCount);
		}					

		try
		{
			// A non-negative maxItems is passed through unchanged, so from here on startIndex and
			// requestCount always describe a forward range.
			BrowseResult resultItems = a.f.d.a.ContentDirectory.search(device, containerID, filter.toString(), "*", startIndex, requestCount, sortCriteria.toString());
			// Starting at 0 with a negative count gives an empty range, so the server's objects
			// are dropped. The replacement result is built from the server's total and update id.
			if (nothingBefore) resultItems = new BrowseResult(new ArrayList<a.c.c>(), 0, resultItems.total(), resultItems.updateId());
			String updateID = resultItems.updateId();
			int totalItemCount = resultItems.total();
			int currentItemCount = resultItems.returned();			
			
			// The page flags come from the adjusted range. With startIndex 6, 4 items returned and
			// a total of 10, the page is the last but not the first.
			boolean isFirstpage = startIndex <= 0 ? true : false;
			boolean isLastpage = (startIndex + currentItemCount) >= totalItemCount ? true : false;
			
			JSONArray images = new JSONArray();			
			List<a.c.c> items = resultItems.objects();
			Iterator<a.c.c> itemIterator = items.iterator();
			// index counts from 1 across the whole listing, so with startIndex 6 the first image
			// gets index 7.
			int index = startIndex + 1;
			
			while (itemIterator.hasNext()) {
				a.c.c pc = itemIterator.next();
				a.c.DidlRes firstRes = pc.u();
				// The size text of the first DidlRes goes through parseNumber, so an empty or
				// non-numeric size becomes 0.
				long size = AllShareService.parseNumber(firstRes.a(), 0);
				JSONObject item = new JSONObject();
				item.put("createdDate", AllShareService.parseDate(pc.f(), 0));
				item.put("id", pc.a());
				item.put("index", index++);
				item.put("size", size);
				a.c.DidlRes thumbnailRes = pc.v();
				// Any exception while reading the thumbnail is caught, so the entry is still
				// listed, with an empty thumbnailUri.
				try {
					if (thumbnailRes != null) {
						item.put("thumbnailUri", thumbnailRes.d());
					} else
						item.put("thumbnailUri", "");
				} catch (Exception e) {
					item.put("thumbnailUri", "");
				}

				item.put("title", pc.d());
				a.c.DidlRes resource = pc.u();
				if (resource != null) {
					item.put("uri", resource.d());
				} else {
					item.put("uri", "");
				}
				
				item.put("mimeType", pc.u().f());
				item.put("protocolInfo", a.c.c.a(pc));
				
				images.put(item);
			}
			
			// An empty result counts as both the first and the last page, even when startIndex is
			// past zero.
			if(totalItemCount == 0)
				isFirstpage = isLastpage = true;
				
			result.put("images", images);
			result.put("isFirstpage", isFirstpage);
			result.put("isLastpage", isLastpage);
			// An empty update id is replaced by the current time in milliseconds, so photoRevision
			// is never an empty string.
			result.put("photoRevision", updateID.isEmpty() ? String.valueOf(System.currentTimeMillis()) : updateID);  
			result.put("totalCount", totalItemCount);
		}
		catch (UpnpFault ex)
		{
			// The fault's a() value goes through a.h.a_2.a to form the error code. Every other
			// exception maps to the fixed code -708373.
			logger.error(String.format("[UPnPException] %s : %s", ex.a(), ex.b()));
			return buildErrorResponse(a.h.a_2.a(ex.a(), ""), 400, httpRequest, httpResponse);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			return buildErrorResponse("-708373", 400, httpRequest, httpResponse);
		}

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("/images/{id}")
	@Produces("application/json")
	public Response getPhotoImage(@QueryParam("udn") String udn, @PathParam("id") String id, @Context HttpServletRequest httpRequest,
		@Context HttpServletResponse httpResponse) {

		JSONObject result = new JSONObject();

		if(udn == null || udn.isEmpty())
			return Response.ok(result, MediaType.APPLICATION_JSON).build();

		a.e.UpnpDevice device = manager.device(udn);

		StringBuilder filter = new StringBuilder();
		StringBuilder sortCriteria = new StringBuilder();

		filter.append("upnp:class derivedfrom \"object.item.imageItem\"");        
		try
		{
			// The path id is used as the container id of the search, with the same image filter.
			// Only the first object returned is reported, and no objects leave the result empty.
			BrowseResult resultItems = a.f.d.a.ContentDirectory.search(device, id, filter.toString(), "*", 0, 0, sortCriteria.toString());
			
			if(resultItems.objects().size() > 0)
			{
                a.c.c photo = resultItems.objects().get(0);
                result.put("mimeType", photo.u().f());
                result.put("title", photo.d());
                result.put("size", AllShareService.parseNumber(photo.u().a(), 0));    
                result.put("date", AllShareService.parseDate(photo.i(), 0));
                result.put("resolution", photo.u().g());        
                result.put("thumbnail", photo.e().value);
			}
		}
		catch (UpnpFault ex)
		{
			logger.error(String.format("[UPnPException] %s : %s", ex.a(), ex.b()));
			return buildErrorResponse(a.h.a_2.a(ex.a(), ""), 400, httpRequest, httpResponse);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			return buildErrorResponse("-708373", 400, httpRequest, httpResponse);
		}

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}
	
	@POST
	@Path("/images/itemList")
	@Produces("application/json")
	public Response getPhotoImagesItemList(String requestBody, @Context HttpServletRequest httpRequest,
		@Context HttpServletResponse httpResponse) {
		
		JSONObject result = new JSONObject();
		
		// The body must be JSON of the form {"udn", "items": {"view", "depth1": {"status",
		// "items": [ids]}}}. org.json's getString, getJSONObject and getJSONArray throw
		// JSONException on a missing key. This parsing runs outside the try, so such errors do not
		// become the error body built below.
		JSONObject requestData = new JSONObject(requestBody);
		String udn = requestData.getString("udn");
		
		if(udn == null || udn.isEmpty())
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		
        a.e.UpnpDevice device = manager.device(udn);
        JSONObject requestItems = requestData.getJSONObject("items");
        String view = requestItems.getString("view");
        
        ImageSelection category = new ImageSelection(this);
        JSONObject requestDepth1 = requestItems.getJSONObject("depth1");
        category.status = requestDepth1.getString("status");
        JSONArray requestItemList = requestDepth1.getJSONArray("items");
        for(int i = 0; i < requestItemList.length(); i++) {
            category.ids.add(requestItemList.getString(i));
        }
        
        String containerID = "0";
        StringBuilder filter = new StringBuilder();
        StringBuilder sortCriteria = new StringBuilder();
        
        filter.append("upnp:class derivedfrom \"object.item.imageItem\"");
        // Only view IMAGE narrows the search by id; any other view searches all images. Status
        // EXCLUDE switches to != terms joined by and, while any other status includes the ids,
        // joined by or.
        if(view.equalsIgnoreCase("IMAGE")) {
            String searchFormat = "@id = \"%s\" or ";
            String lastSearchFormat = "@id = \"%s\")";
            
            if(category.status.equalsIgnoreCase("EXCLUDE")) {
                searchFormat = "@id != \"%s\" and ";
                lastSearchFormat = "@id != \"%s\")";
            }
            
            StringBuilder idClause = new StringBuilder();
            idClause.append(" and (");
            int i = 0;
            // The loop stops before the last id and leaves i on it. An empty id list gives the
            // term for "": @id = "" selects nothing, @id != "" every image.
            for(i = 0; i < category.ids.size() - 1; i++) {
                idClause.append(String.format(searchFormat, escapeCriteriaValue(String.valueOf(category.ids.get(i)))));
            }
            // For ids x and y with INCLUDE, the filter gains: and (@id = "x" or @id = "y").
            idClause.append(String.format(lastSearchFormat, escapeCriteriaValue(category.ids.isEmpty() ? "" : String.valueOf(category.ids.get(i)))));
            
            filter.append(idClause);
        }
        
        // Both catch blocks return, so resultItems is set whenever the loop below runs.
        BrowseResult resultItems = null;
		try
		{
			resultItems = a.f.d.a.ContentDirectory.search(device, containerID, filter.toString(), "*", 0, 0, sortCriteria.toString());
		}
		catch (UpnpFault ex)
		{
			logger.error(String.format("[UPnPException] %s : %s", ex.a(), ex.b()));
			return buildErrorResponse(a.h.a_2.a(ex.a(), ""), 400, httpRequest, httpResponse);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			return buildErrorResponse("-708373", 400, httpRequest, httpResponse);
		}

		JSONArray itemList = new JSONArray();			
		List<a.c.c> items = resultItems.objects();
		Iterator<a.c.c> itemIterator = items.iterator();
		
		// contentUrl is the d() value of the first DidlRes, and date is parsed from i().
		while (itemIterator.hasNext()) {
			a.c.c pc = itemIterator.next();
			a.c.DidlRes firstRes = pc.u();
			long size = AllShareService.parseNumber(firstRes.a(), 0);
			JSONObject item = new JSONObject();

			item.put("mimeType", pc.u().f());
			item.put("title", pc.d());
			item.put("size", size);    
			item.put("date", AllShareService.parseDate(pc.i(), 0));
			item.put("resolution", pc.u().g());		
			item.put("thumbnail", pc.e().value);
		    item.put("contentUrl", pc.u().d());
		    
		    itemList.put(item);
		}
			
		result.put("itemList", itemList);

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	// escapes backslashes and quotes for a quoted value in UPnP search criteria
	private static String escapeCriteriaValue(String value) {
		if (value == null)
			return value;

		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added for each quote would be doubled too. a"b\c becomes a\"b\\c, and null is returned
		// as is.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Wraps errorCode as {"result": errorCode} in a JSON response with status 400.
	 */
	private static Response buildErrorResponse(String errorCode, int httpStatus, HttpServletRequest req, HttpServletResponse res) {
		JSONObject jsonError = new JSONObject();

		try {
			jsonError.put("result", errorCode);
		}
		catch (JSONException e) {
            logger.error(e.getMessage(), e);
		}
    	
		try {
			// When the client sent Connection: close, Content-Length is set to the UTF-8 byte
			// count of the body printed with 2-space indent. A failure in this step is only
			// logged.
			if("close".equalsIgnoreCase(req.getHeader("Connection"))) {
				int dataLen = jsonError.toString(2).getBytes(StandardCharsets.UTF_8).length;
				res.setContentLength(dataLen);
			}
		}
		catch (Exception e) {
            logger.error(e.getMessage());
		}
		
		return Response.status(400).entity(jsonError).type(MediaType.APPLICATION_JSON).build();
	}
}
