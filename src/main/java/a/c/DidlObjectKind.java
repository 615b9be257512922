package a.c;

/** The kind of a DIDL-Lite object: a = container, b = item. */
public enum DidlObjectKind
{
	a, b
}
