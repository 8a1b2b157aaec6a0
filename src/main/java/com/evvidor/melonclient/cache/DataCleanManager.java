/*
 * Empties cache directories by deleting their contents recursively while keeping the directories
 * themselves. cleanApplicationData chooses the folders, and deleteFilesIn walks each one depth
 * first.
 */
package com.evvidor.melonclient.cache;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's cache: what the app keeps only to be quicker, never its settings or the user's
 * data.
 */
public class DataCleanManager {
	/**
	 * Deletes everything in the internal and external cache directories, and in each extra
	 * directory given; an empty path names none.
	 */
	public static void cleanApplicationData(Context context, String... filePaths) {
		deleteFilesIn(context.getCacheDir());
		deleteFilesIn(context.getExternalCacheDir()); // null when there is no external storage
		for (String filePath : filePaths) {
			if (!filePath.isEmpty()) {
				deleteFilesIn(new File(filePath));
			}
		}
	}

	private static void deleteFilesIn(File dir) {
		// listFiles gives null for a plain file or an unreadable path, so a file passed here is
		// left alone and the recursion ends at files.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Children go first because File.delete cannot remove a directory that still holds
			// anything.
			deleteFilesIn(file);
			file.delete();
		}
	}
}
