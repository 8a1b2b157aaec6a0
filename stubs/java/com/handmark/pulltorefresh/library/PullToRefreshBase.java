// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): a view that refreshes when pulled past either end.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvidor.melonclient.R;

/**
 * A column of header, refreshable view and footer. Dragging down while the view shows its top, or up while it
 * shows its end, by more than PULL_DP shows the header (footer) in the refreshing state and calls the listener;
 * onRefreshComplete hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * Only DISABLED and BOTH exist in this stub, whereas the library also has pull-from-start,
	 * pull-from-end and manual-refresh modes.
	 */
	public enum Mode { DISABLED, BOTH }

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The texts of the header and footer. */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			for (View v : new View[] { header, footer }) {
				TextView sub = (TextView) v.findViewById(R.id.pull_to_refresh_sub_text);
				sub.setText(label);
				sub.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
			}
		}
	}

	private static final int PULL_DP = 60;
	// Per direction (down from the top, up from the end): pulling, far enough to release, refreshing.
	private static final int[][] LABELS = {
		{ R.string.pull_to_refresh_pull_label, R.string.pull_to_refresh_release_label, R.string.pull_to_refresh_refreshing_label },
		{ R.string.pull_to_refresh_from_bottom_pull_label, R.string.pull_to_refresh_from_bottom_release_label,
			R.string.pull_to_refresh_from_bottom_refreshing_label } };
	private final T refreshableView;
	private final View header, footer;
	private final int touchSlop, pullDistance;
	/**
	 * Starts DISABLED, so nothing refreshes until setMode(BOTH) is called; the library's default
	 * mode instead pulls from the start.
	 */
	private Mode mode = Mode.DISABLED;
	private OnRefreshListener2<T> listener;
	private float startY, lastY;
	private int pulling; // 1 down from the top, -1 up from the end, 0 none
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		footer = inflater.inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		refreshableView = createRefreshableView(context);
		addView(header);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer);
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = (int) (PULL_DP * getResources().getDisplayMetrics().density);
	}

	protected abstract T createRefreshableView(Context context);

	/** Whether the refreshable view can still scroll towards its top (direction -1) or its end (1). */
	protected abstract boolean canScroll(int direction);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return new LoadingLayoutProxy();
	}

	/**
	 * Only hides the header and footer, whereas the library scrolls them back out of view with an
	 * animation.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		float y = ev.getY(), dy = y - startY;
		if (action == MotionEvent.ACTION_DOWN) {
			startY = y;
			pulling = 0;
		} else if (action == MotionEvent.ACTION_MOVE && pulling == 0 && !refreshing && mode == Mode.BOTH
				&& Math.abs(dy) > touchSlop && !canScroll(dy > 0 ? -1 : 1)) {
			// The pull counts from the last point at which the view still scrolled; the view's own gesture ends.
			pulling = dy > 0 ? 1 : -1;
			startY = lastY;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		lastY = y;
		if (pulling == 0)
			return super.dispatchTouchEvent(ev);
		boolean far = (y - startY) * pulling > pullDistance;
		if (action == MotionEvent.ACTION_MOVE) {
			show(far ? 1 : 0);
		} else if (action == MotionEvent.ACTION_UP && far) {
			show(2);
			refreshing = true;
			if (listener != null) {
				if (pulling > 0)
					listener.onPullDownToRefresh(this);
				else
					listener.onPullUpToRefresh(this);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			onRefreshComplete();
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			pulling = 0;
		return true;
	}

	private void show(int state) {
		View v = pulling > 0 ? header : footer;
		v.setVisibility(VISIBLE);
		((TextView) v.findViewById(R.id.pull_to_refresh_text)).setText(LABELS[pulling > 0 ? 0 : 1][state]);
		v.findViewById(R.id.pull_to_refresh_progress).setVisibility(state == 2 ? VISIBLE : GONE);
	}
}
