/*
 * Collects play records in a queue and appends each one as a JSON line to usage.log in the log
 * folder. record builds the record on the caller's thread and only enqueues it. A daemon worker,
 * created by start, takes the records one at a time and writes them. stop interrupts that worker
 * and drains whatever is left on the calling thread. All of these go through one lazily created
 * instance, so callers and the worker share a single queue.
 */
package pcloud.g.b;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.Settings;

/**
 * Usage log: records of what was played where, written by a worker thread to usage.log in the log folder.
 */
public class UsageLog
{
	private static final Logger log = LoggerFactory.getLogger(UsageLog.class);
	/** recording is on unless the log level is NOLOG */
	public static boolean enabled = true;
	private static UsageLog instance;
	private final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<JSONObject>();
	private Thread worker;

	public static synchronized UsageLog instance()
	{
		if (instance == null)
			instance = new UsageLog();
		return instance;
	}

	/** Starts the worker that writes the records. */
	public static synchronized void start()
	{
		final UsageLog me = instance();
		// A second start returns here, so at most one worker takes from the queue.
		if (me.worker != null)
			return;
		me.worker = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// take blocks until a record arrives, and the loop ends only when the worker
					// is interrupted, which stop does.
					while (true)
						me.write(me.queue.take());
				}
				catch (InterruptedException e)
				{
				}
			}
		}, "UsageLog");
		// As a daemon the worker does not keep the JVM alive, so records still queued at exit are
		// written only if stop runs.
		me.worker.setDaemon(true);
		me.worker.start();
	}

	/** Stops the worker after writing what is queued. */
	public static synchronized void stop()
	{
		UsageLog me = instance();
		if (me.worker != null)
			me.worker.interrupt();
		// Clearing the field lets a later start create a new worker.
		me.worker = null;
		JSONObject rec;
		// Draining on the caller's thread writes the records that the interrupted worker will not
		// take, while the worker may still be writing the last record it took.
		while ((rec = me.queue.poll()) != null)
			me.write(rec);
	}

	private void write(JSONObject rec)
	{
		// The file is opened in append mode for each record, so earlier records stay and no writer
		// is held between records; a failure loses only this record and is logged.
		try (FileWriter w = new FileWriter(new File(Settings.logFolder, "usage.log"), true))
		{
			w.write(rec.toString() + "\n");
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
		}
	}

	public void record(String source, String target, String contentType, String trigger, String sourceType, String triggerDevice,
			String deviceNum, String contentNum, String contentId, String eventId, String ipAddress, String userAgent)
	{
		// When enabled is false, the record is dropped before anything is built.
		if (!enabled)
			return;
		JSONObject rec = new JSONObject();
		rec.put("time", System.currentTimeMillis());
		rec.put("source", source).put("target", target).put("contentType", contentType).put("trigger", trigger);
		rec.put("sourceType", sourceType).put("triggerDevice", triggerDevice).put("deviceNum", deviceNum);
		rec.put("contentNum", contentNum).put("contentId", contentId).put("eventId", eventId);
		rec.put("ipAddress", ipAddress).put("userAgent", userAgent);
		// offer on this unbounded queue neither blocks nor fails for lack of room, so record
		// returns at once.
		queue.offer(rec);
	}
}
