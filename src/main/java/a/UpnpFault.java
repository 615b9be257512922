package a;

/** A UPnP fault answered by a device (errorCode, errorDescription). */
public class UpnpFault extends Exception
{
	private final int code;

	public UpnpFault(int code, String description)
	{
		super(description);
		this.code = code;
	}

	public int a()
	{
		return code;
	}

	public String b()
	{
		return getMessage();
	}
}
