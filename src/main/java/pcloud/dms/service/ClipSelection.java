package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

/** The selection of a VideoService item-list request: depth1 status (INCLUDE/EXCLUDE) and the object ids. */
class ClipSelection
{
	String status;
	List<String> ids = new ArrayList<String>();

	ClipSelection(VideoService owner)
	{
	}
}
