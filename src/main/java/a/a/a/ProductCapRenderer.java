package a.a.a;

import java.net.URL;

import org.w3c.dom.Element;

/** A renderer whose description carries the vendor's capability element (sec:ProductCap). */
public class ProductCapRenderer extends a.d.RemoteRenderer
{
	public ProductCapRenderer(URL base, Element device) throws Exception
	{
		super(base, device);
	}

	/** Photo slide-show support: none is offered here. */
	public static boolean supportsSlideShow()
	{
		return false;
	}
}
