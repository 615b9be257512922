package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

/** The selection of a MusicService item-list request: depth1 status (INCLUDE/EXCLUDE) and the object ids. */
class d
{
	String a;
	List<String> b = new ArrayList<String>();

	d(MusicService owner)
	{
	}
}
