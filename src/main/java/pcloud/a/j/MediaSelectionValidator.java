package pcloud.a.j;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a selection of the media library ({view, sort, depth1:{status, items}}, also wrapped as
 * {items:{...}}) sent to /media/list, /media/list.info or /media/list.meta.
 */
public class MediaSelectionValidator
{
	private static final MediaSelectionValidator instance = new MediaSelectionValidator();
	private static final String VIEWS = ",IMAGE,PHOTO,CLIP,VIDEO,SONG,MUSIC,ALBUM,ARTIST,GENRE,DOCUMENT,";

	public static MediaSelectionValidator instance()
	{
		return instance;
	}

	/**
	 * "OK", or the API's code (-6043E for list, -6043F for list.info, -60440 for list.meta) and 1 when
	 * the view is unknown, 2 when the status is neither INCLUDE nor EXCLUDE, 3 when items is no list,
	 * 4 when the sort is unknown, 5 when maxItems is 0.
	 */
	public String validate(JSONObject selection, String api)
	{
		String base = api.equals("list") ? "-6043E" : api.equals("list.info") ? "-6043F" : "-60440";
		JSONObject s = selection.optJSONObject("items") != null ? selection.getJSONObject("items") : selection;
		JSONObject depth1 = s.optJSONObject("depth1");
		if (!VIEWS.contains("," + s.optString("view", "-").toUpperCase() + ","))
			return base + "1";
		if (depth1 == null || !depth1.optString("status").matches("(?i)INCLUDE|EXCLUDE"))
			return base + "2";
		if (!(depth1.opt("items") instanceof JSONArray))
			return base + "3";
		if (!s.optString("sort", "RECENT").matches("(?i)RECENT|ATOZ|ZTOA"))
			return base + "4";
		if (selection.has("maxItems") && selection.optInt("maxItems", 0) == 0)
			return base + "5";
		return "OK";
	}
}
