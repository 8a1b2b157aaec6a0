/*
 * Adapts one folder's images to a grid with a CheckBox in each cell. getView builds each cell once
 * and asks FileUtil.imgExcute to load its thumbnail and report back through imgCallBack. It also
 * wires a click that passes the position and the CheckBox to the caller's OnItemClickClass. Cells
 * are cached in a SparseArray by position and returned as they are on later calls.
 */
package com.evvidor.melonclient.selectmorepictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evvidor.melonclient.R;

import java.util.List;

/**
 * The images of one folder as a grid, each with a CheckBox. A tap on a cell goes to
 * OnItemClickClass with that cell's CheckBox, and the listener checks or unchecks it.
 */
public class ImgsAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> data;
	private final OnItemClickClass onItemClickClass;
	private final FileUtil fileUtil;
	/**
	 * One cell per position, never recycled: the listener keeps a cell's CheckBox to uncheck it
	 * later, so the box has to stay with its image.
	 */
	private final SparseArray<View> cells = new SparseArray<View>();

	public ImgsAdapter(Context context, List<String> data, OnItemClickClass onItemClickClass) {
		this.context = context;
		this.data = data;
		this.onItemClickClass = onItemClickClass;
		// Created once here and shared by the thumbnail loads of all cells.
		fileUtil = new FileUtil(context);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A cell built once for a position is returned on every later call and convertView is
		// ignored, so the image load and the click listener are set up only once.
		View cell = cells.get(position);
		if (cell == null) {
			cell = LayoutInflater.from(context).inflate(R.layout.imgsitem, parent, false);
			ImageView imageView = (ImageView) cell.findViewById(R.id.imageView1);
			final CheckBox checkBox = (CheckBox) cell.findViewById(R.id.checkBox1);
			// the thumbnail is decoded in the background through FileUtil's memory and disk caches
			fileUtil.imgExcute(imageView, imgCallBack, data.get(position));
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position and checkBox are captured when the cell is built, so the listener
					// always gets this cell's own box.
					onItemClickClass.OnItemClick(v, position, checkBox);
				}
			});
			cells.put(position, cell);
		}
		return cell;
	}

	private final ImgCallBack imgCallBack = new ImgCallBack() {
		@Override
		public void resultImgCall(ImageView imageView, Bitmap bitmap) {
			// One callback serves every cell, because FileUtil passes back the view the bitmap
			// belongs to.
			imageView.setImageBitmap(bitmap);
		}
	};

	public interface OnItemClickClass {
		/**
		 * Receives the tapped cell, its index in data and its CheckBox.
		 */
		void OnItemClick(View v, int Position, CheckBox checkBox);
	}
}
