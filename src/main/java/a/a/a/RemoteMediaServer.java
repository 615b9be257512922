package a.a.a;

import java.net.URL;

import org.w3c.dom.Element;

/** A remote media server (DLNA DMS) with its search and sort capabilities. */
public class RemoteMediaServer extends a.e.UpnpDevice
{
	public RemoteMediaServer(URL base, Element device) throws Exception
	{
		super(base, device);
	}

	/** SearchCapabilities (CSV) */
	public String searchCapabilities()
	{
		return capability("GetSearchCapabilities", "SearchCaps");
	}

	/** SortCapabilities (CSV) */
	public String sortCapabilities()
	{
		return capability("GetSortCapabilities", "SortCaps");
	}
}
