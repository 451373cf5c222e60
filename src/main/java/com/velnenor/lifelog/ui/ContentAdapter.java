/*
 * Renders a list of Item rows in three layouts chosen by each item's mType: a music header with
 * the player's icon and name, a music row with album art, and a generic row whose image Picasso
 * fetches from a URI. getView inflates a layout only when no recycled view is given. It caches the
 * row's child views in a ViewHolder stored as the view's tag, then binds the item at that
 * position. The item list is assigned as given, so every count, item and type lookup reads it
 * directly.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.utils.MusicInfoRetriever;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Content adapter that provides functionality for inflating list items with
 * content information.
 */
public class ContentAdapter extends BaseAdapter implements ListAdapter {

    /**
     * These constants double as view-type indices, so they must stay within 0 to
     * getViewTypeCount() - 1, as the Android adapter contract requires.
     */
    public static final int MUSIC_CONTENT_HEADER = 0;

    public static final int MUSIC_CONTENT = 1;

    public static final int PICASSO_CONTENT = 2;

    private final Context mContext;
    private final List<Item> mItems;
    private final MusicInfoRetriever mMusicInfoRetriever;
    private final int mImageSize;

    /**
     * Holds the child views of one row. Which fields are set depends on the type it was built for,
     * so mText is null for header rows and mPadding is null for the other two.
     */
    static class ViewHolder {
        final TextView mTitle;
        TextView mText;
        final ImageView mImage;
        // Used by MUSIC_CONTENT_HEADER
        View mPadding;

        public ViewHolder(View itemView, int type) {
            mTitle = (TextView)itemView.findViewById(R.id.content_item_title);
            mImage = (ImageView)itemView.findViewById(R.id.content_item_image);

            switch (type) {
                case MUSIC_CONTENT_HEADER:
                    mPadding = itemView.findViewById(R.id.content_padding);
                    break;
                case MUSIC_CONTENT:
                case PICASSO_CONTENT:
                    mText = (TextView)itemView.findViewById(R.id.content_item_text);
                    break;
            }
        }
    }

    /**
     * Immutable row data: mType selects the layout and binding, mTrack is read only for the two
     * music types, and mImageUri only for PICASSO_CONTENT.
     */
    public static class Item {

        public final String mTitle;
        public final String mText;
        public final String mImageUri;
        public final int mType;
        public final Track mTrack;

        /**
         * Creates the item object.
         * @param imageUri the uri of the image.
         * @param title the main title of the item.
         * @param text the sub title.
         * @param type the type of the item.
         * @param track in the case the item is a music track, this holds
         *              the track.
         */
        public Item(String imageUri, String title, String text, int type, Track track) {
            super();
            mTitle = title;
            mImageUri = imageUri;
            mText = text;
            mType = type;
            mTrack = track;
        }
    }

    /**
     * Creates the adapter.
     * @param context the activity context.
     * @param items the items the adapter should handle.
     */
    public ContentAdapter(Context context, List<ContentAdapter.Item> items) {
        mContext = context;
        mItems = items;
        // Built once per adapter from the application context and reused for player icons, player
        // names and album art.
        mMusicInfoRetriever = new MusicInfoRetriever(mContext.getApplicationContext());
        // Square target size in pixels that every Picasso image is resized to.
        mImageSize = mContext.getResources().getDimensionPixelSize(
                R.dimen.content_image_download_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // A recycled view already carries a holder of the same type, so inflation and holder
        // creation happen only for new views.
        if (convertView == null) {
            convertView = inflateView(viewType, parent);
            ViewHolder viewHolder = new ViewHolder(convertView, viewType);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        onBindViewHolder(viewHolder, position, viewType);
        return convertView;
    }

    private View inflateView(int viewType, ViewGroup parent) {
        View view = null;
        switch (viewType) {
            case MUSIC_CONTENT_HEADER:
                view = LayoutInflater.from(mContext).inflate(R.layout.content_header, parent, false);
                break;
            case MUSIC_CONTENT:
            case PICASSO_CONTENT:
                view = LayoutInflater.from(mContext).inflate(R.layout.content_item, parent, false);
                break;
            // Any type outside the three constants yields null, so every item must carry one of
            // them.
            default:
                // leave view as null
                break;
        }
        return view;
    }

    private void onBindViewHolder(ViewHolder viewHolder, int position, int viewType) {
        final Item currentItem = getItem(position);
        // For header rows this title is overwritten below with the player name.
        viewHolder.mTitle.setText(currentItem.mTitle);

        switch (viewType) {
            case MUSIC_CONTENT_HEADER:
                // Header items need a non-null track, since its player package picks both the icon
                // and the title.
                String playerPackage = currentItem.mTrack.getPlayer();
                int iconId = mMusicInfoRetriever.getPlayerIconId(playerPackage);
                viewHolder.mImage.setImageResource(iconId);
                // The first header hides its top padding so the list starts flush, while later
                // headers show it to separate groups. Both branches are needed because a recycled
                // view keeps its previous visibility.
                if (position == 0) {
                    viewHolder.mPadding.setVisibility(View.GONE);
                } else {
                    viewHolder.mPadding.setVisibility(View.VISIBLE);
                }
                String playerTitle = mMusicInfoRetriever.getPlayerName(playerPackage);
                viewHolder.mTitle.setText(playerTitle);
                break;
            case MUSIC_CONTENT:
                // Album art is loaded only when a track is present; the text is set either way.
                if (currentItem.mTrack != null) {
                    mMusicInfoRetriever.loadAlbumArt(currentItem.mTrack, viewHolder.mImage);
                }
                viewHolder.mText.setText(currentItem.mText);
                break;
            case PICASSO_CONTENT:
                // Blank or whitespace-only URIs become null so Picasso never receives an empty
                // path; for example, " " yields null.
                String uri = currentItem.mImageUri != null &&
                        currentItem.mImageUri.trim().length() > 0 ? currentItem.mImageUri : null;
                Picasso.with(mContext)
                        .load(uri)
                        .resize(mImageSize, mImageSize)
                        .centerInside()
                        .error(R.drawable.default_app)
                        .into(viewHolder.mImage);
                viewHolder.mText.setText(currentItem.mText);
                break;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mType;
    }

    @Override
    public int getViewTypeCount() {
        return 3; // 3 different views, music, music header and others
    }

    /**
     * Content item is only selectable if it's of type MUSIC_CONTENT.
     */
    @Override
    public boolean isEnabled(int position) {
        // Header and Picasso rows are disabled, so the list ignores clicks on them.
        return mItems.get(position).mType == MUSIC_CONTENT;
    }

}
