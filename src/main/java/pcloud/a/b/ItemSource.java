package pcloud.a.b;

/** Where playlist items come from: a this PC's library, b a peer device, c a storage provider, d a DLNA media server. */
public enum ItemSource
{
	a, b, c, d
}
