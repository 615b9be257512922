package pcloud.a.b;

/** Repeat mode of a renderer's playlist. */
public enum q
{
	OFF, ONE, ALL;

	public static final q a = OFF;
}
