package pcloud.c;

import pcloud.a.b.EntryKind;

/**
 * The revision counters of a library: a photos, b videos, c music, d documents, e the whole library.
 */
public enum f
{
	a(EntryKind.b), b(EntryKind.c), c(EntryKind.d), d(EntryKind.h), e(null);

	/** The kind of entries the counter follows (null: all). */
	final EntryKind kind;

	f(EntryKind kind)
	{
		this.kind = kind;
	}
}
