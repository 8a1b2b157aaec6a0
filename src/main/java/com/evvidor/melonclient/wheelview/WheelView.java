/*
 * A vertical scroll view that stacks one fixed-height row per item, with `offset` blank rows
 * padding each end, and sizes itself to show exactly `2*offset+1` rows. Scroll events recolour the
 * row nearest the middle band and restart a short timer. Touch events keep that timer from acting
 * while a finger is down. When the timer fires, `settle` rounds the scroll position to a whole
 * row, snaps there, and calls the listener only if the index changed. `setOffset` must come before
 * `setItems`, because the rows, the measured height and the drawn lines all read `offset`.
 */
package com.evvidor.melonclient.wheelview;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A vertical wheel of texts: `offset` rows show above and below the selected one, between two
 * lines. When a scroll or fling stops, the wheel snaps to the nearest item and reports it through
 * OnWheelViewListener.onSelected; setItems reports the first item once the wheel is shown.
 */
public class WheelView extends ScrollView {

	/**
	 * Called on the main thread from `settle`, after the snap, and only when the snapped index
	 * differs from the one last reported.
	 */
	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	// longer than a frame, so a fling in progress is not taken as stopped
	private static final int SETTLE_DELAY_MILLIS = 50;

	/**
	 * The scroll view's only child; it holds the item rows plus `offset` empty rows above and
	 * below, so the first and last items can reach the middle band.
	 */
	private final LinearLayout views;
	private final Paint linePaint = new Paint();
	private final List<String> items = new ArrayList<String>();
	/**
	 * Row height in pixels for 40dp; at density 2 this is 80.
	 */
	private final int itemHeight;
	private int offset = 1;
	/**
	 * -1 means nothing has been reported yet, so the first `settle` after `setItems` always
	 * reports, even for index 0.
	 */
	private int selectedIndex = -1;
	/**
	 * While true, `settle` does nothing, so a slow drag is not snapped under the finger.
	 */
	private boolean touching;
	private OnWheelViewListener onWheelViewListener;

	/**
	 * A single instance, so that `removeCallbacks` can cancel a pending settle before a new one is
	 * posted.
	 */
	private final Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			settle();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		linePaint.setColor(0xff0288ce);
		linePaint.setStrokeWidth(density);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	public void setItems(List<String> list) {
		items.clear();
		items.addAll(list);
		views.removeAllViews();
		// With offset 1 and items a, b, c this builds five rows: blank, a, b, c, blank. A scroll
		// of `index*itemHeight` then puts item `index` in the middle band.
		for (int i = -offset; i < items.size() + offset; i++) {
			TextView textView = new TextView(getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setText(i >= 0 && i < items.size() ? items.get(i) : "");
			views.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
		}
		selectedIndex = -1;
		// The view is scrolled back to the top before the first item is highlighted, so a list
		// that replaces a scrolled one starts at item 0.
		scrollTo(0, 0);
		highlight(0);
		requestLayout();
		// Posted instead of called directly, so it runs after the new rows are laid out; it
		// reports item 0 because `selectedIndex` is -1.
		post(settleTask);
	}

	private void highlight(int index) {
		// Child `index+offset` is the row in the middle band; an index outside the items greys
		// every row.
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == index + offset ? 0xff0288ce : 0xff999999);
		}
	}

	// snaps to the nearest item and reports it if the selection changed
	private void settle() {
		// An empty list has nothing to snap to, and `items.get` would fail.
		if (touching || items.isEmpty()) {
			return;
		}
		// Rounds to the nearest row, e.g. scrollY 130 with 80-px rows gives 1.625, so 2; the max
		// scroll is `(size-1)*itemHeight`, and the min keeps the index inside the list.
		int index = Math.min(Math.round((float) getScrollY() / itemHeight), items.size() - 1);
		// This scroll fires `onScrollChanged`, which posts another settle; that one finds the same
		// index and reports nothing.
		scrollTo(0, index * itemHeight);
		if (index != selectedIndex) {
			selectedIndex = index;
			if (onWheelViewListener != null) {
				onWheelViewListener.onSelected(index, items.get(index));
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Recolours live during a drag or fling, using the same rounding as `settle`.
		highlight(Math.round((float) t / itemHeight));
		removeCallbacks(settleTask);
		// Each scroll step pushes the settle back, so it runs only once scrolling has been quiet
		// for `SETTLE_DELAY_MILLIS`.
		postDelayed(settleTask, SETTLE_DELAY_MILLIS);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// DOWN, MOVE and other actions count as touching; only UP and CANCEL release it, and they
		// post a settle in case no further scroll happens.
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		if (!touching) {
			removeCallbacks(settleTask);
			postDelayed(settleTask, SETTLE_DELAY_MILLIS);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Forces the height to whole rows, e.g. offset 1 with 80-px rows gives 240 px, so the band
		// sits exactly at row `offset`.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The canvas in `onDraw` is shifted by the scroll, so adding `getScrollY` keeps both lines
		// fixed around the middle row on screen.
		float top = getScrollY() + offset * itemHeight;
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
	}
}
