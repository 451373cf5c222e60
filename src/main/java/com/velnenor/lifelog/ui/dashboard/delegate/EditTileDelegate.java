/*
 * Adapter delegate for the one dashboard tile whose model id is "MANAGE_DASHBOARD_TILE": it spans
 * one column, inflates the edit tile layout, shows the icon from the tile's style, and forwards
 * clicks to the adapter item's own onClick with the view holder.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

public class EditTileDelegate extends BaseAdapterDelegate {
    private static final int LAYOUT_RESOURCE_ID = R.layout.edit_tile_layout;

    public EditTileDelegate(int type) {
        super(type);
    }

    /**
     * Claims a position only when its model is a Tile with that exact id; any other model,
     * including null, answers false.
     */
    @Override
    public boolean isForViewType(AdapterContent content, int position) {
        AdapterItem item = content.getItem(position);
        Object model = item.getModel();
        if (model instanceof Tile) {
            return "MANAGE_DASHBOARD_TILE".equals(((Tile) model).getId());
        } else {
            return false;
        }
    }

    @Override
    public int getColumnSpan(int defaultColumnsCount) {
        // Always one grid column, whatever the default column count.
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent content, int position, AdapterViewHolder viewHolder) {

        final AdapterItem item = content.getItem(position);
        // The cast relies on isForViewType having claimed this position for a Tile model.
        Tile tile = (Tile) item.getModel();

        ViewHolder vh = (ViewHolder) viewHolder;

        Tile.Style style = tile.getStyle();
        vh.mIcon.setImageResource(style.getIconResId());

        // A new listener is made on each bind, so a click reaches the item bound most recently to
        // this holder.
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick(viewHolder);
            }
        });
    }

    /**
     * Looks up the icon view once when the holder is created, so binds reuse it.
     */
    static class ViewHolder extends AdapterViewHolder {
        private final ImageView mIcon;

        public ViewHolder(View view) {
            super(view);

            mIcon = (ImageView) findView(R.id.tile_icon);
        }
    }
}
