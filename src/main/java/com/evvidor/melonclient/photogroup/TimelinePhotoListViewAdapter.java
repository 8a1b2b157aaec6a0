/*
 * Feeds a list view with one row per timeline entry of a photo group, each row showing how many
 * images the entry has, its formatted date and place, and a nested photo grid of those images. The
 * constructor takes the timeline list from the group once, and getCount, getItem and getView all
 * read that same list. getView reuses row views through a holder kept as the view tag, so child
 * lookups happen only when a row is first inflated.
 */
package com.evvidor.melonclient.photogroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvidor.melonclient.R;
import com.evvidor.melonclient.utils.DateUtil;
import com.evvidor.melonclient.view.PhotoGridView;

import java.util.List;

/**
 * 时光轴ListView的Adapter
 *
 */
public class TimelinePhotoListViewAdapter extends BaseAdapter {

    /**
     * Pattern handed to DateUtil for the take time: month first, then day, then a four-digit year.
     */
    private static final String TIME_FORMAT = "MM/dd/yyyy";

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The adapter keeps the list reference it got at construction and never asks the group for it
     * again.
     */
    private final List<PhotoGroupItem.TimelineImageItem> timelineImages;

    public TimelinePhotoListViewAdapter(Context context, PhotoGroupItem photoGroupItem) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        timelineImages = photoGroupItem.getPhotos().getTimelineImages();
    }

    @Override
    public int getCount() {
        return timelineImages.size();
    }

    @Override
    public Object getItem(int position) {
        return timelineImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same entry only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // With a null root, the layout's root layout parameters are not resolved against the
            // list.
            v = inflater.inflate(R.layout.photo_timeline_style, null);
            ViewHolder holder = new ViewHolder();
            holder.startVerticalLine = (TextView) v.findViewById(R.id.start_vertical_line);
            holder.photoNum = (TextView) v.findViewById(R.id.photo_num);
            holder.takePlace = (TextView) v.findViewById(R.id.take_place);
            holder.timelinePhoto = (PhotoGridView) v.findViewById(R.id.timeline_photo);
            v.setTag(holder);
        }
        // Both new and recycled views carry a holder here, because every view inflated above had
        // one set as its tag.
        ViewHolder holder = (ViewHolder) v.getTag();

        // 第一行左边的竖线背景色设置为白色
        if (position == 0)
            holder.startVerticalLine.setBackgroundColor(android.graphics.Color.WHITE);

        PhotoGroupItem.TimelineImageItem timelineImage = timelineImages.get(position);
        PhotoGroupItem.TimelineItem timelineItem = timelineImage.getTimelineItem();
        List<PhotoGroupItem.ImageItem> images = timelineImage.getImages();

        // Appending an empty string turns the count into a String; passing the int itself would be
        // read as a string resource id.
        holder.photoNum.setText(images.size() + "");
        String takeDay = DateUtil.convertTimestampToDateTime(timelineItem.getTakeTime(),
                TIME_FORMAT);
        holder.takePlace.setText(takeDay + " " + timelineItem.getTakePlace());
        // A new grid adapter and click listener are made on every call, so a recycled row's grid
        // shows and handles only this position's images.
        holder.timelinePhoto.setAdapter(new PhotoGridViewAdapter(context, images));
        holder.timelinePhoto.setOnItemClickListener(new PhotoGridViewItemClickListener(context, images));

        return v;
    }

    /**
     * Caches the four child views of one row so each is looked up once per inflated view.
     */
    private static class ViewHolder {
        private TextView startVerticalLine;
        private TextView photoNum;
        private TextView takePlace;
        private PhotoGridView timelinePhoto;
    }
}
