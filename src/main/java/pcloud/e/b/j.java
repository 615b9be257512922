package pcloud.e.b;

import java.io.IOException;

/**
 * The peer cannot be reached: the relay has no route to it.
 */
public class j extends IOException
{
	public j(String message)
	{
		super(message);
	}
}
