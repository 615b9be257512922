package pcloud.c;

import pcloud.a.b.n;

/**
 * The revision counters of a library: a photos, b videos, c music, d documents, e the whole library.
 */
public enum f
{
	a(n.b), b(n.c), c(n.d), d(n.h), e(null);

	/** The kind of entries the counter follows (null: all). */
	final n kind;

	f(n kind)
	{
		this.kind = kind;
	}
}
