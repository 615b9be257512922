package pcloud.a.b;

/** Repeat mode of a renderer's playlist. */
public enum RepeatMode
{
	OFF, ONE, ALL;

	public static final RepeatMode a = OFF;
}
