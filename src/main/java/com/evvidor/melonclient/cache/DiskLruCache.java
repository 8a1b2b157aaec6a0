/*
 * Writes bitmaps to disk as JPEG files named from their URL-encoded keys. entries tracks each
 * key's byte size in access order, and cacheByteSize holds the sum. put writes a file and then
 * calls add and trimToSize; get decodes the file and touches its entry. openCache rebuilds entries
 * from the directory, ordered by file age. Every public call locks the instance, so a trim never
 * runs during a write.
 */
package com.evvidor.melonclient.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A disk cache of bitmaps, one JPEG file per key in one directory. When the files pass the size
 * given, the least recently used are deleted first. Keys may hold any character, e.g. file paths.
 */
public class DiskLruCache {
	private static final String LOG_TAG = DiskLruCache.class.getSimpleName();
	/**
	 * Only files with this prefix are counted when the cache opens, so other files in the
	 * directory are neither sized nor deleted.
	 */
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File cacheDir;
	private final long maxCacheByteSize;
	/**
	 * Sum of the sizes in entries, kept by add and trimToSize; it exceeds maxCacheByteSize only
	 * between those two calls.
	 */
	private long cacheByteSize = 0;
	// file size of each key, least recently used first
	private final Map<String, Long> entries = new LinkedHashMap<String, Long>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		this.cacheDir = cacheDir;
		this.maxCacheByteSize = maxByteSize;
	}

	/**
	 * Opens the cache in cacheDir, creating the directory, and counts the files an earlier cache
	 * left there, oldest first.
	 */
	public static DiskLruCache openCache(File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		DiskLruCache cache = new DiskLruCache(cacheDir, maxByteSize);
		File[] files = cacheDir.listFiles();
		if (files != null) {
			// Sorting oldest first makes the oldest file the eldest entry, since each add places
			// its key at the newest end.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith(CACHE_FILENAME_PREFIX)) {
					try {
						// The name after the prefix is decoded back to the key that getFile
						// encoded.
						cache.add(URLDecoder.decode(name.substring(CACHE_FILENAME_PREFIX.length()), "UTF-8"), file.length());
					} catch (UnsupportedEncodingException e) {
						Log.e(LOG_TAG, "decode cache file name failed, name=" + name, e);
					}
				}
			}
			// A limit smaller than what the files already take up deletes the oldest files right
			// away.
			cache.trimToSize();
		}
		return cache;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = getFile(key);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// JPEG at quality 70 has no alpha channel, so transparent bitmaps come back opaque.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		} catch (IOException e) {
			Log.e(LOG_TAG, "write cache file failed, key=" + key, e);
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "close cache file failed, key=" + key, e);
				}
			}
		}
		// The size is read from disk after the file is closed, so the count matches the real file;
		// a second put under the same key replaces the old size in add.
		add(key, file.length());
		trimToSize();
	}

	/**
	 * The bitmap kept under key, or null.
	 */
	public synchronized Bitmap get(String key) {
		// In an access-ordered LinkedHashMap, get moves the key to the newest end, so a file that
		// was read is trimmed last.
		entries.get(key); // marks it as just used
		File file = getFile(key);
		// decodeFile reads at full size and gives null when the file cannot be decoded.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public synchronized boolean containsKey(String key) {
		// The answer comes from the disk, not from entries.
		return getFile(key).exists();
	}

	private void add(String key, long size) {
		Long oldSize = entries.put(key, size);
		// Example: a key stored at 10000 bytes and rewritten at 12000 raises the total by 2000,
		// not 12000.
		cacheByteSize += size - (oldSize == null ? 0 : oldSize);
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
		// Iteration starts at the least recently used key. Example: with a 1000000 limit and
		// 1050000 bytes, entries of 30000 and 40000 are removed and the loop stops at 980000.
		while (cacheByteSize > maxCacheByteSize && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			getFile(eldest.getKey()).delete();
			cacheByteSize -= eldest.getValue();
			it.remove();
		}
	}

	private File getFile(String key) {
		try {
			// URL encoding turns '/' and other path characters into %XX, so every key maps to a
			// single flat file name in cacheDir.
			return new File(cacheDir, CACHE_FILENAME_PREFIX + URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("not support UTF-8!!!", e);
		}
	}
}
