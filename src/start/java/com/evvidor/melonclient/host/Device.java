/*
 * Fakes the device parts the app reads under Robolectric. It marks external storage as mounted and
 * registers two read-only content providers under the contacts and media authorities. The contacts
 * provider serves rows from a static list filled by `addContact`. The media provider scans `DCIM`
 * under external storage on every query. `start` must run first in each run, since it clears the
 * list and registers the providers.
 */
package com.evvidor.melonclient.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part that Robolectric leaves out: a mounted SD card, the contacts provider and the
 * media provider, whose rows come from the contacts added here and the image files under DCIM.
 */
public class Device {
	/**
	 * Each entry is {display name, number, sort key}; it is shared by `addContact` and the
	 * `Contacts` provider and cleared by `start`.
	 */
	private static final List<String[]> contacts = new ArrayList<String[]>();

	public static void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing here keeps contacts added by an earlier run out of this one; contacts must
		// therefore be added after `start`.
		contacts.clear();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** Adds a contact; its sort key is the name. */
	public static void addContact(String name, String number) {
		contacts.add(new String[] { name, number, name });
	}

	public static File dcim() {
		return new File(Environment.getExternalStorageDirectory(), "DCIM");
	}

	/**
	 * Maps a projected column name to the contact's slot; any other column, such as an id, is
	 * filled with null.
	 */
	private static Object column(String name, String[] contact) {
		switch (name) {
		case "display_name":
			return contact[0];
		case "data1":
			return contact[1];
		case "sort_key":
			return contact[2];
		default:
			return null;
		}
	}

	public static class Contacts extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A copy is sorted, so the stored list keeps its insertion order.
			List<String[]> sorted = new ArrayList<String[]>(contacts);
			// Because the sort key equals the name, contacts come back in alphabetical order, e.g.
			// "Bo" before "ann" since uppercase sorts first.
			sorted.sort((a, b) -> a[2].compareTo(b[2]));
			for (String[] contact : sorted) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = column(projection[i], contact);
				}
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	public static class Media extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			List<File> images = new ArrayList<File>();
			listImages(dcim(), images);
			for (int n = 0; n < images.size(); n++) {
				File image = images.get(n);
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// `_data` gets the absolute path and `_id` gets the 1-based position in the
					// scan; every other column gets the file's modification time.
					row[i] = "_data".equals(projection[i]) ? image.getAbsolutePath()
							: "_id".equals(projection[i]) ? n + 1 : image.lastModified();
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		private static void listImages(File dir, List<File> images) {
			// `listFiles` returns null when DCIM does not exist, and the query then yields no
			// rows.
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.isDirectory()) {
					listImages(file, images);
				} else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) {
					images.add(file);
				}
			}
		}
	}

	/**
	 * Shared base for both providers: it reports creation as successful, and its write methods
	 * change nothing and report nothing done.
	 */
	abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
