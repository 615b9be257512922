package pcloud.a.j;

/** A renderer's status: duration and position (seconds, as text), transport state, mute, volume, why it stopped. */
public class RendererStatus
{
	public String duration, position, state, stoppedReason;
	public boolean mute;
	public int volume;
}
