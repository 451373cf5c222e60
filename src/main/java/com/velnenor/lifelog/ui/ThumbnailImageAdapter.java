/*
 * Keeps an in-memory list of thumbnails and binds each one to a grid cell inflated from a layout.
 * Each cell shows the thumbnail's bitmap and, for video entries, a play-button overlay. Items are
 * appended through the add methods and read back by position, so the grid shows them in the order
 * they were added.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Thumbnail;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailImageAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Thumbnail> mThumbnailList = new ArrayList<>();

    public ThumbnailImageAdapter(final Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mThumbnailList.size();
    }

    @Override
    public Object getItem(final int position) {
        return mThumbnailList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0; //Not used.
    }

    public void addThumbnail(final Thumbnail thumb) {
        mThumbnailList.add(thumb);
    }

    public void addThumbnails(final List<Thumbnail> thumbnails) {
        mThumbnailList.addAll(thumbnails);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled cell is reused as it is, so only a null convertView inflates a new layout,
        // and attaching it is left to the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_grid_item, parent,
                    false);
        }

        ImageView iconView = (ImageView) convertView.findViewById(R.id.thumbnailPlay);
        // The overlay is cleared for non-video items because a recycled cell may still carry the
        // play icon from a video it showed earlier.
        if (mThumbnailList.get(position).isVideo) {
            iconView.setImageResource(R.drawable.video_play_button);
        } else {
            iconView.setImageDrawable(null);
        }

        ImageView thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
        thumbnailView.setImageBitmap(mThumbnailList.get(position).mBitmap);

        return convertView;
    }

}
