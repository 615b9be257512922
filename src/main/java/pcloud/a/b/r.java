package pcloud.a.b;

/** Shuffle mode of a renderer's playlist. */
public enum r
{
	OFF, ON;

	public static final r a = OFF;
}
