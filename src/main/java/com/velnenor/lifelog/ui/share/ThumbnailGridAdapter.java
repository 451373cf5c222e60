/*
 * Backs a grid with one cell for each thumbnail and one extra button cell at the end, which tells
 * the listener to pick another image. On construction the thumbnails are sorted by their position
 * field, and the first one is reported to the listener as the initial choice. Each item cell loads
 * its image file with Picasso, fitted inside a square of the configured size, and shows a
 * selection overlay when its index equals mSelectedPosition. Tapping a different item moves the
 * overlay, rebinds the grid and reports that item. updateMarker moves the mark without reporting
 * anything.
 */
package com.velnenor.lifelog.ui.share;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Comparator;
import java.util.List;

/** GridView adapter to provide a grid of thumbnails */
public class ThumbnailGridAdapter extends ArrayAdapter<ThumbnailGridAdapter.Thumbnail> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_BUTTON = 1;
    private final ThumbnailGridListener mListener;
    /**
     * Sorts by ascending position, which puts index 0 (the newest image from the query) first.
     */
    private static final Comparator<Thumbnail> COMPARATOR = new Comparator<Thumbnail>() {
        @Override
        public int compare(final Thumbnail img1, final Thumbnail img2) {
            return Integer.compare(img1.position, img2.position);
        }
    };
    /**
     * Starts at 0, matching the first item that the constructor reports as selected.
     */
    private int mSelectedPosition;
    /**
     * The holder whose overlay was last shown as selected. Its overlay is hidden before another
     * item is marked.
     */
    private ItemViewHolder mCurrentItem;
    private final int mImageSize;

    public ThumbnailGridAdapter(final Context context, final List<Thumbnail> thumbnails,
            final ThumbnailGridListener listener) {
        super(context, 0, thumbnails);
        mListener = listener;
        mImageSize = context.getResources()
                .getDimensionPixelSize(R.dimen.social_sharing_thumbnail_size);
        if (thumbnails.size() > 0) {
            sort(COMPARATOR);
            // Runs after sorting, so the listener receives the thumbnail with the smallest
            // position.
            mListener.onItemClicked(getItem(0));
        }
    }

    /**
     * For example, 3 thumbnails give 4 cells, and index 3 is the button.
     */
    @Override
    public int getCount() {
        // Always show 1 more element as a button
        return super.getCount() + 1;
    }

    /**
     * The real thumbnail count. It locates the button cell and bounds getItem.
     */
    private int getActualCount() {
        return super.getCount();
    }

    @Override
    public Thumbnail getItem(final int i) {
        // The button index and any out-of-range index return null instead of throwing.
        if (isEmpty() || i < 0 || i >= getActualCount()) {
            return null;
        }
        return super.getItem(i);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types mean a recycled convertView always has the layout of the type being
        // bound. Item cells therefore always carry their holder tag.
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // With 3 thumbnails, only index 3 is the button.
        return position == getActualCount() ? TYPE_BUTTON : TYPE_ITEM;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        final int type = getItemViewType(position);

        if (v == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (type) {
                case TYPE_ITEM:
                    v = inflater.inflate(R.layout.image_grid_item, parent, false);
                    final ItemViewHolder holder = new ItemViewHolder();
                    holder.mImage = (ImageView) v.findViewById(R.id.item_image);
                    holder.mSelected = v.findViewById(R.id.item_clicked_bg);
                    v.setTag(holder);
                    break;
                case TYPE_BUTTON:
                    v = inflater.inflate(R.layout.image_grid_button, parent, false);
                    break;
                default:
                    break;
            }
        }

        switch (type) {
            case TYPE_ITEM:
                final ItemViewHolder holder = (ItemViewHolder) v.getTag();
                final Thumbnail img = getItem(position);
                // The click listener is set again on every bind so it captures this cell's current
                // position and holder.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Tapping the item that is already selected does nothing and does not
                        // notify the listener again.
                        if (mSelectedPosition != position) {
                            if (mCurrentItem != null) {
                                mCurrentItem.setSelected(false);
                            }
                            holder.setSelected(true);
                            mCurrentItem = holder;
                            mSelectedPosition = position;
                            // Rebinding makes every visible overlay match the new
                            // mSelectedPosition.
                            notifyDataSetChanged();
                            mListener.onItemClicked(getItem(position));
                        }
                    }
                });

                Picasso.with(getContext())
                        .load(Uri.fromFile(new File(img.path)))
                        .resize(mImageSize, mImageSize)
                        .centerInside()
                        .into(holder.mImage);

                // Sets or clears the overlay on every bind, so a recycled cell never keeps the
                // mark from its earlier position.
                if (position == mSelectedPosition) {
                    holder.setSelected(true);
                    mCurrentItem = holder;
                } else {
                    holder.setSelected(false);
                }
                break;
            case TYPE_BUTTON:
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        mListener.onPickImageButtonClicked();
                    }
                });
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Moves the mark without calling the listener. A position with no thumbnail leaves no item
     * marked.
     */
    public void updateMarker(final int position) {
        if (mCurrentItem != null) {
            mCurrentItem.setSelected(false);
        }
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    private static class ItemViewHolder {
        public ImageView mImage;
        public View mSelected;

        public void setSelected(final boolean selected) {
            if (selected) {
                mSelected.setVisibility(View.VISIBLE);
            } else {
                mSelected.setVisibility(View.GONE);
            }
        }
    }

    public static class Thumbnail {
        /**
         * A file path; Picasso loads it as a file URI.
         */
        public String path;
        public int position;
    }

    public interface ThumbnailGridListener {
        void onItemClicked(final Thumbnail thumbnail);

        void onPickImageButtonClicked();
    }
}
