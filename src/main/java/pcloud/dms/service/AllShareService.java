/*
 * Serves GET /devices, which lists the devices held by the shared DeviceRegistry as a JSON array,
 * and holds small text-to-number helpers that PhotoService also calls. Each request first calls
 * searchServers() and searchRenderers() on the registry, then reads its servers() and renderers()
 * lists. Each device becomes one JSON object with the same seven keys: udn, name, ip, type,
 * iconUrl, isSearchable and photoSlide. The helpers return 0 instead of throwing on empty or
 * unparseable text, and the a(...) overloads forward to them unchanged.
 */
package pcloud.dms.service;

import a.DeviceDescription;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/")
public class AllShareService {
	/**
	 * One registry reference, taken from instance() when the class loads, is shared by every
	 * request to this resource.
	 */
	private static pcloud.a.j.DeviceRegistry manager = pcloud.a.j.DeviceRegistry.instance();

	@GET
	@Path("/devices")
	@Produces("application/json")
	public Response getDevices(@QueryParam("type") String type, @Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse) {
		
		// Both searches run on every request, before either list is read and whatever the type
		// filter is.
		manager.searchServers();
		manager.searchRenderers();

		JSONArray devices = new JSONArray();
		// A missing type lists servers first, then renderers. Otherwise type is matched ignoring
		// case, and any value other than PROVIDER, AVPLAYER or IMAGEVIEWER leaves the array empty.
		if (type == null) {
			Iterator<DeviceDescription> itDevices = manager.servers().iterator();
			while (itDevices.hasNext()) {
				// Every element of servers() is cast to a.a.a.RemoteMediaServer, so an element of any other type throws
				// ClassCastException.
				a.a.a.RemoteMediaServer provider = (a.a.a.RemoteMediaServer)itDevices.next();
				JSONObject item = new JSONObject();
				item.put("udn", provider.udn());
				item.put("name", provider.name());
				item.put("ip", provider.address().getHostAddress());
				item.put("type", "PROVIDER");
				// iconUrl is the url of the first icon, or an empty string when the device lists
				// no icons.
				item.put("iconUrl", provider.icons().size() > 0 ? provider.icons().get(0).url : "");
				// Sent as the string "true" or "false", not as a JSON boolean. It is true when the
				// search capabilities contain "dc:title".
				item.put("isSearchable", String.valueOf(provider.searchCapabilities().toString().contains("dc:title")));
				item.put("photoSlide", "DISABLE");

				devices.put(item);
			}
			
			Iterator<DeviceDescription> itAvDevices = manager.renderers().iterator();
			while (itAvDevices.hasNext()) {
				DeviceDescription avPlayer = itAvDevices.next();
				JSONObject item = new JSONObject();
				item.put("udn", avPlayer.udn());
				item.put("name", avPlayer.name());
				item.put("ip", avPlayer.address().getHostAddress());
				item.put("type", "AVPLAYER");
				item.put("iconUrl", avPlayer.icons().size() > 0 ? avPlayer.icons().get(0).url : "");
				item.put("isSearchable", "Unknown");
				item.put("photoSlide", "DISABLE");

				devices.put(item);
			}
		} else if (type.equalsIgnoreCase("PROVIDER")) {
			Iterator<DeviceDescription> itDevices = manager.servers().iterator();
			while (itDevices.hasNext()) {
				a.a.a.RemoteMediaServer provider = (a.a.a.RemoteMediaServer)itDevices.next();
				JSONObject item = new JSONObject();
				item.put("udn", provider.udn());
				item.put("name", provider.name());
				item.put("ip", provider.address().getHostAddress());
				// Echoes the query value in upper case, so type=provider still yields "PROVIDER",
				// the same as in the unfiltered listing.
				item.put("type", type.toUpperCase());
				item.put("iconUrl", provider.icons().size() > 0 ? provider.icons().get(0).url : "");
				item.put("isSearchable", String.valueOf(provider.searchCapabilities().toString().contains("dc:title")));
				item.put("photoSlide", "DISABLE");

				devices.put(item);
			}
		} else if (type.equalsIgnoreCase("AVPLAYER")) {
			Iterator<DeviceDescription> itAvDevices = manager.renderers().iterator();
			while (itAvDevices.hasNext()) {
				DeviceDescription avPlayer = itAvDevices.next();
				JSONObject item = new JSONObject();
				item.put("udn", avPlayer.udn());
				item.put("name", avPlayer.name());
				item.put("ip", avPlayer.address().getHostAddress());
				item.put("type", type.toUpperCase());
				item.put("iconUrl", avPlayer.icons().size() > 0 ? avPlayer.icons().get(0).url : "");
				item.put("isSearchable", "Unknown");
				if (avPlayer instanceof a.a.a.ProductCapRenderer) {
					a.a.a.ProductCapRenderer.supportsSlideShow();
					item.put("photoSlide", "DISABLE");				
				} else {
					item.put("photoSlide", "DISABLE");									
				}

				devices.put(item);
			}
		} else if (type.equalsIgnoreCase("IMAGEVIEWER")) {
			Iterator<DeviceDescription> itAvDevices = manager.renderers().iterator();
			while (itAvDevices.hasNext()) {
				DeviceDescription avPlayer = itAvDevices.next();
				JSONObject item = new JSONObject();
				item.put("udn", avPlayer.udn());
				item.put("name", avPlayer.name());
				item.put("ip", avPlayer.address().getHostAddress());
				item.put("type", type.toUpperCase());
				item.put("iconUrl", avPlayer.icons().size() > 0  ? avPlayer.icons().get(0).url : "");
				item.put("isSearchable", "Unknown");
				if (avPlayer instanceof a.a.a.ProductCapRenderer) {
					a.a.a.ProductCapRenderer.supportsSlideShow();
					item.put("photoSlide", "DISABLE");				
				} else {
					item.put("photoSlide", "DISABLE");									
				}

				devices.put(item);
			}
		}

		return Response.ok(devices, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Parses a yyyy-MM-dd date in the JVM's default time zone and returns whole seconds since the
	 * epoch. Empty or unparseable text gives 0. date must not be null, because isEmpty() is called
	 * on it before the try.
	 */
	static long parseDate(String date, long def) {
		if (date.isEmpty()) return 0;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date d = sdf.parse(date);
			return (d.getTime() / 1000L);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Parses a decimal long: "42" gives 42, while "", "4.2" or "abc" give 0. Any exception from
	 * parsing is caught, but a null value throws before the try.
	 */
	static long parseNumber(String value, int def) {
		if (value.isEmpty()) return 0;

		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * null or "" become the placeholder "<unknown>"; any other text is returned unchanged.
	 */
	static String orUnknown(String s) {
		return (s == null || s.isEmpty()) ? "<unknown>" : s;
	}

	/** parseNumber under the name the other resources call. */
	static long a(String value, int def) {
		return parseNumber(value, def);
	}

	/** parseDate under the name the other resources call. */
	static long a(String date, long def) {
		return parseDate(date, def);
	}

	/** orUnknown under the name the other resources call. */
	static String a(String s) {
		return orUnknown(s);
	}
}
