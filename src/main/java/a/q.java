package a;

/** A UPnP fault answered by a device (errorCode, errorDescription). */
public class q extends Exception
{
	private final int code;

	public q(int code, String description)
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
