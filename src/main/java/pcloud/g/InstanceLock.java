package pcloud.g;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-instance lock: an exclusive lock on a file of the data folder, held for the life of the process.
 */
public class InstanceLock
{
	private static final Logger log = LoggerFactory.getLogger(InstanceLock.class);
	private static FileChannel channel;
	private static FileLock lock;

	public static synchronized boolean acquire(String dir, String fileName)
	{
		if (lock != null)
			return true;
		try
		{
			new File(dir).mkdirs();
			FileChannel ch = new RandomAccessFile(new File(dir, fileName), "rw").getChannel();
			FileLock l = ch.tryLock();
			if (l == null)
			{
				ch.close();
				return false;
			}
			channel = ch;
			lock = l;
			return true;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return false;
		}
	}
}
