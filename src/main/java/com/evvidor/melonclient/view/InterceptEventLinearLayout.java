/*
 * Makes a LinearLayout take every touch event from its children and handle it itself.
 */
package com.evvidor.melonclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that keeps every touch for itself, so a tap anywhere in it, its grid or images
 * included, is its own click.
 */
public class InterceptEventLinearLayout extends LinearLayout {

	public InterceptEventLinearLayout(Context context) {
		super(context);
	}

	public InterceptEventLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends the gesture to this layout's onTouchEvent and a cancel to any child
		// that had it, so children never receive clicks.
		return true;
	}
}
