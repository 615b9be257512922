package a.d;

import java.net.URL;

import org.w3c.dom.Element;

/** A remote media renderer (DLNA DMR). */
public class RemoteRenderer extends a.e.UpnpDevice
{
	public RemoteRenderer(URL base, Element device) throws Exception
	{
		super(base, device);
	}
}
