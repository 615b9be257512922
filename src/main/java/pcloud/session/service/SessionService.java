/*
 * Serves per-account transfer-session data as JSON under /sessions. Each endpoint gets an account
 * string from the request through a_2.a, or a list of account strings from a_2.g/h/i, and queries
 * session lists through t.a, with t.receiving and DownloadActionSessions.list also used for the
 * totals. It builds a JSONObject and passes it to setJsonContentLength before wrapping it in a 200
 * response. No state is kept between calls apart from the shared logger.
 */
package pcloud.session.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.c.a_2;
import pcloud.a.n.DownloadActionSessions;
import pcloud.a.n.t;

@Path("/sessions")
public class SessionService {
    private static Logger logger = LoggerFactory.getLogger(SessionService.class);

    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response sesssions(@DefaultValue("") @QueryParam("controllerId") String pControllerId,
            @DefaultValue("") @QueryParam("status") String pStatus, @Context HttpServletRequest httpRequest,
            @Context HttpServletResponse httpResponse) {
        // Missing query parameters arrive as empty strings, not null, because of the @DefaultValue
        // annotations. The result of t.a is returned as it is.
        JSONObject retObj = t.a(pStatus, pControllerId, a_2.a(httpRequest));
        httpResponse.setCharacterEncoding("UTF-8");
        setJsonContentLength(httpRequest, httpResponse, retObj);
        return Response.ok(retObj, MediaType.APPLICATION_JSON).build();
    }

    @Path("/status")
    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response status(@Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {
        String userAccount = a_2.a(httpRequest);

        JSONObject jsonObj = null;
        JSONArray sessions = null;
        JSONObject obj = null;
        String status = null;
        boolean isTransferring = false;
        // Any exception while reading the lists is logged and swallowed, for example an entry with
        // no "status" key. isTransferring keeps whatever value it had reached, and the response is
        // still built.
        try {
            // Passes null for both status and controller, unlike the sessions endpoint, which
            // passes empty strings.
            jsonObj = t.a(null, null, userAccount);
            if (jsonObj != null && jsonObj.has("d2dSessions")) {
                sessions = jsonObj.getJSONArray("d2dSessions");
                for (int i = 0; i < sessions.length(); i++) {
                    obj = sessions.getJSONObject(i);
                    status = obj.getString("status");
                    // The match ignores case, so "sending" counts too. For example,
                    // [{status:"idle"},{status:"Sending"}] sets the flag on the second entry and
                    // stops scanning that list.
                    if (status.equalsIgnoreCase("SENDING")) {
                        isTransferring = true;
                        break;
                    }
                }
            }

            // This list is scanned even when the d2d list already set the flag, and only d2d and
            // d2s are checked here.
            if (jsonObj != null && jsonObj.has("d2sSessions")) {
                sessions = jsonObj.getJSONArray("d2sSessions");
                for (int i = 0; i < sessions.length(); i++) {
                    obj = sessions.getJSONObject(i);
                    status = obj.getString("status");
                    if (status.equalsIgnoreCase("SENDING")) {
                        isTransferring = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("status Exception : " + e.getMessage());
        }

        // A fresh object replaces the fetched data, so the reply holds only the converted account
        // and the boolean.
        jsonObj = new JSONObject();
        jsonObj.put("userAccount", a_2.d(userAccount));
        jsonObj.put("isTransferring", isTransferring);

        setJsonContentLength(httpRequest, httpResponse, jsonObj);

        return Response.ok(jsonObj, MediaType.APPLICATION_JSON).build();

    }

    @Path("/totalSessions")
    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response totalSessions(@Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {
        JSONObject jsonObj = new JSONObject();
        ArrayList<String> allAccounts = a_2.g();
        ArrayList<String> activeAccounts = a_2.h();

        JSONArray sessions = null;

        JSONArray accountArray = new JSONArray();
        // The active, all and inactive lists come from three separate calls and are not
        // cross-checked against each other.
        for (String sEntry : activeAccounts) {
            accountArray.put(sEntry);
        }
        jsonObj.put("Active Users", accountArray);
        String useraccount = "";
        for (String sEntry : allAccounts) {
            // Each account is keyed by its a_2.d form. If two accounts give the same key, or one
            // gives "Active Users" or "Inactive Users", the later put replaces the earlier value.
            useraccount = a_2.d(sEntry);
            // Unlike status, there is no try here. If retObj lacks any of the three arrays,
            // getJSONArray throws and the exception leaves the method.
            JSONObject retObj = t.a("SENDING", null, sEntry);
            JSONArray saveSessions = t.receiving(sEntry);

            Object obj = null;

            // The merged array keeps source order: d2d, d2s, dms, receiving sessions, then
            // download-action blocks.
            JSONArray array = new JSONArray();
            sessions = retObj.getJSONArray("d2dSessions");
            for (int i = 0; i < sessions.length(); i++) {
                obj = sessions.get(i);
                array.put(obj);
            }

            sessions = retObj.getJSONArray("d2sSessions");
            for (int i = 0; i < sessions.length(); i++) {
                obj = sessions.get(i);
                array.put(obj);
            }

            sessions = retObj.getJSONArray("dmsSessions");
            for (int i = 0; i < sessions.length(); i++) {
                obj = sessions.get(i);
                array.put(obj);
            }

            for (int i = 0; i < saveSessions.length(); i++) {
                obj = saveSessions.get(i);
                array.put(obj);
            }

            JSONArray blockArray = DownloadActionSessions.list("SENDING", sEntry);
            for (int i = 0; i < blockArray.length(); i++) {
                obj = blockArray.get(i);
                array.put(obj);
            }
            jsonObj.put(useraccount, array);
        }

        ArrayList<String> inActiveAccounts = a_2.i();
        accountArray = new JSONArray();
        for (String sEntry : inActiveAccounts) {
            accountArray.put(sEntry);
        }
        jsonObj.put("Inactive Users", accountArray);

        httpResponse.setCharacterEncoding("UTF-8");
        setJsonContentLength(httpRequest, httpResponse, jsonObj);

        return Response.ok(jsonObj, MediaType.APPLICATION_JSON).build();
    }

    // Sets the Content-Length only when the client asked to close the connection.
    public void setJsonContentLength(HttpServletRequest httpRequest, HttpServletResponse httpResponse, JSONObject jObj) {
        try {
            String connStr = httpRequest.getHeader("Connection");
            if ("close".equalsIgnoreCase(connStr)) {
                // Counts UTF-8 bytes of the 2-space indented rendering, so a character such as "é"
                // adds 2 to the length.
                int size = jObj.toString(2).getBytes(StandardCharsets.UTF_8).length;
                httpResponse.setContentLength(size);
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
}
