package pcloud.device.service;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FolderWatcher job that /folders/set starts: the library of the account drops the removed
 * folders, reads the added ones and watches them, by a new scan of its folders.
 */
public class FolderWatcher implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(FolderWatcher.class);
	private final List<String> removed;
	private final List<String> added;
	private final String owner;

	public FolderWatcher(FolderService service, List<String> removed, List<String> added, String owner)
	{
		this.removed = removed;
		this.added = added;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		logger.info("folders of " + owner + ": removed " + removed + ", added " + added);
		if (!removed.isEmpty() || !added.isEmpty())
			pcloud.c.b_2.a(owner).d();
	}
}
