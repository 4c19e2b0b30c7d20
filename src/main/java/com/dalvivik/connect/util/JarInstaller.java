/*
 * Unpacks every jar entry under the destination folder, making folders as needed and overwriting
 * files of the same name; an entry resolving outside the folder ends the install with an
 * IOException.
 */
package com.dalvivik.connect.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs an agent delivered as a jar by unpacking it into a folder.
 */
public class JarInstaller {
	public static void installJar(String srcPath, String destFolder) throws Exception {
		File dest = new File(destFolder);
		String destPath = dest.getCanonicalPath();
		try (ZipFile jar = new ZipFile(srcPath)) {
			Enumeration<? extends ZipEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dest, entry.getName());
				String filePath = file.getCanonicalPath();
				// Canonical paths resolve "..", so "../x" is rejected; adding the separator keeps
				// a sibling like "dest2" from passing as inside "dest".
				if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
					throw new IOException("Entry is outside the destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry may come without its directory entry.
				file.getParentFile().mkdirs();
				try (InputStream in = jar.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
			}
		}
	}
}
