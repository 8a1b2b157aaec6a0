/*
 * Measures disk usage by summing file lengths recursively, for display in a chosen unit.
 */
package com.evvidor.melonclient.utils;

import java.io.File;

public class FileSizeUtil {
	/**
	 * The size of a file, or of all files under a directory, in the unit sizeType gives: 1 bytes,
	 * 2 KB, 3 MB, 4 GB. A missing path counts 0.
	 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		// Example: 3145728 bytes with sizeType 3 are divided by 1024 squared, giving 3.0.
		return getSize(new File(filePath)) / Math.pow(1024, sizeType - 1);
	}

	private static long getSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			// listFiles gives null for both a plain file and a missing path; length() is then the
			// file's size or 0.
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}
}
