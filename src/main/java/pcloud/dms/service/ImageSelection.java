package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

/** The selection of a PhotoService item-list request: depth1 status (INCLUDE/EXCLUDE) and the object ids. */
class ImageSelection
{
	String status;
	List<String> ids = new ArrayList<String>();

	ImageSelection(PhotoService owner)
	{
	}
}
