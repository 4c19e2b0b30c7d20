/*
 * Defines the severity order used by the logger, display names indexed by that order, and the
 * names of the log and packet-trace files.
 */
package com.dalvivik.mobileconnect.logging;

public interface LoggerConstants {
  // FATAL < ERROR < WARNING < INFO < DEBUG < PCAP
  public enum LogLevel {
    /**
     * MAX is a bound, not a real level: setRequiredLogLevel clamps values at or above it, and it
     * has no entry in levelNames.
     */
    FATAL, ERROR, WARNING, INFORMATION, DEBUG, PCAP, MAX;
    public int value() {
      return ordinal();
    }
  };

  /**
   * Must stay in enum order, since entries are looked up by ordinal; INFORMATION prints as "INFO".
   */
  public static final String[] levelNames = { "FATAL", "ERROR", "WARNING", "INFO", "DEBUG", "PCAP" };

  public static final String AV_LOG_EMAILFILE_NAME = "AvPluginLog.txt";
  public static final String NX_LOG_FILE_NAME = "NxPlugin.log";
  public static final String NX_LOG_EMAILFILE_NAME = "NxPluginLog.txt";
  public static final String NX_LOG_ROTATE_FILE_NAME = "NxPlugin.log.0";
  public static final String NX_PACKET_TRACE_FILE_NAME = "NxPacketTrace.pcap";
  public static final String NX_PACKET_TRACE_EMAILFILE_NAME = "NxPacketTrace.pcap";
  public static final String MC_LOG_FILE_NAME = "MobileConnect.log";
  public static final String MC_PCAP_FILE_NAME = "MobileConnect.log.cap";

  public static final String UI_LOG_FILE_NAME = "UI.log";
  public static final String UI_LOG_ROTATE_FILE_NAME = "UI.log.0";
  public static final String UI_LOG_EMAILFILE_NAME = "AppLog.txt";
}
