/*
 * Reads and replaces an owner's folder configuration under /folders. getFolders returns the
 * configuration from a_2.b(ownerId). setFolders checks the four save folders and flattens both the
 * new and the stored configuration into lists: video, music, photo and file, then each non-empty
 * shared folder. It saves the new configuration through a_2.saveFolders and then compares the two
 * lists case-insensitively. The added and removed folders go to a FolderWatcher running on a
 * daemon thread. Failures answer with the fixed ERROR body.
 */
package pcloud.device.service;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.c.a_2;
import pcloud.g.n;

@Path("/folders")
public class FolderService {
    static Logger logger = LoggerFactory.getLogger(FolderService.class);

    /**
     * This fixed body is returned on every failure. Validation failures pair it with 400, and
     * other failures use the n.a overload that takes no status.
     */
    public static final String ERROR = "{\"result\":\"Error\"}";

    @GET
    @Path("/get")
    public Response getFolders(@Context HttpServletRequest httpServletRequest) {
        logger.info("/device/folers/get (start)");
        boolean foldersChanged = false;
        String ownerId = a_2.a(httpServletRequest);
        String folderInfo = "";
        try {
            foldersChanged = a_2.g(ownerId);
            if (foldersChanged) {
                logger.info("Folder has been changed, so default directory has been used");
            } 
            JSONObject folderInfoJObj = a_2.b(ownerId);
            folderInfo = folderInfoJObj.toString();
		
            logger.info("/device/folers/get (end)");
		
            return Response.ok(folderInfo, MediaType.APPLICATION_JSON).build();
            
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            // A JSONException while reading the configuration answers with ERROR instead of a
            // partial body.
            return n.a(ERROR, MediaType.APPLICATION_JSON).build();
        }
    }

    @POST
    @Path("/set")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setFolders(String folderInfo, @Context HttpServletRequest httpServletRequest) {
        logger.info("/device/folers/set (start)");

        boolean foldersChanged =false;
        String ownerId = a_2.a(httpServletRequest);

        try {
            // The body is parsed first, so malformed JSON throws here and the outer handler
            // answers with ERROR.
            JSONObject jsonObject = new  JSONObject(folderInfo);

            // When a_2.f() returns null, the log reports the device as logged off and nothing is
            // saved.
            if(a_2.f() == null) {
                logger.error("Device status log-off..");
                return n.a(ERROR, MediaType.APPLICATION_JSON).build();
            }

            foldersChanged = a_2.g(ownerId);
            if(foldersChanged == true) {
                logger.info("Folder has been changed, so default directory has been used");
            }

            // "folders", "folders.savefolders" and its four keys (video, music, photo, file) must
            // all be present. Any missing level answers 400 with ERROR.
            if( !jsonObject.isNull("folders" ) ) {

                if( !jsonObject.getJSONObject("folders").isNull( "savefolders" ) ) {

                    if(!(jsonObject.getJSONObject("folders")
                            .getJSONObject("savefolders").isNull("video") ||
                            jsonObject.getJSONObject("folders")
                                    .getJSONObject("savefolders").isNull("music") ||
                            jsonObject.getJSONObject("folders")
                                    .getJSONObject("savefolders").isNull("photo") ||
                            jsonObject.getJSONObject("folders")
                                    .getJSONObject("savefolders").isNull("file") ))
                    {

                        logger.debug( "All paramters are ok..");

                        JSONObject savedJSONObject =  jsonObject.getJSONObject("folders").getJSONObject("savefolders");

                        String videoFolder = savedJSONObject.getString("video");
                        String musicFolder = savedJSONObject.getString("music");
                        String photoFolder = savedJSONObject.getString("photo");
                        String documentFolder = savedJSONObject.getString("file");
                        // Present values must also be non-blank after trimming, so "  " counts as
                        // empty.
                        if(videoFolder == null || videoFolder.trim().isEmpty() ||
                                musicFolder == null || musicFolder.trim().isEmpty()  ||
                                photoFolder == null || photoFolder.trim().isEmpty() ||
                                documentFolder == null || documentFolder.trim().isEmpty()) {
                            logger.error("Saved Folders are null or empty ");
                            return n.a(Response.Status.BAD_REQUEST, ERROR, MediaType.APPLICATION_JSON).build();
                        }

                        // The new list holds video, music, photo and file in that order, followed
                        // by the shared folders. Null or empty shared entries are skipped.
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(videoFolder);
                        jsonArray.put(musicFolder);
                        jsonArray.put(photoFolder);
                        jsonArray.put(documentFolder);
                        if((jsonObject.getJSONObject("folders" ).isNull("sharedfolders") ) == false) {
                            if((jsonObject.getJSONObject( "folders" )
                                    .getJSONObject("sharedfolders").isNull("folder") ) == false) {
                                JSONArray sharedFolderJarray =
                                        jsonObject.getJSONObject("folders").getJSONObject("sharedfolders").getJSONArray("folder");
                                for (int i = 0; i < sharedFolderJarray.length(); i++) {
                                    String tempFolder = sharedFolderJarray.getString(i);
                                    if((tempFolder == null) || (tempFolder.isEmpty() == true)) {
                                        continue;
                                    }
                                    jsonArray.put(tempFolder);
                                }
                            }
                        }

                        // The stored configuration is read before a_2.saveFolders is called and is
                        // flattened in the same order as the new list. If it lacks
                        // folders.savefolders or one of its keys, the JSONException reaches the
                        // outer handler before anything is saved.
                        JSONObject oldPreference = a_2.b(ownerId);
                        JSONObject oldSavedJSONObject =  oldPreference.getJSONObject("folders").getJSONObject("savefolders");
                        String oldvideoFolder = oldSavedJSONObject.getString("video");
                        String oldmusicFolder = oldSavedJSONObject.getString("music");
                        String oldphotoFolder = oldSavedJSONObject.getString("photo");
                        String oldDocumentFolder = oldSavedJSONObject.getString("file");
                        JSONArray oldJarray = new JSONArray();
                        oldJarray.put(oldvideoFolder);
                        oldJarray.put(oldmusicFolder);
                        oldJarray.put(oldphotoFolder);
                        oldJarray.put(oldDocumentFolder);

                        if((oldPreference.getJSONObject( "folders" )
                                .isNull("sharedfolders") ) == false ) {
                            if((oldPreference.getJSONObject("folders")
                                    .getJSONObject("sharedfolders").isNull("folder") ) == false) {
                                JSONArray sharedFolderJarray =
                                        oldPreference.getJSONObject("folders").getJSONObject("sharedfolders").getJSONArray("folder");

                                for (int i = 0; i < sharedFolderJarray.length(); i++) {
                                    String oldSharedFolder = sharedFolderJarray.getString(i);
                                    if((oldSharedFolder == null) || (oldSharedFolder.isEmpty() == true) ) {
                                        continue;
                                    }
                                    oldJarray.put(oldSharedFolder);
                                }
                            }
                        }

                        try{
                            // A save failure answers with ERROR before the comparison, so no
                            // watcher is started.
                            a_2.saveFolders(new JSONObject(folderInfo), ownerId);
                        }catch (JSONException e) {
                            logger.error(e.getMessage(), e);
                            return n.a(ERROR, MediaType.APPLICATION_JSON).build();
                        }

                        List<String> addedFoldersList = new ArrayList<String>();
                        List<String> removedFoldersList = new ArrayList<String>();

                        addedFoldersList.clear();
                        removedFoldersList.clear();
                        // A new folder is added when no stored folder matches it ignoring case.
                        // Example: stored [A, B, C, D] and new [a, B, C, E, S] give added [E, S]
                        // and removed [D]. A folder listed twice in the new list and absent from
                        // the stored one is added twice.
                        for(int i = 0 ; i < jsonArray.length() ; i++) {
                            String newFolder = jsonArray.getString(i);
                            int j = 0;
                            // The loop body is empty. It stops at the first match, so j equal to
                            // the length means no match was found.
                            for(j = 0  ; j < oldJarray.length()
                                    && (newFolder.equalsIgnoreCase(oldJarray.getString(j)) == false); j++ );

                            if(j >= oldJarray.length()) {
                                addedFoldersList.add(newFolder);
                            }
                        }

                        // Removed folders are found the same way, in the opposite direction.
                        for(int i = 0 ; i < oldJarray.length() ; i++) {
                            String oldFolder = oldJarray.getString(i);
                            int j = 0;
                            for(j = 0  ; j < jsonArray.length()
                                    && (oldFolder.equalsIgnoreCase(jsonArray.getString(j)) == false); j++ );

                            if(j >= jsonArray.length()) {
                                removedFoldersList.add(oldFolder);
                            }
                        }

                        // The watcher gets this service, the removed and added lists and the owner
                        // id. It runs on a daemon thread named "FolderWatcher", and the request
                        // returns without waiting for it.
                        Thread FolderWatchThread = new Thread(new FolderWatcher(this, removedFoldersList,
                                addedFoldersList, ownerId));
                        FolderWatchThread.setName("FolderWatcher");
                        FolderWatchThread.setDaemon(true);
                        FolderWatchThread.start();

                    } else {
                        return n.a(Response.Status.BAD_REQUEST, ERROR, MediaType.APPLICATION_JSON).build();
                    }
                } else {
                    return n.a(Response.Status.BAD_REQUEST, ERROR, MediaType.APPLICATION_JSON).build();
                }
            } else {
                return n.a(Response.Status.BAD_REQUEST, ERROR, MediaType.APPLICATION_JSON).build();
            }
            logger.info("/device/folers/set (end)");
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            return n.a(ERROR, MediaType.APPLICATION_JSON).build();
        }		
        // Success answers 200 with an empty body.
        return Response.ok().build();
    }
}
