/*
 * Renders dashboard tiles that can be moved on the manage-dashboard screen. It claims a position
 * only when the item's model is a Tile and the content reports that the position can move. It
 * spans a column count read from resources, inflates the tile layout, and binds click handling,
 * icon, colours, value text and unit. Taps and long taps are forwarded to the adapter item.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.dashboard.content.ManageDashboardContent;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.ui.widget.TileProgressBackground;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.ViewHolderUtils;
import com.squareup.picasso.Picasso;

public class ActiveTileDelegate extends BaseAdapterDelegate {


    private static final int LAYOUT_RESOURCE_ID = R.layout.dashboard_tile_layout;

    /**
     * Read once from an integer resource in the constructor.
     */
    private final int mColumnSpan;

    public ActiveTileDelegate(Context context, int viewType) {
        super(viewType);
        mColumnSpan = context.getResources().getInteger(R.integer.manage_dashboard_active_item_span);
    }

    @Override
    public boolean isForViewType(@NonNull AdapterContent content, int position) {
        // The cast means this delegate only works with ManageDashboardContent; any other content
        // type throws ClassCastException.
        ManageDashboardContent items = (ManageDashboardContent) content;
        AdapterItem item = items.getItem(position);

        // Both checks must pass, so a Tile at a position that cannot move is left for another
        // delegate.
        return item.getModel() instanceof Tile && items.canItemMove(position);
    }

    @Override
    public int getColumnSpan(int totalSpanCount) {
        // Returns the resource value whatever the total span count is.
        return mColumnSpan;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(
                inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(
            @NonNull AdapterContent items, int position, @NonNull final AdapterViewHolder viewHolder) {
        final AdapterItem item = items.getItem(position);
        final Tile tile = (Tile)item.getModel();
        ViewHolder vh = (ViewHolder) viewHolder;

        // Listeners
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.onClick(viewHolder);
            }
        });

        vh.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return item.onLongClick(viewHolder);
            }
        });

        // Style
        Tile.Style mStyle = tile.getStyle();
        final Context context = ViewHolderUtils.getApplicationContext(vh);
        // The icon is a resource id loaded through Picasso into the holder's image view.
        Picasso.with(context).load(mStyle.getIconResId()).into(vh.mIcon);
        // Active tiles draw no goal, only the light and dark colours set next.
        vh.mBackground.setHasGoal(false);
        vh.mBackground.setColors(mStyle.getLightColor(), mStyle.getDarkColor());

        // Text
        String currentProgressPresentation = mStyle.getFormattedValue(context, tile.getCurrentProgress());
        // Skips setText when the shown text already equals the new value, so unchanged tiles are
        // not re-laid out.
        if (!currentProgressPresentation.equals(vh.mCurrentValue.getText())) {
            vh.mCurrentValue.setText(currentProgressPresentation);
        }

        vh.mUnit.setText(mStyle.getUnit(false));
    }


    private static class ViewHolder extends AdapterViewHolder {

        private final TileProgressBackground mBackground;
        private final ImageView mIcon;
        private final TextView mCurrentValue;
        private final TextView mUnit;

        public ViewHolder(View itemView) {
            super(itemView);
            // Animation state is reset and the raise-on-touch effect attached once, when the
            // holder is created, not on each bind.
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);
            mBackground = (TileProgressBackground) findView(R.id.tile_background);
            mIcon = (ImageView) findView(R.id.tile_icon);
            mCurrentValue = (TextView) findView(R.id.tile_value);
            mUnit = (TextView) findView(R.id.tile_unit);
        }
    }

}
