// Stand-in for the QuickAction library's ActionItem (net.londatiga.android): one entry of a QuickAction popup.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Fixed once built, with no setters and no sticky flag, which the library's item has.
 */
public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
