package pcloud.server;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The resources of the device API (/api/pCloud/device).
 */
public class DeviceApiApplication extends Application
{
	@Override
	public Set<Class<?>> getClasses()
	{
		// A resource class not added to this set is not served by this application.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(pcloud.device.service.DeviceService.class);
		classes.add(pcloud.device.service.DocManagerService.class);
		classes.add(pcloud.device.service.FolderService.class);
		classes.add(pcloud.device.service.MusicManagerService.class);
		classes.add(pcloud.device.service.PhotoManagerService.class);
		classes.add(pcloud.device.service.VideoManagerService.class);
		classes.add(pcloud.device.service.ContentsLocalPlayService.class);
		return classes;
	}
}
