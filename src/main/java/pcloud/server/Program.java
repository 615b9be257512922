/*
 * Bootstraps the server process. Before main runs, the static block makes sure a log4j properties
 * file exists in the data folder and brings its root level and log file path in line with the
 * settings. It writes the file back only when something changed, then points log4j at the file and
 * starts usage logging. main waits for the lazy-start tick, registers a shutdown hook and takes a
 * single-instance lock. It then starts daemon threads and services in a fixed order, with the web
 * server last. The Program instance is handed to a_2.start, and its a(reason) later stops those
 * services and halts the JVM.
 */
package pcloud.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.c.TerminateListener;
import pcloud.c.PreviewCache;
import pcloud.g.SystemFolders;

import sconnect.system.OS;

/**
 * SamsungLink 프로그램 메인 클래스. jetty 임베디드 서버 기동 및 각 모듈 시작 및 종료시 할 일 정의.
 *
 */

public class Program implements TerminateListener
{
	/**
	 * Assigned first in the static block so that copy and parse failures below can already be
	 * logged.
	 */
	static Logger log = null;
	/**
	 * The single Program built in main; it is passed to a_2.start as the termination listener.
	 */
	static Program instance =null;
	
	static
	{
		log = LoggerFactory.getLogger(Program.class);		
		// The log4j config lives under pcloud.g.Settings.dataFolder; if it is absent, it is first copied from the
		// file under SystemFolders.log4jFolder().
		pcloud.g.Settings.log4jFile =pcloud.g.Settings.dataFolder+File.separator+"log4j.properties";
		File logFile = new File(pcloud.g.Settings.log4jFile);
		if(!logFile.exists())
		{
			// If this copy fails, the error is logged and the read below throws; the outer catch
			// logs that too, and log4j is still configured from the same path.
			File origin = new File(SystemFolders.log4jFolder()+ File.separator+"log4j.properties");
			try
			{
				FileUtils.copyFile(origin, logFile);				
			}
			catch (IOException e)
			{
				log.error(e.getMessage(),e);
			}			
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{			
			boolean saveFile = false;			
			Properties props = new Properties(); 
			fis = new FileInputStream(pcloud.g.Settings.log4jFile);
			props.load(fis); 
			fis.close();
			// A missing key falls back to "error, stdout, R", giving level 2. Because the value is
			// lowercased, "INFO, stdout, R" matches info and gives 4. The checks run in order, so
			// a value containing both error and debug gives 2.
			String rootCategory = props.getProperty("log4j.rootCategory","error, stdout, R"); 
			rootCategory=rootCategory.toLowerCase();
			// log level codes: 2 = error, 4 = info, 5 = debug
			if(rootCategory.contains("error"))
			{
				pcloud.g.Settings.logLevel=2;
			}
			else if(rootCategory.contains("info"))
			{
				pcloud.g.Settings.logLevel=4;
			}
			else if(rootCategory.contains("debug"))
			{
				pcloud.g.Settings.logLevel=5;
				props.setProperty("log4j.rootCategory", "info, stdout, R");
				saveFile=true;
			}
			
			// A non-empty level from pcloud.g.Settings.logLevelName() overrides the file, and the file is rewritten
			// only when q changes.
			String logLevel=pcloud.g.Settings.logLevelName();			
			// A null or empty name keeps the level read from the file. For example, a file level
			// of 2 with the name "info" gives 4 != 2, so rootCategory becomes info and the file is
			// marked for saving.
			if(logLevel!=null&&!logLevel.isEmpty())
			{
				if(logLevel.equalsIgnoreCase("error"))
				{
					if(pcloud.g.Settings.logLevel!=2)
					{
						props.setProperty("log4j.rootCategory", "error, stdout, R");
						saveFile=true;
					}
					pcloud.g.Settings.logLevel=2;
				}
				else if(logLevel.equalsIgnoreCase("info"))
				{
					if(pcloud.g.Settings.logLevel!=4)
					{
						props.setProperty("log4j.rootCategory", "info, stdout, R");
						saveFile=true;
					}
					pcloud.g.Settings.logLevel=4;
				}
				else if(logLevel.equalsIgnoreCase("debug"))
				{
					if(pcloud.g.Settings.logLevel!=5)
					{
						props.setProperty("log4j.rootCategory", "info, stdout, R");
						saveFile=true;
					}
					pcloud.g.Settings.logLevel=5;
				}
			}
			
			String logpath=pcloud.g.Settings.logFolder+File.separator+"log4j.log";
			String filePath = props.getProperty("log4j.appender.R.File");
			// Any appender path that differs from logFolder plus log4j.log is replaced, so the log
			// always lands in the current log folder.
			if(!filePath.equals(logpath))
			{
				props.setProperty("log4j.appender.R.File", logpath);
				saveFile=true;
			}
			// All changes are written in a single store, so an unchanged file is never rewritten.
			if(saveFile)
			{
				fos = new FileOutputStream(pcloud.g.Settings.log4jFile);
				props.store(fos, "");
				fos.close();
			}			
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}	
		finally
		{
			try{fis.close();}catch(Exception e){}
			try{fos.close();}catch(Exception e){}
		}
		
		// configureAndWatch also reloads the file when it is edited later, without a restart.
		PropertyConfigurator.configureAndWatch(pcloud.g.Settings.log4jFile);
		pcloud.g.b.UsageLog.instance();
		pcloud.g.b.UsageLog.start();
	}

	public static void main(String[] args)
	{		
		long lazy = SystemFolders.lazyStart();
		log.error("LazyStart after "+lazy);
		// Startup polls every 2 seconds until the tick count reaches SystemFolders.lazyStart(). Interrupts do not end
		// the wait.
		while(OS.getTickCount()<lazy)
		{
			try
			{
				Thread.sleep(2*1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		// The hook is registered before any service starts, so it covers every exit from this
		// point on.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		instance = new Program();
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			log.error("<<<<<< Started Server >>>>>>> : "+sdf.format(new Date(System.currentTimeMillis())));
		}
		catch(Exception e)
		{}

		OS.info();
		log.error("Samsung Link PC Version : "+pcloud.g.ProgramInfo.version());
		log.error("Samsung Link API Version : 1.7.00");
		try
		{
			log.info("Start Service");
			// A failed lock exits with -1 before any service thread starts.
			if(!pcloud.g.InstanceLock.acquire(pcloud.g.Settings.dataFolder, "SamsungLink.lock"))
			{
				log.error("## Process is duplicated !!!. ##");
				System.exit(-1);
			}

			Thread th = new Thread(new MacAddressReader());
			th.setName("getAllMacAddressTherad");
			th.setDaemon(true);
			th.start();

			pcloud.a.n.SessionCleaner basicScheduler = new pcloud.a.n.SessionCleaner();
			basicScheduler.start(24);
			pcloud.c.b_2.startAll();
			PreviewCache.instance();
			try
			{
				// The MAC address thread runs alongside the scheduler, b_2 and PreviewCache.
				// Everything from AutoSignIn on starts only after that thread ends; an interrupt
				// is ignored and startup goes on.
				th.join();
			}
			catch(InterruptedException e)
			{
			}

			Thread signInThread = new Thread(new AutoSignIn());
			// Daemon threads do not keep the JVM alive after the non-daemon threads end.
			signInThread.setDaemon(true);
			signInThread.setName("AutoSignIn");
			signInThread.start();
			pcloud.a.j.DeviceRegistry.instance();
			pcloud.g.MediaServerManager.instance().launch();

			Thread folderCleanerThread = new Thread(new TempFileCleaner());
			folderCleanerThread.setDaemon(true);
			folderCleanerThread.setName("FolderCleaner");
			folderCleanerThread.start();

			pcloud.a.c.a_2.start(instance);

			Thread screenSaverThread = new Thread(new ScreenSaverWatcher());
			screenSaverThread.setDaemon(true);
			screenSaverThread.setName("Screen Saver Monitor");
			screenSaverThread.start();

			
			log.debug("Start Jetty Server");
			WebServer control = WebServer.instance();
			control.start();
			log.info("Jetty Runs");
		}				
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
			System.exit(-1);
		}
	}

	/**
	 * Stops transfers first, then usage logging, a_2 and the web server. halt ends the JVM with
	 * reason as its status and runs no shutdown hooks, so ShutdownHook is skipped on this path.
	 */
	@Override
	public final void a(int reason)
	{
		log.info("Stop all active transfer sessions");
		asp.d.DesktopAgent.stopTransfers();
			pcloud.g.b.UsageLog.stop();			
			pcloud.a.c.a_2.stop();
			WebServer.instance().stop();
			Runtime.getRuntime().halt(reason);
	}
}
