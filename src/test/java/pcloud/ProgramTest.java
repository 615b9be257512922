/*
 * Runs the program as child processes on one data folder. It checks start-up, the generated log4j
 * configuration and the refusal of a second instance, then checks that a new start succeeds after
 * the first instance ends.
 */
package pcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts the program as a user does, in its own process, on a fresh data folder. */
public class ProgramTest
{
	@Test
	public void startsWritesLogConfigRefusesSecondStartAndStopsOnHook() throws Exception
	{
		File data = java.nio.file.Files.createTempDirectory("pcloud").toFile();
		int port = Http.freePort();
		Process first = Http.startChild(data, port);
		try
		{
			Http.waitForPort(port);
			assertEquals(200, Http.call("GET", "http://127.0.0.1:" + port + "/api/pCloud/sessions/status", null, null).status);
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(new File(data, "log4j.properties")))
			{
				props.load(in);
			}
			File log = new File(new File(data, "log"), "log4j.log");
			// The written log4j.properties must point its R appender at log/log4j.log inside the
			// data folder, and that log must already hold output.
			assertEquals(log.getPath(), props.getProperty("log4j.appender.R.File"));
			assertTrue(log.length() > 0);

			// A second child on the same data folder but another port must exit by itself within
			// 60 seconds with code 255.
			Process second = Http.startChild(data, Http.freePort());
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(255, second.exitValue());
		}
		finally
		{
			first.destroy();
		}
		// destroy asks the process to terminate, so its JVM runs shutdown hooks; a third start on
		// the same folder and port must then answer.
		assertTrue(first.waitFor(30, TimeUnit.SECONDS));
		Process third = Http.startChild(data, port);
		try
		{
			Http.waitForPort(port);
		}
		finally
		{
			third.destroy();
			third.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
