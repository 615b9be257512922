package a.f;

import java.util.ArrayList;

/** The result of a ContentDirectory Browse or Search: objects, NumberReturned, TotalMatches, UpdateID. */
public class BrowseResult
{
	private final ArrayList<a.c.c> list;
	private final int returned, total;
	private final String update;

	public BrowseResult(ArrayList<a.c.c> list, int returned, int total, String update)
	{
		this.list = list;
		this.returned = returned;
		this.total = total;
		this.update = update;
	}

	public ArrayList<a.c.c> objects()
	{
		return list;
	}

	public int returned()
	{
		return returned;
	}

	public int total()
	{
		return total;
	}

	/** UpdateID, "" if none; "[SOAPException] ..." when the exchange failed */
	public String updateId()
	{
		return update;
	}
}
