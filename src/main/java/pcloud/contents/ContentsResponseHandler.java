package pcloud.contents;

import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.wink.server.handlers.HandlersChain;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.handlers.ResponseHandler;
import org.eclipse.jetty.server.Response;

/**
 * Response handler of the contents servlet: when a resource wrote the servlet response itself and
 * returned nothing, the response is left as the resource made it; otherwise Wink goes on as usual.
 */
class ContentsResponseHandler implements ResponseHandler
{
	ContentsResponseHandler(ContentsServiceHandlersFactory factory)
	{
	}

	public void init(Properties props)
	{
	}

	public void handleResponse(MessageContext context, HandlersChain chain) throws Throwable
	{
		HttpServletResponse resp = context.getAttribute(HttpServletResponse.class);
		if (context.getResponseEntity() == null && resp != null && (resp.isCommitted() || resp.getStatus() != HttpServletResponse.SC_OK
				|| resp instanceof Response && ((Response) resp).getHttpOutput().getWritten() > 0))
			return;
		chain.doChain(context);
	}
}
