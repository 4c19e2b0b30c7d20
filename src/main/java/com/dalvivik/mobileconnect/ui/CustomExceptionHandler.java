/*
 * Logs the full stack trace of any uncaught exception through the app Logger, then passes the
 * exception to whichever handler was the default when this one was constructed.
 */
package com.dalvivik.mobileconnect.ui;

import com.dalvivik.mobileconnect.logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{

	private final Thread.UncaughtExceptionHandler defaultHandler;
	private static final String TAG = "CustomExceptionHandler";

	private static final Logger logger = Logger.getInstance();


	/**
	 * Construct this before installing it as the default handler; otherwise the saved handler
	 * would be this object and forwarding would recurse.
	 */
	public CustomExceptionHandler()
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Writer stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		ex.printStackTrace(printWriter);
		String errorReport = stackTrace.toString();
		printWriter.close();

		logger.logError(TAG, "Uncaught Exception:");
		logger.logError(TAG, errorReport);

		// Forwarding keeps the platform's normal crash handling, such as ending the process.
		defaultHandler.uncaughtException(thread, ex);
	}
}
