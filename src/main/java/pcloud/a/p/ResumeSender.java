package pcloud.a.p;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.a.n.t;

/**
 * Sender that resumes an upload: it sends what the target's save session lacks, from the file
 * and byte where the target stopped.
 */
public class ResumeSender extends UploadSender
{
	public ResumeSender(String sid, String relay, String targetId, String deleteAfterUpload, JSONObject resumeInfo, String deviceProgress,
			int maxLimitCount, String peer)
	{
		super(targetId, files(sid, peer), sid, t.a(sid, true, peer).optString("currentTab"), deleteAfterUpload, "", "", "", relay,
				deviceProgress, maxLimitCount, peer, false);
		resume = true;
		first = resumeInfo.optInt("receivedFiles");
		offset = resumeInfo.optLong("receivedBytes");
	}

	static ArrayList<String> files(String sid, String peer)
	{
		ArrayList<String> list = new ArrayList<String>();
		JSONArray arr = t.c(sid, true, peer).getJSONArray("files");
		for (int i = 0; i < arr.length(); i++)
			list.add(arr.getString(i));
		return list;
	}
}
