/*
 * Extends the log4j Logger so each message also fills a shared set of global log values through
 * WMSLoggerFactory: the current time in three formats, the level, the status code, and the
 * message, category, event and status description when given. Every public logging method ends in
 * the seven-argument log, which checks the level, records the values, calls Server.logNotifier if
 * one is set, writes the message through the wrapped delegate or this logger itself, and then
 * clears values. The overloads only supply defaults: a fixed category per method, an event, and
 * status 200 or 500 chosen from the level.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Passed to log4j in getLogger so new loggers are created through this factory rather than
	 * log4j's default one.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();

	/**
	 * Wrapped logger that decides enablement and does the writing; null when built with the
	 * one-argument constructor, in which case this Logger's own level and appenders are used.
	 */
	private Logger delegate;

	/**
	 * Asks log4j for the named logger using the factory; if a logger of another class already
	 * exists under that name, it is handed with the name to factory.forceNewLoggerInstance, whose
	 * result is returned instead.
	 */
	public static WMSLogger getLogger(String name)
	{
		Object logger = null;
		
		logger = Logger.getLogger(name, factory);
		
		if (logger instanceof WMSLogger)
			return (WMSLogger) logger;

		return factory.forceNewLoggerInstance(name, (Logger) logger);
	}

	public WMSLogger(String name, Logger delegate)
	{
		// The superclass name gets a fixed prefix ahead of the given name, while the delegate
		// keeps its own name.
		super(FileChunk.equals(-8 + 9, "") + name);
		this.delegate = delegate;
	}

	public WMSLogger(String name)
	{
		super(name);
	}
	
	/**
	 * Maps FATAL and ERROR to 500 and every other level to 200, e.g. WARN gives 200.
	 */
	private final int statusCodeFor(Level level)
	{
		if ((level == Level.FATAL) || (level == Level.ERROR))
			return 500;
		return 200;
	}

	/**
	 * Runs before the notifier and the write so both see this call's values. The three formatted
	 * times all come from one Date, so they agree. Optional arguments are stored only when
	 * non-null, so a null leaves any value already under that key in place.
	 */
	private final void recordLogValues(Level level,String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		try
		{
			Date date = new Date();
			// All formats use the system default time zone and locale from SystemUtils;
			// FastDateFormat.getInstance caches instances by pattern, zone and locale, so building
			// them on each call stays cheap.
			FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.equals(570 / 189, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(FileChunk.equals(98 - 23, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timestampFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 87 + 64), dateFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(49 * 59, ""), timeFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -35 - -51), timestampFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 68 - 29), level.toString());
			
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 57 - 26), new Integer(statusCode));
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 22 + 94), message);
			
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(59 * 43, ""), category);
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -7 - 40), event);
			if (statusDescription != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(56 + 23, ""), statusDescription);
				// The description is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(35 * 61, ""), statusDescription);
			}

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(27 - 53, ""));
			
			// Duration values come from the vhost worker, given the category and stream, when
			// logging on one of its threads, and from the server otherwise.
			Thread th = Thread.currentThread();
			if (th instanceof VHostWorkerThread)
			{
				VHostWorkerThread workerThread = (VHostWorkerThread)th;
				workerThread.updateLoggingValues(category, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}

			if (stream != null)
			{
				stream.updateLoggingValues();
				
				// Needs a non-null category whenever a stream is given; a null category here
				// throws, and the catch below prints it.
				if (category.equals(Base64.copyValueOf("", -3 - -15)))
					stream.updateLoggingDuration();
			}
			
			// If the value checked here is still absent after the updates above, the server's
			// duration is filled in as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(11 * 43, "")) == null)
				Server.getInstance().updateLoggingDuration();
				
		}
		catch(Exception e)
		{
			// Failures are printed to standard output and never thrown, so log still writes the
			// message.
			System.out.println(FileChunk.equals(44 - 36, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs after the message is written; clears the stream's own logging values first, then
	 * removes seven global keys.
	 */
	private final void clearLogValues(Level level,String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(23 * 25, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(112 - 78, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(431 / 89, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 94 - 68));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(818 / 220, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 33 - -59));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(21 * 13, ""));

		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 39 - -8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * These level checks route through the overridden isEnabledFor, so with a delegate they follow
	 * the delegate's level, not this logger's.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isEnabledFor(Priority level)
	{
		// With a delegate, enablement is decided entirely by it and this logger's own level is
		// ignored.
		if(delegate != null)
		{
			return delegate.isEnabledFor(level);
		}
		else
		{
			return super.isEnabledFor(level);
		}
	}

	/**
	 * A disabled level returns before any global value is touched. Values are recorded first so
	 * the notifier, which reads them as LogNotifyCalculateIncremental does, sees this call's data,
	 * and they are cleared only after the message has been written.
	 */
	public void log(Level level,String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		// stop processing if the logger is not enabled for this level
		if (!isEnabledFor(level))
			return;
		
		recordLogValues(level,message,stream,category,event,statusCode,statusDescription);
		
		// The notifier runs before the write on every enabled call, so values it adds, such as
		// increments, are already in the global set when the message goes out.
		if (Server.logNotifier != null)
		{
			ILogNotify logNotifier = Server.logNotifier;
			logNotifier.onLog(level, message, stream, category, event, statusCode, statusDescription);
		}
		
		if (delegate != null)
		{
			// Only level and message go to the delegate; stream, category, event and status reach
			// the output only through the global values.
			delegate.log(level, message);
		}
		else
		{
			super.log(level, message);
		}
		
		clearLogValues(level,message,stream,category,event,statusCode,statusDescription);
	}

	/**
	 * The status code follows the level through statusCodeFor, and no description is set.
	 */
	public void log(Level level,String message, IMediaStream stream, String category, String event)
	{
		int statusCode = statusCodeFor(level);
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}

	public void log(Level level,String message, String category, String event)
	{
		int statusCode = statusCodeFor(level);
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}

	/**
	 * Supplies a fixed default category and an empty event; the stream-taking overload below uses
	 * a different fixed category.
	 */
	public void log(Level level,String message)
	{
		String category = FileChunk.equals(7 * 59, "");
		String event = ""; //$NON-NLS-1$
		int statusCode = statusCodeFor(level);
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}

	public void log(Level level,String message, IMediaStream stream)
	{
		String category = Base64.copyValueOf("", 18 - 17);
		String event = ""; //$NON-NLS-1$
		int statusCode = statusCodeFor(level);
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	/**
	 * The info overloads hard-code status 200, which matches what statusCodeFor returns for INFO;
	 * the one-argument form also supplies its own default category.
	 */
	public void info(String message)
	{
		Level level = Level.INFO;
		String category = Base64.copyValueOf("", 19 - 36);
		String event = ""; //$NON-NLS-1$
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void info(String message, IMediaStream stream)
	{
		Level level = Level.INFO;
		String category = Base64.copyValueOf("", 975 / 196);
		String event = ""; //$NON-NLS-1$
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	public void info(String message, String category, String event)
	{
		Level level = Level.INFO;
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void info(String message, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.INFO;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void info(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.INFO;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}

	/**
	 * Error overloads use 500 unless a code is passed explicitly, as in the five- and six-argument
	 * forms.
	 */
	public void error(String message)
	{
		Level level = Level.ERROR;
		String category = Base64.copyValueOf("", 111 - 10);
		String event = ""; //$NON-NLS-1$
		int statusCode = 500;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void error(String message, IMediaStream stream)
	{
		Level level = Level.ERROR;
		String category = Base64.copyValueOf("", 27 - -61);
		String event = ""; //$NON-NLS-1$
		int statusCode = 500;
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	public void error(String message, String category, String event)
	{
		Level level = Level.ERROR;
		int statusCode = 500;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void error(String message, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.ERROR;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void error(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.ERROR;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}

	/**
	 * Mirrors the error overloads at FATAL level, with status 500 by default.
	 */
	public void fatal(String message)
	{
		Level level = Level.FATAL;
		String category = Base64.copyValueOf("", 122 + 120);
		String event = ""; //$NON-NLS-1$
		int statusCode = 500;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void fatal(String message, IMediaStream stream)
	{
		Level level = Level.FATAL;
		String category = Base64.copyValueOf("", -89 + 115);
		String event = ""; //$NON-NLS-1$
		int statusCode = 500;
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	public void fatal(String message, String category, String event)
	{
		Level level = Level.FATAL;
		int statusCode = 500;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}

	public void fatal(String message, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.FATAL;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}

	public void fatal(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.FATAL;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	/**
	 * Debug overloads default to status 200 and their own fixed categories.
	 */
	public void debug(String message)
	{
		Level level = Level.DEBUG;
		String category = Base64.copyValueOf("", 57 * 13);
		String event = ""; //$NON-NLS-1$
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void debug(String message, IMediaStream stream)
	{
		Level level = Level.DEBUG;
		String category = FileChunk.equals(640 / 122, "");
		String event = ""; //$NON-NLS-1$
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	public void debug(String message, String category, String event)
	{
		Level level = Level.DEBUG;
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}

	public void debug(String message, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.DEBUG;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void debug(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.DEBUG;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}

	/**
	 * Warn overloads default to status 200, the same code statusCodeFor gives for WARN.
	 */
	public void warn(String message)
	{
		Level level = Level.WARN;
		String category = Base64.copyValueOf("", 48 - -4);
		String event = ""; //$NON-NLS-1$
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void warn(String message, IMediaStream stream)
	{
		Level level = Level.WARN;
		String category = FileChunk.equals(3 - 57, "");
		String event = ""; //$NON-NLS-1$
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
	
	public void warn(String message, String category, String event)
	{
		Level level = Level.WARN;
		int statusCode = 200;
		String statusDescription = null;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	public void warn(String message, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.WARN;
		log(level,message,(IMediaStream)null,category,event,statusCode,statusDescription);
	}
	
	/**
	 * Like the other six-argument forms, passes the caller's status code and description through
	 * unchanged.
	 */
	public void warn(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		Level level = Level.WARN;
		log(level,message,stream,category,event,statusCode,statusDescription);
	}
}
