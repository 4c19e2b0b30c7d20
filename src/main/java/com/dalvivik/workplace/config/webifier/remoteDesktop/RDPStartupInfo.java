/*
 * Holds the application, its command-line arguments and its working directory to launch when a
 * remote session starts. Each value is a plain string with no default, so each one is null until
 * set.
 */
package com.dalvivik.workplace.config.webifier.remoteDesktop;

public class RDPStartupInfo {

    private String cmdLineArgs;
    private String startupApplication;
    private String workingDirectory;

    public String getStartupApplication() {
        return startupApplication;
    }

    public void setStartupApplication(String startupApplication) {
        this.startupApplication = startupApplication;
    }

    public String getCmdLineArgs() {
        return cmdLineArgs;
    }

    public void setCmdLineArgs(String cmdLineArgs) {
        this.cmdLineArgs = cmdLineArgs;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    public String toString() {

        // Fields that were never set appear as the text "null", because StringBuilder.append
        // writes null references that way.
        StringBuilder builder = new StringBuilder();

        builder.append("startupApp=").append(startupApplication);
        builder.append(", cmdLineArgs=").append(cmdLineArgs);
        builder.append(", workingDir=").append(workingDirectory);

        return builder.toString();
    }
}
