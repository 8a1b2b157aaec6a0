/*
 * Shows friend group names in a list: ArrayAdapter inflates friend_group_list_item for each row
 * and sets the name into its friend_group_name TextView.
 */
package com.evvidor.melonclient.contacts;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evvidor.melonclient.R;

import java.util.List;

/**
 * One row per friend group, showing its name.
 */
public class FriendGroupListAdapter extends ArrayAdapter<String> {
	public FriendGroupListAdapter(Context context, List<String> friendGroupNames) {
		super(context, R.layout.friend_group_list_item, R.id.friend_group_name, friendGroupNames);
	}
}
