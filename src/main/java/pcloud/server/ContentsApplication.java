package pcloud.server;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The resources of the contents (/contents).
 */
public class ContentsApplication extends Application
{
	@Override
	public Set<Class<?>> getClasses()
	{
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(pcloud.contents.Contents.class);
		return classes;
	}
}
