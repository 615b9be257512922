package pcloud.g;

import javax.ws.rs.core.Response;

/**
 * Builds responses with an entity of the given media type.
 */
public class n
{
	/** A 500 response. */
	public static Response.ResponseBuilder a(Object entity, String mediaType)
	{
		return a(Response.Status.INTERNAL_SERVER_ERROR, entity, mediaType);
	}

	/** A 200 response without entity. */
	public static Response.ResponseBuilder ok()
	{
		return Response.ok();
	}

	/** A 200 response. */
	public static Response.ResponseBuilder ok(Object entity, String mediaType)
	{
		return Response.ok(entity, mediaType);
	}

	public static Response.ResponseBuilder a(Response.Status status, Object entity, String mediaType)
	{
		return Response.status(status).entity(entity).type(mediaType);
	}
}
