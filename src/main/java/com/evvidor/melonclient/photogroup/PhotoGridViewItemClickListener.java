/*
 * On a tap in a photo grid, starts PhotoViewPagerActivity with the grid's whole image list and the
 * tapped index, which are the two extras that activity reads in onCreate.
 */
package com.evvidor.melonclient.photogroup;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * Opens the full-screen viewer over the grid's images at the tapped one.
 */
public class PhotoGridViewItemClickListener implements AdapterView.OnItemClickListener {
	private final Context context;
	private final List<PhotoGroupItem.ImageItem> images;

	public PhotoGridViewItemClickListener(Context context, List<PhotoGroupItem.ImageItem> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, PhotoViewPagerActivity.class);
		// The list is wrapped in PhotoGroupItem.ImageItemList to travel as one extra; the key must
		// match the one PhotoViewPagerActivity reads.
		intent.putExtra("ImageItemList", new PhotoGroupItem.ImageItemList(images));
		// The adapter position is used as the index into images, so the grid must show the images
		// in list order.
		intent.putExtra("position", position);
		context.startActivity(intent);
	}
}
