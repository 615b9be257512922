package a.b.a.a.a;

import java.io.IOException;

import a.UpnpFault;

/** The vendor's ContentDirectory extension: the video bookmark (X_SetBookmark). */
public class Bookmark
{
	/** Whether the ContentDirectory of the device declares the action. */
	public static boolean supports(a.e.UpnpDevice dev, String action)
	{
		return dev.declares("ContentDirectory", action);
	}

	/** Stores a bookmark (position in seconds) of an object on the server. */
	public static void setBookmark(a.e.UpnpDevice dev, int categoryType, int rid, String objectId, int posSecond) throws UpnpFault, IOException
	{
		dev.invoke("ContentDirectory", "X_SetBookmark", "CategoryType", categoryType, "RID", rid, "ObjectID", objectId, "PosSecond", posSecond);
	}
}
