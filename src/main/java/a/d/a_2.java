package a.d;

import java.net.URL;

import org.w3c.dom.Element;

/** A remote media renderer (DLNA DMR). */
public class a_2 extends a.e.b
{
	public a_2(URL base, Element device) throws Exception
	{
		super(base, device);
	}
}
