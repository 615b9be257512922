/*
 * Supplies Wink with one response handler, a ContentsResponseHandler created in the constructor
 * and given this factory; the request and error lists stay empty.
 */
package pcloud.contents;

import java.util.ArrayList;
import java.util.List;

import org.apache.wink.server.handlers.HandlersFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentsServiceHandlersFactory extends HandlersFactory {

	static Logger log = LoggerFactory.getLogger(ContentsServiceHandlersFactory.class);

    /**
     * The getters return these same list objects, so anything a caller adds to them changes what
     * the factory reports afterwards.
     */
    private ArrayList requestHandlers = new ArrayList();
    private ArrayList responseHandlers = new ArrayList();
    private ArrayList errorHandlers = new ArrayList();

    public ContentsServiceHandlersFactory() {
        
       // the only handler this factory supplies is a response handler
       ContentsResponseHandler h = new ContentsResponseHandler(this);
        responseHandlers.add(h);
    }
    


    public List getRequestHandlers() {
        // Always empty, since nothing is ever added to it.
        return requestHandlers;
    }

    public List getResponseHandlers() {
        return responseHandlers;
    }

    public List getErrorHandlers() {
        return errorHandlers;
    }
}
