package com.dalvivik.connect.util;

/**
 * Runs a shell command line, optionally waiting for it to end.
 */
public class NixScriptExecutor {
	public int executeCommand(String command, boolean wait) throws Exception {
		Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", command});
		return wait ? process.waitFor() : 0;
	}
}
