/*
 * Static helpers for walking the file system: a recursive delete, a recursive size sum, a
 * directory search by path text, collection of files into FileEntry records, and an MD5 hex digest
 * of one file's contents. Both scans check the shared volatile scanCancelled flag before each
 * entry, so another thread can set it to stop them. No code here resets it, so the caller has to
 * clear it before the next scan.
 */
package com.rentavo.save.free;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

public class FileUtils {
	public static volatile boolean scanCancelled = false;

	/**
	 * Children are deleted first because File.delete removes only empty directories. The method
	 * returns false at the first child that fails, leaving that child, the rest and the parent in
	 * place; null input also gives false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean result = false;
		if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				String[] children = fileOrDirectory.list();
				if (children != null) {
					for (String s : children)
						if (!deleteRecursive(new File(fileOrDirectory, s)))
							return result;
				}
			}
			result = fileOrDirectory.delete();
		}
		return result;
	}

	public static long folderSize(File directory) {
		long length = 0;
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory())
						length += folderSize(file);
					else
						length += file.length();
				}
			}
		}
		return length;
	}

	public static void findFilesByName(ArrayList<File> dataSource,
			File directory, String name) {
		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File dir : files) {
					if (!scanCancelled && dir.isDirectory()) {
						// Only directories are matched, against their whole lower-cased path, so
						// name must already be lower case. A matched directory is added and not
						// searched further.
						if (dir.getPath().toLowerCase().contains(name))
							dataSource.add(dir);
						else
							findFilesByName(dataSource, dir, name);
					}
				}
			}
		}
	}

	public static void collectFiles(ArrayList<FileEntry> dataSource,
			File directory, boolean recursiveSearch) {
		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!scanCancelled) {
						if (!file.getAbsolutePath().toLowerCase()
								.contains(".nomedia")) {
							// With recursiveSearch false, subdirectories fall to the else branch
							// and are added as entries themselves if not hidden.
							if (file.isDirectory() && recursiveSearch)
								collectFiles(dataSource, file, recursiveSearch);
							else if (!file.isHidden())
								dataSource.add(new FileEntry(file
										.getAbsolutePath(), null, null, file
										.lastModified(), file.length(), true));
						}
					}
				}
			}
		}
	}

	public static String computeMd5(File file) {
		String result = null;
		if (file.isFile()) {
			byte buffer[] = new byte[1024];
			InputStream is = null;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				is = new FileInputStream(file);
				int len;
				while ((len = is.read(buffer, 0, buffer.length)) != -1) {
					digest.update(buffer, 0, len);
				}
				// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so the hex
				// text can be shorter than 32 characters; non-files and read errors give null.
				BigInteger bi = new BigInteger(1, digest.digest());
				result = bi.toString(16);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed on a read error too, so no file handle is left open.
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
