// Stand-in for the QuickAction library (net.londatiga.android): a popup by its anchor listing action items.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvidor.melonclient.R;

/** Items (icon and title) in a row, or a column for any orientation but 0; a tap closes the popup and calls the listener. */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final PopupWindow window;
	private final LinearLayout tracks;
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		View root = LayoutInflater.from(context).inflate(R.layout.popup_horizontal, null);
		tracks = (LinearLayout) root.findViewById(R.id.tracks);
		tracks.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		window = new PopupWindow(root, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		final int pos = tracks.getChildCount(), actionId = item.actionId;
		View view = LayoutInflater.from(tracks.getContext()).inflate(R.layout.action_item_horizontal, tracks, false);
		ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
		icon.setImageDrawable(item.icon);
		icon.setVisibility(item.icon == null ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.tv_title)).setText(item.title);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes before calling the listener, every time; the library calls the listener
				// first and closes only non-sticky items.
				window.dismiss();
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, actionId);
			}
		});
		tracks.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// A plain drop-down; the library places the popup above or below the anchor with an arrow.
		window.showAsDropDown(anchor);
	}
}
