package pcloud.e.b;

import java.io.IOException;

/**
 * The peer cannot be reached: the relay has no route to it.
 */
public class PeerUnreachableException extends IOException
{
	public PeerUnreachableException(String message)
	{
		super(message);
	}
}
