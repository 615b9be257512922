package pcloud.a.l;

import org.json.JSONObject;

/** Checks a selection of a device's media: {device, items:{view, sort, depth1:{status, items:[ids]}}}. */
public class DeviceMediaSelectionValidator
{
	private static final String VIEWS = ",IMAGE,SONG,ALBUM,ARTIST,GENRE,CLIP,";

	/**
	 * "OK", "-608371" when a part is missing, or "-608370" when a value is not one of its kind (a view
	 * outside scope, unless scope is "all"; a status other than INCLUDE or EXCLUDE; ids not a list).
	 */
	public static String validate(JSONObject selection, String scope)
	{
		JSONObject items = selection.optJSONObject("items");
		JSONObject depth1 = items == null ? null : items.optJSONObject("depth1");
		if (selection.optString("device").isEmpty() || depth1 == null || items.optString("view").isEmpty()
				|| depth1.optString("status").isEmpty() || !depth1.has("items"))
			return "-608371";
		String view = items.optString("view").toUpperCase(), status = depth1.optString("status");
		if (!VIEWS.contains("," + view + ",") || !"all".equalsIgnoreCase(scope) && !scope.equalsIgnoreCase(view)
				|| !status.equalsIgnoreCase("INCLUDE") && !status.equalsIgnoreCase("EXCLUDE")
				|| depth1.optJSONArray("items") == null)
			return "-608370";
		return "OK";
	}
}
