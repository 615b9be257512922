package pcloud.a.b;

/** Shuffle mode of a renderer's playlist. */
public enum ShuffleMode
{
	OFF, ON;

	public static final ShuffleMode a = OFF;
}
