/*
 * Presents a list of PhotoGroupItem entries to an Android list view: the count and the items come
 * straight from the list handed to the constructor, and each row's position doubles as its id.
 */
package com.evvidor.melonclient.search;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvidor.melonclient.photogroup.PhotoGroupItem;

import java.util.ArrayList;

public class SearchResultListAdapter extends BaseAdapter {

	private ArrayList<PhotoGroupItem> matchedPhotoGroups;
	
	public SearchResultListAdapter(Activity activity, ArrayList<PhotoGroupItem> photoGroups) {
		super();		
		// The caller's list is stored by reference, not copied, so changes made to it later appear
		// the next time the view asks for the count or an item.
		matchedPhotoGroups = photoGroups;
	}
	
	@Override
	public int getCount() {
		return matchedPhotoGroups.size();
		
	}

	@Override
	public Object getItem(int position) {		
		return matchedPhotoGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		return convertView;		
	}
	
	private class PhotoZoneClickListener implements View.OnClickListener {
		
		@Override
	    public void onClick(View v) {		
			
		}
	}
	
	private class FriendZoneClickListener implements View.OnClickListener {
		
		@Override
	    public void onClick(View v) {		
			
		}
	}
}
