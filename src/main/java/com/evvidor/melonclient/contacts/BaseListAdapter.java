/*
 * Base for list adapters over an ArrayList: the count, items and ids come from the list, and
 * subclasses supply getView.
 */
package com.evvidor.melonclient.contacts;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over data, one row per element; subclasses make the rows.
 */
public abstract class BaseListAdapter extends BaseAdapter {
	protected final ArrayList<?> data;

	public BaseListAdapter(ArrayList<?> data) {
		// The list itself is kept, so changes to it show after notifyDataSetChanged.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}
}
