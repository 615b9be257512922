package pcloud.a.c;

/**
 * Receives the request to end the program, with the exit status.
 */
public interface TerminateListener
{
	void a(int reason);
}
