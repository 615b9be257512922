package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

/** The selection of a DMSService list request: depth1 status (INCLUDE/EXCLUDE) and the object ids. */
class ListSelection
{
	String status;
	List<String> ids = new ArrayList<String>();

	ListSelection(DMSService owner)
	{
	}
}
