package pcloud.device.service.a;

import org.json.JSONObject;

/**
 * Checks the bodies of the play requests on this PC: "OK" or the error code.
 */
public class PlayRequestValidator
{
	/** Music: {device, items:{view, depth1:{status, items}}} or {device, metaList:[...]}. */
	public static String checkMusic(JSONObject music)
	{
		return media(music, "-60631");
	}

	/** Video: as music. */
	public static String checkVideo(JSONObject video)
	{
		return media(video, "-60632");
	}

	/** File: {file: Base64 path, device}. */
	public static String checkFile(JSONObject file)
	{
		if (file.optString("file").isEmpty() || file.optString("device").isEmpty())
			return "-606331";
		return "OK";
	}

	/** base+0: no device; base+1: no selection or a wrong one; base+3: metaList no list. */
	private static String media(JSONObject body, String base)
	{
		if (body.optString("device").isEmpty())
			return base + "0";
		if (body.has("metaList"))
			return body.optJSONArray("metaList") == null ? base + "3" : "OK";
		JSONObject items = body.optJSONObject("items");
		JSONObject depth1 = items == null ? null : items.optJSONObject("depth1");
		if (items == null || items.optString("view").isEmpty() || depth1 == null || depth1.optJSONArray("items") == null
				|| !depth1.optString("status").matches("(?i)INCLUDE|EXCLUDE"))
			return base + "1";
		return "OK";
	}
}
