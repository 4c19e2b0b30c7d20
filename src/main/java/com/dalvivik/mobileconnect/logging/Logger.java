/*
 * Lazily created single logger that appends entries to UI.log in Util.getLogFolder() and mirrors
 * each one to android.util.Log. Each public log call forwards to one of two private log methods,
 * which drop entries less severe than mRequiredLogLevel. Text entries check the file size first
 * and rotate it, then write a timestamped line. Throwable entries write only the stack trace. The
 * stream, the reused Date and the formatter are shared state, touched only under the instance
 * lock. getInstance(true) closes and reopens the stream.
 */
package com.dalvivik.mobileconnect.logging;

import android.util.Log;

import com.dalvivik.mobileconnect.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each call of one of the log methods will result in the appropriate level of logging.
 * 
 * This class is thread-safe.
 * 
 */
public class Logger implements LoggerConstants {
  /**
   * 1024 * 1024 bytes; rotation happens only once the file is strictly larger than this.
   */
  private static final int MAX_FILE_SIZE_IN_BYTES = 1048576; /* 1MB */
  private static Logger mInstance = null;
  /**
   * One Date is reused for every entry; its time is reset before each format.
   */
  private Date mLogTime = null;
  private PrintStream mLogStream = null;
  /**
   * Only used inside the synchronized log method, which matters because SimpleDateFormat is not
   * safe for concurrent use.
   */
  private final SimpleDateFormat mDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * With this default, DEBUG and PCAP entries are dropped until setRequiredLogLevel raises the
   * threshold.
   */
  private LogLevel mRequiredLogLevel = LogLevel.INFORMATION;

  private Logger() {
    logInit();
  }

  /**
   * Initializes the log stream and log time.
   */
  private void logInit() {
    // If the folder lookup or file open throws, the stream ends up as System.err, so mLogStream is
    // never null after this method.
    try {
      mLogStream = System.err;
      File logFile = new File(Util.getLogFolder(), UI_LOG_FILE_NAME);
      // Opens the file in append mode with autoflush, so each println reaches the file at once and
      // earlier contents survive a restart.
      mLogStream = new PrintStream(new FileOutputStream(logFile, true), true);
    }
    catch (Exception e) {
      mLogStream = System.err;
      e.printStackTrace();
    }

    mLogTime = new Date();
  }

  public static synchronized Logger getInstance() {
    return getInstance(false);
  }

  /**
   * Returns the shared logger; when restart is set, the log stream is reopened.
   */
  public static synchronized Logger getInstance(boolean restart) {
    // Creation happens under the class lock, so concurrent first calls still yield one instance.
    if (mInstance == null) {
      mInstance = new Logger();
    }

    // closeLogStream leaves System.err open, so a restart after a failed open simply retries the
    // file.
    if (restart) {
      mInstance.closeLogStream();
      mInstance.logInit();
    }

    return mInstance;
  }

  public void setRequiredLogLevel(final byte logLevel) {
    // The byte is taken as a LogLevel ordinal, e.g. 3 selects INFORMATION; 6 (MAX) or more clamps
    // to PCAP. A negative value reaches values() and throws ArrayIndexOutOfBoundsException.
    if (logLevel < LogLevel.MAX.value()) {
      mRequiredLogLevel = LogLevel.values()[logLevel];
    }
    else {
      mRequiredLogLevel = LogLevel.PCAP;
    }
  }

  /**
   * logRotate rotate the log file. It's rotated only if it's greater than 1MB
   */
  private void logRotate() {
    // Only one old file is kept. When UI.log exceeds the limit, UI.log.0 is deleted, UI.log is
    // renamed to it, and logInit opens a fresh UI.log.
    File currLogFile = new File(Util.getLogFolder(), UI_LOG_FILE_NAME);

    if (currLogFile.length() > MAX_FILE_SIZE_IN_BYTES) {
      // The stream is closed before the rename so no further writes go to the file being moved.
      closeLogStream();

      File prevLogFile = new File(Util.getLogFolder(), UI_LOG_ROTATE_FILE_NAME);
      // The old target is deleted first so the rename doesn't depend on whether the platform
      // overwrites an existing file.
      prevLogFile.delete();
      currLogFile.renameTo(prevLogFile);

      logInit();
    }
  }

  private synchronized void log(final LogLevel logLevel, final String aString, final String message) {
    // Lower ordinals are more severe, so an entry passes when its ordinal is at most the
    // threshold. With the threshold at WARNING (2), ERROR (1) is written and INFORMATION (3) is
    // dropped.
    if (logLevel.value() <= mRequiredLogLevel.value()) {
      logRotate();

      mLogTime.setTime(System.currentTimeMillis());

      StringBuilder builder = new StringBuilder(1024);
      // The line reads timestamp, level name, thread name, then tag and message separated by " -
      // "; levelNames is indexed by the same ordinal.
      builder.append(mDateFormater.format(mLogTime)).append(" ").append(levelNames[logLevel.value()]).append(" ").append(Thread.currentThread().getName())
          .append(" - ").append(aString).append(" - ").append(message);

      mLogStream.println(builder.toString());
      // PCAP has no branch here, so such entries reach only the file.
      switch (logLevel) {
      case ERROR:
      case FATAL:
        Log.e(aString, message);
        break;
      case DEBUG:
        Log.d(aString, message);
        break;
      case WARNING:
        Log.w(aString, message);
        break;
      case INFORMATION:
        Log.i(aString, message);
        break;

      }
    }
  }

  private synchronized void log(final LogLevel logLevel, final String aString, final Throwable throwable) {
    if (logLevel.value() <= mRequiredLogLevel.value()) {
      // The stack trace goes to the file without a timestamp prefix and without a rotation check.
      throwable.printStackTrace(mLogStream);
      switch (logLevel) {
      case ERROR:
      case FATAL:
        Log.e(aString, throwable.toString(), throwable);
        break;
      case DEBUG:
        Log.d(aString, throwable.toString(), throwable);
        break;
      case WARNING:
        Log.w(aString, throwable.toString(), throwable);
        break;
      case INFORMATION:
        Log.i(aString, throwable.toString(), throwable);
        break;

      }
    }
  }

  public synchronized void logError(final String aString, final String message) {
    log(LogLevel.ERROR, aString, message);
  }

  public synchronized void logError(final String aString, final Throwable throwable) {
    log(LogLevel.ERROR, aString, throwable);
  }

  /**
   * The monitor is reentrant, so the message line and the stack trace are written together without
   * other threads' entries between them.
   */
  public synchronized void logError(final String className, final String message, final Throwable e) {
    logError(className, message);
    logError(className, e);
  }

  public synchronized void logWarn(final String aString, final String message) {
    log(LogLevel.WARNING, aString, message);
  }

  public synchronized void logWarn(final String aString, final Throwable throwable) {
    log(LogLevel.WARNING, aString, throwable);
  }

  public synchronized void logWarn(final String aString, final String message, final Throwable throwable) {
    logWarn(aString, message);
    logWarn(aString, throwable);
  }

  public synchronized void logFatal(String aString, String message) {
    log(LogLevel.FATAL, aString, message);
  }

  public synchronized void logFatal(String aString, Throwable throwable) {
    log(LogLevel.FATAL, aString, throwable);
  }

  public synchronized void logDebug(final String aString, final String message) {
    log(LogLevel.DEBUG, aString, message);
  }
 
  public synchronized void logDebug(final String aString, final Throwable throwable) {
    log(LogLevel.DEBUG, aString, throwable);
  }

  public synchronized void logDebug(final String aString, final String message, final Throwable throwable) {
    logDebug(aString, message);
    logDebug(aString, throwable);
  }
 
  public synchronized void logInfo(final String aString, final String message) {
    log(LogLevel.INFORMATION, aString, message);
  }

  private synchronized void closeLogStream() {
    try {
      // The shared process streams are never closed, so a fallback to System.err can be replaced
      // safely.
      if (mLogStream != null && mLogStream != System.out && mLogStream != System.err) {
        mLogStream.close();
      }
    }
    catch (Throwable ignored) {
    }
  }

}
