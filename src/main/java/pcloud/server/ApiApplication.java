package pcloud.server;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The resources of the API (/api/pCloud).
 */
public class ApiApplication extends Application
{
	@Override
	public Set<Class<?>> getClasses()
	{
		// A new set is built on each call, and the JAX-RS runtime creates the resources from these
		// classes.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(pcloud.session.service.SessionService.class);
		classes.add(pcloud.transfer.service.FileTransferService.class);
		classes.add(pcloud.dms.service.DMSService.class);
		classes.add(pcloud.dms.service.AllShareService.class);
		classes.add(pcloud.dms.service.MusicService.class);
		classes.add(pcloud.dms.service.PhotoService.class);
		classes.add(pcloud.dms.service.VideoService.class);
		classes.add(pcloud.dmr.service.DMRService.class);
		classes.add(pcloud.externalgw.service.ExternalGWService.class);
		return classes;
	}
}
