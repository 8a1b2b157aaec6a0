/*
 * Sizes a GridView to all of its rows. onMeasure sets a flag for the length of the measure pass,
 * so an adapter can check isOnMeasure() in getView.
 */
package com.evvidor.melonclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the height of all its rows, so it can sit inside a list row without
 * scrolling on its own. isOnMeasure() tells its adapter that getView is called for a measure pass.
 */
public class PhotoGridView extends GridView {

	private boolean onMeasure;

	public PhotoGridView(Context context) {
		super(context);
	}

	public PhotoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isOnMeasure() {
		return onMeasure;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		onMeasure = true;
		try {
			// This is the same large AT_MOST spec as CommentListView: it fits within a
			// MeasureSpec's 30 size bits and is large enough for the grid to measure every row.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		} finally {
			// Cleared in finally, so an exception while measuring cannot leave the flag set for
			// later layout passes.
			onMeasure = false;
		}
	}
}
