/*
 * Adapter delegate for tiles that are not visible in the manage dashboard panel. It claims Tile
 * models whose visible flag is false, spans one column, and on bind sets the container's
 * background to the style's light color, loads the style's icon through Picasso, and forwards
 * clicks to the item's onClick. Touch feedback is set once per created view holder, not on each
 * bind.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.ViewHolderUtils;
import com.squareup.picasso.Picasso;

/**
 * A manager tile that is hidden in the manage dashboard panel. Each hidden tile will be displayed
 * under the visible tiles.
 */
public class HiddenTileDelegate extends BaseAdapterDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.manage_dashboard_inactive_tile_layout;

    public HiddenTileDelegate(int type) {
        super(type);
    }

    @Override
    public boolean isForViewType(AdapterContent content, int position) {

        // Starts false, so non-Tile models and visible tiles are left for other delegates.
        boolean forViewType = false;

        AdapterItem item = content.getItem(position);
        Object model = item.getModel();
        if (model != null && model instanceof Tile) {
            Tile tile = (Tile) model;

            // Only the visible flag decides; the style or id of the tile plays no part here.
            if ( !tile.isVisible()) {
                forViewType = true;
            }
        }

        return forViewType;
    }

    @Override
    public int getColumnSpan(int defaultColumnsCount) {
        // Always one grid column.
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent content, int position, AdapterViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;

        final AdapterItem item = content.getItem(position);
        Tile tile = (Tile) item.getModel();

        // The listener passes this holder to the item, which decides what a click does.
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick(viewHolder);
            }
        });

        Tile.Style mStyle = tile.getStyle();

        // Picasso is handed the application context taken from the holder, not the view's own
        // context.
        Context appContext = ViewHolderUtils.getApplicationContext(vh);
        vh.mContainer.setBackgroundColor(mStyle.getLightColor());
        // Picasso loads the drawable resource id into the icon view.
        Picasso.with(appContext)
                .load(mStyle.getIconResId())
                .into(vh.mIcon);
    }

    private static class ViewHolder extends AdapterViewHolder {
        private final View mContainer;
        private final ImageView mIcon;

        public ViewHolder(View view) {
            super(view);

            // Runs once per holder at creation, before touch raising is set up, so recycled binds
            // don't repeat it.
            AnimUtils.reset(view);

            AnimUtils.makeViewRaiseOnTouch(view);

            // Container and icon views are found once and cached for every later bind.
            mContainer = findView(R.id.inactive_tile_container);
            mIcon = (ImageView) findView(R.id.inactive_tile_icon);
        }
    }
}
