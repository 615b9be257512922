package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

/** The selection of a MusicService item-list request: depth1 status (INCLUDE/EXCLUDE) and the object ids. */
class SongSelection
{
	String status;
	List<String> ids = new ArrayList<String>();

	SongSelection(MusicService owner)
	{
	}
}
