/*
 * Serves a JSON REST API under /DMS/media/music that lists songs, albums, artists and genres from
 * a UPnP content directory, which each request picks by its udn through the shared DeviceRegistry.
 * Each listing handler builds a UPnP search criteria string from a fixed upnp:class filter plus
 * optional escaped text terms. It maps a sort keyword to sort criteria, kept only when the
 * device's canSort accepts them, rewrites start and a possibly negative maxItems, and calls
 * ContentDirectory.search. The result becomes a page of JSON objects with 1-based indexes and
 * first/last page flags. Errors caught in the try blocks go through errorResponse, which answers
 * with status 400 and a result code.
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

/**
 * Every route but the POST item list takes the device udn as a query parameter. A null or empty
 * udn makes each handler return an empty JSON object with 200 OK, not an error.
 */
@Path("/DMS/media/music")
public class MusicService {

    private static Logger log = LoggerFactory.getLogger(MusicService.class);

    /**
     * Obtained once when the class loads and shared by every request. Each handler calls
     * device(udn) on it per request rather than keeping a device between calls.
     */
    private static pcloud.a.j.DeviceRegistry manager = pcloud.a.j.DeviceRegistry.instance();

    /**
     * Lists audio items below the root container "0", one page per call. The text filter comes
     * from searchAll when that is given, else from search. The sort keyword maps to one of twelve
     * criteria, and an unknown keyword leaves the sort empty. Each song object carries the fields
     * keyed albumArt through protocolInfo, plus its absolute 1-based index.
     */
    @Path("/songs")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMusicSongs(@QueryParam("udn") String udn, @QueryParam("sort") String sort,
                                  @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search,
                                  @QueryParam("searchAll") String searchAll, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        String searchString;
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        // A null device is not rejected here. It fails the instanceof test below, so only the sort
        // is dropped, and what the search then does with it is up to ContentDirectory.search.
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        // Every song query starts from this class filter. Text terms are appended with a leading "
        // and ", so the criteria stay one conjunction.
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
        if (searchAll != null && !searchAll.isEmpty()) {
            // Escaped once and reused in all four contains clauses. For searchAll rock the
            // appended text is and (dc:title contains "rock" or upnp:album contains "rock" or
            // upnp:artist contains "rock" or upnp:genre contains "rock").
            String escapedAll = escapeCriteria(searchAll);
            searchString = String.format(" and (dc:title contains \"%s\" or upnp:album contains \"%s\" or upnp:artist contains \"%s\" or upnp:genre contains \"%s\")",
                    escapedAll, escapedAll, escapedAll, escapedAll);
            filter.append(searchString);
        } else if (search != null && !search.isEmpty()) {
            // Reached only when searchAll is absent or empty, so search is ignored whenever
            // searchAll is set. It matches titles only.
            searchString = String.format(" and dc:title contains \"%s\"", escapeCriteria(search));
            filter.append(searchString);
        }
        // Starts empty. If the keyword is absent or matches none of the cases, nothing is appended
        // and the search is sent unsorted.
        StringBuilder sortBy = new StringBuilder();
        if (sort != null && !sort.isEmpty()) {
            // Uppercasing makes the keyword case-insensitive, so atoz and AtoZ both give
            // +dc:title. A leading + sorts ascending and - descending, as in UPnP sort criteria.
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+dc:title");
            else if (sort.equals("ZTOA")) sortBy.append("-dc:title");
            else if (sort.equals("DESC_TIME")) sortBy.append("-res@duration");
            else if (sort.equals("ASC_TIME")) sortBy.append("+res@duration");
            else if (sort.equals("DESC_ALBUM")) sortBy.append("-upnp:album");
            else if (sort.equals("ASC_ALBUM")) sortBy.append("+upnp:album");
            else if (sort.equals("DESC_ARTIST")) sortBy.append("-dc:creator");
            else if (sort.equals("ASC_ARTIST")) sortBy.append("+dc:creator");
            else if (sort.equals("DESC_GENRE")) sortBy.append("-upnp:genre");
            else if (sort.equals("ASC_GENRE")) sortBy.append("+upnp:genre");
            else if (sort.equals("RECENT")) sortBy.append("-dc:date");
            else if (sort.equals("OLD")) sortBy.append("+dc:date");
        }
        // The sort string is kept only when the directory is an a.a.a.RemoteMediaServer and its canSort check accepts
        // the string. Otherwise the search is sent with an empty sort and results come back in the
        // server's own order.
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        // A negative maxItems asks for the page that ends before start. If fewer items lie before
        // start than were asked for, the page is clamped to begin at 0: start=3, maxItems=-5 gives
        // start=0, maxItems=3. Nothing lies before start 0, so that page is empty.
        boolean nothingBefore = maxItems < 0 && start == 0;
        // Only a negative maxItems is rewritten; zero and positive values pass through unchanged.
        // In the second branch, start=10 and maxItems=-4 give start=6 and maxItems=4, the four
        // items just before position 10.
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }
        try {
            // Arguments follow the order of the UPnP Search action: container "0", the criteria,
            // the "*" property filter, start, requested count and sort.
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, "0", filter.toString(), "*", start, maxItems, sortBy.toString());
            // With start=0 and a negative maxItems, the clamp leaves maxItems at 0, and the search
            // is still sent with it. Its objects are then discarded while total() and updateId()
            // are kept, so totalCount and musicRevision still describe the whole listing.
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            String musicRevision = result.updateId();
            int totalItems = result.total();
            int numberReturned = result.returned();
            // Both flags use the rewritten start, not the request's value. With start=20, 10 items
            // returned and a total of 30, isFirstpage is false and isLastpage is true, because
            // 20+10 >= 30.
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            JSONArray songs = new JSONArray();
            // Indexes are absolute 1-based positions in the full listing. A page that starts at 20
            // numbers its items 21, 22 and so on.
            int index = start + 1;
            for (a.c.c item : result.objects()) {
                JSONObject song = new JSONObject();
                // AllShareService.a gets a zero default as its second argument here and for "date"
                // (0L). The value is stored once and put under "size".
                long fileSize = AllShareService.a(item.u().a(), 0);
                song.put("albumArt", item.e().value);
                song.put("albumTitle", AllShareService.a(item.g()));
                song.put("artist", AllShareService.a(item.k().value));
                song.put("date", AllShareService.a(item.i(), 0L));
                song.put("genre", AllShareService.a(item.j()));
                song.put("id", item.a());
                song.put("index", index++);
                song.put("mimeType", item.u().f());
                // The product is computed in long arithmetic because of 1000L, so it cannot
                // overflow int even for large item.o() values.
                song.put("playingTime", item.o() * 1000L);
                song.put("size", fileSize);
                song.put("songTitle", item.d());
                song.put("uri", item.u().d());
                song.put("protocolInfo", a.c.c.a(item));
                songs.put(song);
            }

            // With a total of 0, both flags are forced true. A request with start 5 on an empty
            // listing therefore still reports a first page, where start <= 0 alone would give
            // false.
            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }

            object.put("songs", songs);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            // An empty updateId() is replaced by the current time in milliseconds. The client then
            // always gets a non-empty revision, but one that changes on every such call.
            object.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
            object.put("totalCount", totalItems);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any exception other than a UPnP fault raised inside the try, from the search or from
            // building the JSON, ends here with the fixed code -708373.
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Lists music album containers below the root. Search matches upnp:album, and only ATOZ and
     * ZTOA map to a sort, both on upnp:album. Paging, flags, revision and error handling follow
     * the same rules as the song listing.
     */
    @Path("/albums")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMusicAlbums(@QueryParam("udn") String udn, @QueryParam("sort") String sort,
                                   @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search,
                                   @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.container.album.musicAlbum\"");
        if (search != null && !search.isEmpty()) {
            // Escaped like the song search, so a quote or backslash in the text cannot end the
            // quoted value early.
            filter.append(String.format(" and upnp:album contains \"%s\"", escapeCriteria(search)));
        }
        StringBuilder sortBy = new StringBuilder();
        if (sort != null && !sort.isEmpty()) {
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+upnp:album");
            else if (sort.equals("ZTOA")) sortBy.append("-upnp:album");
        }
        // The album sort also passes through canSort. A device that rejects +upnp:album, or one
        // that is not a RemoteMediaServer, gets an empty sort and returns its own order.
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        // Same rewrite of a negative maxItems as the song listing: start=2 and maxItems=-5 become
        // start=0 and maxItems=2.
        boolean nothingBefore = maxItems < 0 && start == 0;
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }
        try {
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, "0", filter.toString(), "*", start, maxItems, sortBy.toString());
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            String musicRevision = result.updateId();
            int totalItems = result.total();
            int numberReturned = result.returned();
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            JSONArray albums = new JSONArray();
            int index = start + 1;
            // Accumulates item.p() over the albums on this page only. Albums whose p() values are
            // 10 and 12 give a totalSongCount of 22, even if more albums follow on later pages.
            int numOfSongs = 0;
            for (a.c.c item : result.objects()) {
                JSONObject album = new JSONObject();
                album.put("artist", AllShareService.a(item.k().value));
                album.put("id", item.a());
                album.put("index", index++);
                // The same item.p() value is reported as numOfSongs and added to the running sum
                // below.
                album.put("numOfSongs", item.p());
                album.put("title", item.d());
                albums.put(album);
                numOfSongs = item.p() + numOfSongs;
            }
            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }
            object.put("albums", albums);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            object.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
            object.put("totalCount", totalItems);
            // Only album and genre responses carry this key; the artist and song listings do not.
            object.put("totalSongCount", numOfSongs);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Lists music artist containers below the root. Search and both sort keywords use dc:creator.
     * Each name comes from item.k().value through AllShareService.a, and item.p() goes out as
     * numOfAlbums. No song total is summed here.
     */
    @Path("/artists")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMusicArtists(@QueryParam("udn") String udn, @QueryParam("sort") String sort,
                                    @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search,
                                    @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.container.person.musicArtist\"");
        if (search != null && !search.isEmpty()) {
            // The artist text is matched with contains against dc:creator, after the same escaping
            // as the other listings.
            filter.append(String.format(" and dc:creator contains \"%s\"", escapeCriteria(search)));
        }
        StringBuilder sortBy = new StringBuilder();
        if (sort != null && !sort.isEmpty()) {
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+dc:creator");
            else if (sort.equals("ZTOA")) sortBy.append("-dc:creator");
        }
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        boolean nothingBefore = maxItems < 0 && start == 0;
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }

        try {
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, "0", filter.toString(), "*", start, maxItems, sortBy.toString());
            // A request with start=0 and maxItems=-3 is sent as a zero-count search and then
            // emptied. The client gets an empty artists array with the device's real totalCount.
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            String musicRevision = result.updateId();
            int totalItems = result.total();
            int numberReturned = result.returned();
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            JSONArray artists = new JSONArray();
            int index = start + 1;
            for (a.c.c item : result.objects()) {
                JSONObject artist = new JSONObject();
                artist.put("id", item.a());
                artist.put("index", index++);
                artist.put("name", AllShareService.a(item.k().value));
                // The key numOfAlbums is filled from item.p(), the accessor that the album and
                // genre listings report as numOfSongs.
                artist.put("numOfAlbums", item.p());
                artists.put(artist);
            }

            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }
            object.put("artists", artists);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            object.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
            object.put("totalCount", totalItems);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Lists music genre containers below the root. Search and sort use upnp:genre. Like the album
     * listing, it reports a totalSongCount summed from item.p() over this page.
     */
    @Path("/genres")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMusicGenres(@QueryParam("udn") String udn, @QueryParam("sort") String sort,
                                   @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search,
                                   @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.container.genre.musicGenre\"");
        if (search != null && !search.isEmpty()) {
            filter.append(String.format(" and upnp:genre contains \"%s\"", escapeCriteria(search)));
        }
        StringBuilder sortBy = new StringBuilder();
        if (sort != null && !sort.isEmpty()) {
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+upnp:genre");
            else if (sort.equals("ZTOA")) sortBy.append("-upnp:genre");
        }
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        boolean nothingBefore = maxItems < 0 && start == 0;
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }
        try {
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, "0", filter.toString(), "*", start, maxItems, sortBy.toString());
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            String musicRevision = result.updateId();
            int totalItems = result.total();
            int numberReturned = result.returned();
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            int numOfSongs = 0;
            JSONArray genres = new JSONArray();
            int index = start + 1;
            for (a.c.c item : result.objects()) {
                JSONObject genre = new JSONObject();
                genre.put("id", item.a());
                genre.put("index", index++);
                // The name uses item.j(), the same accessor that the song listings put under
                // "genre".
                genre.put("name", AllShareService.a(item.j()));
                genre.put("numOfSongs", item.p());
                genres.put(genre);
                // Summed over this page only, as in the album listing.
                numOfSongs = item.p() + numOfSongs;
            }
            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }
            object.put("genres", genres);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            object.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
            object.put("totalCount", totalItems);
            object.put("totalSongCount", numOfSongs);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Lists audio items below the container albumId instead of the root. Unlike the top-level song
     * listing, it takes no text search, defaults an absent sort to +dc:title, echoes albumId in
     * every song and returns no musicRevision.
     */
    @Path("/albums/{albumId}/songs")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSongsByAlbumId(@QueryParam("udn") String udn, @PathParam("albumId") String albumId,
                                      @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems,
                                      @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
        StringBuilder sortBy = new StringBuilder();
        // An absent or empty sort falls back to title ascending, but the canSort check below can
        // still drop it. An unrecognised keyword leaves the sort empty rather than taking the
        // default.
        if (sort == null || sort.isEmpty()) {
            sortBy.append("+dc:title");
        } else {
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+dc:title");
            else if (sort.equals("ZTOA")) sortBy.append("-dc:title");
            else if (sort.equals("DESC_TIME")) sortBy.append("-res@duration");
            else if (sort.equals("ASC_TIME")) sortBy.append("+res@duration");
            else if (sort.equals("DESC_ALBUM")) sortBy.append("-upnp:album");
            else if (sort.equals("ASC_ALBUM")) sortBy.append("+upnp:album");
            else if (sort.equals("DESC_ARTIST")) sortBy.append("-dc:creator");
            else if (sort.equals("ASC_ARTIST")) sortBy.append("+dc:creator");
            else if (sort.equals("DESC_GENRE")) sortBy.append("-upnp:genre");
            else if (sort.equals("ASC_GENRE")) sortBy.append("+upnp:genre");
            else if (sort.equals("RECENT")) sortBy.append("-dc:date");
            else if (sort.equals("OLD")) sortBy.append("+dc:date");
        }
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        boolean nothingBefore = maxItems < 0 && start == 0;
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }
        try {
            // The albumId path segment is the container searched. Only items below it that match
            // the audio class filter come back.
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, albumId, filter.toString(), "*", start, maxItems, sortBy.toString());
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            int totalItems = result.total();
            int numberReturned = result.returned();
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            JSONArray songs = new JSONArray();
            int index = start + 1;
            for (a.c.c item : result.objects()) {
                JSONObject song = new JSONObject();
                long fileSize = AllShareService.a(item.u().a(), 0);
                song.put("albumArt", item.e().value);
                // The path value is copied into every song so the client can tell which container
                // the page came from.
                song.put("albumId", albumId);
                song.put("albumTitle", AllShareService.a(item.g()));
                song.put("artist", AllShareService.a(item.k().value));
                song.put("date", AllShareService.a(item.i(), 0L));
                song.put("genre", AllShareService.a(item.j()));
                song.put("id", item.a());
                song.put("index", index++);
                song.put("mimeType", item.u().f());
                // Scaled by 1000 in long arithmetic, as in the top-level song listing.
                song.put("playingTime", item.o() * 1000L);
                song.put("size", fileSize);
                song.put("songTitle", item.d());
                song.put("uri", item.u().d());
                song.put("protocolInfo", a.c.c.a(item));
                songs.put(song);
            }
            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }
            object.put("songs", songs);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            object.put("totalCount", totalItems);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Songs under one artist container. The artist ID is searched as the container and echoed
     * under the key "albumId".
     */
    @Path("/artists/{artistId}/songs")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSongsByArtistId(@QueryParam("udn") String udn, @PathParam("artistId") String artistId,
                                       @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems,
                                       @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
        StringBuilder sortBy = new StringBuilder();
        // Same default as the album song listing: title ascending when no sort is given, still
        // subject to canSort.
        if (sort == null || sort.isEmpty()) {
            sortBy.append("+dc:title");
        } else {
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+dc:title");
            else if (sort.equals("ZTOA")) sortBy.append("-dc:title");
            else if (sort.equals("DESC_TIME")) sortBy.append("-res@duration");
            else if (sort.equals("ASC_TIME")) sortBy.append("+res@duration");
            else if (sort.equals("DESC_ALBUM")) sortBy.append("-upnp:album");
            else if (sort.equals("ASC_ALBUM")) sortBy.append("+upnp:album");
            else if (sort.equals("DESC_ARTIST")) sortBy.append("-dc:creator");
            else if (sort.equals("ASC_ARTIST")) sortBy.append("+dc:creator");
            else if (sort.equals("DESC_GENRE")) sortBy.append("-upnp:genre");
            else if (sort.equals("ASC_GENRE")) sortBy.append("+upnp:genre");
            else if (sort.equals("RECENT")) sortBy.append("-dc:date");
            else if (sort.equals("OLD")) sortBy.append("+dc:date");
        }
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        boolean nothingBefore = maxItems < 0 && start == 0;
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }

        try {
            // artistId is the container searched, with the audio class filter and no text terms.
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, artistId, filter.toString(), "*", start, maxItems, sortBy.toString());
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            int totalItems = result.total();
            int numberReturned = result.returned();
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            JSONArray songs = new JSONArray();
            int index = start + 1;
            for (a.c.c item : result.objects()) {
                JSONObject song = new JSONObject();
                song.put("albumArt", item.e().value);
                song.put("albumId", artistId);
                song.put("albumTitle", AllShareService.a(item.g()));
                song.put("artist", AllShareService.a(item.k().value));
                song.put("date", AllShareService.a(item.i(), 0L));
                song.put("genre", AllShareService.a(item.j()));
                song.put("id", item.a());
                song.put("index", index++);
                song.put("mimeType", item.u().f());
                song.put("playingTime", item.o() * 1000L);
                // Same size value as the other song listings, computed inline with the 0 default.
                song.put("size", AllShareService.a(item.u().a(), 0));
                song.put("songTitle", item.d());
                song.put("uri", item.u().d());
                song.put("protocolInfo", a.c.c.a(item));
                songs.put(song);
            }
            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }
            object.put("songs", songs);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            object.put("totalCount", totalItems);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Lists audio items below the container genreId. The sort default, paging and song fields are
     * the same as in the album and artist song listings, and genreId is echoed under "albumId".
     */
    @Path("/genres/{genreId}/songs")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSongsByGenreId(@QueryParam("udn") String udn, @PathParam("genreId") String genreId,
                                      @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems,
                                      @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
        StringBuilder sortBy = new StringBuilder();
        if (sort == null || sort.isEmpty()) {
            sortBy.append("+dc:title");
        } else {
            sort = sort.toUpperCase();
            if (sort.equals("ATOZ")) sortBy.append("+dc:title");
            else if (sort.equals("ZTOA")) sortBy.append("-dc:title");
            else if (sort.equals("DESC_TIME")) sortBy.append("-res@duration");
            else if (sort.equals("ASC_TIME")) sortBy.append("+res@duration");
            else if (sort.equals("DESC_ALBUM")) sortBy.append("-upnp:album");
            else if (sort.equals("ASC_ALBUM")) sortBy.append("+upnp:album");
            else if (sort.equals("DESC_ARTIST")) sortBy.append("-dc:creator");
            else if (sort.equals("ASC_ARTIST")) sortBy.append("+dc:creator");
            else if (sort.equals("DESC_GENRE")) sortBy.append("-upnp:genre");
            else if (sort.equals("ASC_GENRE")) sortBy.append("+upnp:genre");
            else if (sort.equals("RECENT")) sortBy.append("-dc:date");
            else if (sort.equals("OLD")) sortBy.append("+dc:date");
        }
        if ((!(contentDirectory instanceof a.a.a.RemoteMediaServer)) || (!((a.a.a.RemoteMediaServer) contentDirectory).canSort(sortBy.toString()))) {
            sortBy = new StringBuilder();
        }
        boolean nothingBefore = maxItems < 0 && start == 0;
        if (maxItems < 0 && start < Math.abs(maxItems)) {
            maxItems = start;
            start = 0;
        } else if (maxItems < 0 && start >= Math.abs(maxItems)) {
            start = start + maxItems;
            maxItems = Math.abs(maxItems);
        }
        try {
            // genreId is searched as a container, in the same way as albumId and artistId in the
            // two listings above.
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, genreId, filter.toString(), "*", start, maxItems, sortBy.toString());
            if (nothingBefore) result = new BrowseResult(new ArrayList<a.c.c>(), 0, result.total(), result.updateId());
            int totalItems = result.total();
            int numberReturned = result.returned();
            boolean isFirstpage = start <= 0;
            boolean isLastpage = (start + numberReturned) >= totalItems;
            JSONArray songs = new JSONArray();
            int index = start + 1;
            for (a.c.c item : result.objects()) {
                JSONObject song = new JSONObject();
                song.put("albumArt", item.e().value);
                // The genre id goes out under "albumId", the key the other container song listings
                // use.
                song.put("albumId", genreId);
                song.put("albumTitle", AllShareService.a(item.g()));
                song.put("artist", AllShareService.a(item.k().value));
                song.put("date", AllShareService.a(item.i(), 0L));
                song.put("genre", AllShareService.a(item.j()));
                song.put("id", item.a());
                song.put("index", index++);
                song.put("mimeType", item.u().f());
                song.put("playingTime", item.o() * 1000L);
                song.put("size", AllShareService.a(item.u().a(), 0));
                song.put("songTitle", item.d());
                song.put("uri", item.u().d());
                song.put("protocolInfo", a.c.c.a(item));
                songs.put(song);
            }
            if (totalItems == 0) {
                isFirstpage = isLastpage = true;
            }
            object.put("songs", songs);
            object.put("isFirstpage", isFirstpage);
            object.put("isLastpage", isLastpage);
            object.put("totalCount", totalItems);
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Returns details for one item by searching with id as the container id, start 0 and count 0,
     * and using only the first object found. When nothing is found, the response is an empty JSON
     * object with 200 OK, the same as for a missing udn. Its keys (mime_type, title, duration and
     * so on) differ from the listing keys.
     */
    @Path("/songs/{id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMusicSong(@QueryParam("udn") String udn, @PathParam("id") String id,
                                 @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
        StringBuilder sortBy = new StringBuilder();
        try {
            // No sort is sent and no canSort check is made, so the server's own order decides
            // which object is first.
            BrowseResult result = a.f.d.a.ContentDirectory.search(contentDirectory, id, filter.toString(), "*", 0, 0, sortBy.toString());
            if (result.objects().size() > 0) {
                a.c.c item = result.objects().get(0);
                object.put("mime_type", item.u().f());
                object.put("title", item.d());
                // Scaled by 1000 as a long, like playingTime in the listings.
                object.put("duration", item.o() * 1000L);
                object.put("size", AllShareService.a(item.u().a(), 0));
                object.put("artist", AllShareService.a(item.k().value));
                object.put("composer", item.h());
                object.put("album", AllShareService.a(item.g()));
                // year takes item.i() as it is, while the listings pass item.i() through
                // AllShareService.a with 0L and store it under "date".
                object.put("year", item.i());
                object.put("thumbnail", item.e().value);
            }
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Reads a JSON body with udn and items, where items holds view and depth1, and depth1 holds
     * status and an items array of ids. Returns the matching songs as itemList, with no paging. A
     * SONG view picks items by id from the root; any other view browses the first id as a
     * container.
     */
    @Path("/songs/itemList")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMusicSongsItemList(String entity, @Context HttpServletRequest request,
                                          @Context HttpServletResponse response) {
        JSONObject object = new JSONObject();
        // Parsing and the getString, getJSONObject and getJSONArray reads run outside any try. A
        // malformed body or a missing key therefore raises JSONException out of this method
        // instead of going through errorResponse.
        JSONObject requestJson = new JSONObject(entity);
        String udn = requestJson.getString("udn");
        if (udn == null || udn.isEmpty()) {
            return Response.ok(object, MediaType.APPLICATION_JSON).build();
        }
        a.e.UpnpDevice contentDirectory = manager.device(udn);
        JSONObject items = requestJson.getJSONObject("items");
        String view = items.getString("view");
        // SongSelection collects status and the ids from depth1. Each id is read with getString,
        // in array order.
        SongSelection depth = new SongSelection(this);
        JSONObject depth1 = items.getJSONObject("depth1");
        depth.status = depth1.getString("status");
        JSONArray jSonItems = depth1.getJSONArray("items");
        for (int i = 0; i < jSonItems.length(); i++) {
            depth.ids.add(jSonItems.getString(i));
        }
        String objectId = "0";
        StringBuilder filter = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
        // view is compared case-insensitively, so song and Song also take this branch.
        if (view.equalsIgnoreCase("SONG")) {
            int i = 0;
            String searchFormat = "@id = \"%s\" or ";
            String lastSearchFormat = "@id = \"%s\")";
            // Any status other than EXCLUDE, compared case-insensitively, selects only the listed
            // ids. EXCLUDE keeps every audio item except them.
            if (depth.status.equalsIgnoreCase("EXCLUDE")) {
                searchFormat = "@id != \"%s\" and ";
                lastSearchFormat = "@id != \"%s\")";
            }
            StringBuilder ids = new StringBuilder();
            // For ids a and b with an including status, the loop adds @id = "a" or and leaves i at
            // 1, and the last step appends @id = "b"), giving and (@id = "a" or @id = "b").
            // EXCLUDE gives and (@id != "a" and @id != "b").
            ids.append(" and (");
            // Every id but the last takes the joining form searchFormat. The last takes
            // lastSearchFormat, which closes the parenthesis. With a single id the loop body never
            // runs and i stays 0. With no ids, @id = "" selects nothing and @id != "" every song.
            for (i = 0; i < depth.ids.size() - 1; i++) {
                ids.append(String.format(searchFormat, escapeCriteria(String.valueOf(depth.ids.get(i)))));
            }
            ids.append(String.format(lastSearchFormat, escapeCriteria(depth.ids.isEmpty() ? "" : String.valueOf(depth.ids.get(i)))));
            filter.append(ids.toString());
        } else {
            // For any other view only the first id is used, as the container to search; the rest
            // are ignored. Without one there is no container to search.
            if (depth.ids.isEmpty()) return errorResponse("-708373", 400, request, response);
            objectId = depth.ids.get(0);
        }
        // Every path out of the try that does not return assigns this, so the loop below runs on a
        // search or browse result.
        BrowseResult result = null;
        try {
            if (view.equalsIgnoreCase("SONG")) {
                // Both calls pass start 0, count 0 and an empty sort, so the whole match is
                // requested in one call and comes back in the server's order.
                result = a.f.d.a.ContentDirectory.search(contentDirectory, objectId, filter.toString(), "*", 0, 0, "");
            } else {
                // Container views search with the criteria a.e.BrowseFlag.b instead of the audio filter
                // built above.
                result = a.f.d.a.ContentDirectory.browse(contentDirectory, objectId, a.e.BrowseFlag.b, "*", 0, 0, "");
            }
        } catch (UpnpFault e) {
            log.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return errorResponse(a.h.a_2.a(e.a(), ""), 400, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errorResponse("-708373", 400, request, response);
        }
        // Uses the keys of getMusicSong, plus contentUrl and protocolInfo, so the client can play
        // each item directly.
        JSONArray itemList = new JSONArray();
        for (a.c.c song : result.objects()) {
            JSONObject item = new JSONObject();
            item.put("mime_type", song.u().f());
            item.put("title", song.d());
            item.put("duration", song.o() * 1000L);
            item.put("size", AllShareService.a(song.u().a(), 0));
            item.put("artist", AllShareService.a(song.k().value));
            item.put("composer", song.h());
            item.put("album", AllShareService.a(song.g()));
            item.put("year", song.i());
            item.put("thumbnail", song.e().value);
            item.put("contentUrl", song.u().d());
            item.put("protocolInfo", a.c.c.a(song));
            itemList.put(item);
        }
        object.put("itemList", itemList);
        return Response.ok(object, MediaType.APPLICATION_JSON).build();
    }

    // Escapes backslashes and quotes for use inside a quoted UPnP search criteria value.
    private static String escapeCriteria(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds {"result": errorCode} and returns it as JSON with status 400. Every caller in this
     * class passes 400.
     */
    private static Response errorResponse(String errorCode, int status,
                                          HttpServletRequest request, HttpServletResponse response) {
        JSONObject entity = new JSONObject();
        try {
            // A failing put is only logged, and the response then carries an empty object.
            entity.put("result", errorCode);
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
        }
        try {
            // When the client sent Connection: close, Content-Length is set from the
            // two-space-indented JSON text, in UTF-8 bytes. A failure here is only logged, and the
            // error response is still returned.
            if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
                response.setContentLength(entity.toString(2).getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        // The entity is the same object measured above, so the Content-Length set for Connection:
        // close describes its two-space-indented text.
        return Response.status(400).entity(entity).type(MediaType.APPLICATION_JSON).build();
    }
}
