/*
 * Binds only visible Tile models into the same tile layout as TileDelegate, but as a static
 * display. There is no progress animation and no goal, and the value is formatted from zero rather
 * than from the tile's progress. The icon is loaded through Picasso from the style's plain icon
 * resource, and click and long-click are always forwarded to the adapter item.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.ui.widget.TileProgressBackground;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.ViewHolderUtils;
import com.squareup.picasso.Picasso;

/**
 * An adapter delegate for visible dashboard tiles.
 */
public class VisibleTileDelegate extends BaseAdapterDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.dashboard_tile_layout;

    public VisibleTileDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        AdapterItem<?> item = items.getItem(position);
        Object model = item.getModel();
        // Returns false for non-Tile models and for tiles whose isVisible is false.
        if (model != null && model instanceof Tile) {
            Tile tile = (Tile) model;
            return tile.isVisible();
        }
        return false;
    }

    @Override
    public int getColumnSpan(int columns) {
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent items,
            final int position, final AdapterViewHolder viewHolder) {
        final AdapterItem<?> item = items.getItem(position);
        Tile tile = (Tile) item.getModel();
        ViewHolder vh = (ViewHolder) viewHolder;

        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.onClick(viewHolder);
            }
        });
        // Installed on every bind, without checking isLongClickable as TileDelegate does, so the
        // item's onLongClick result decides whether the press is consumed.
        vh.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return item.onLongClick(viewHolder);
            }
        });

        Tile.Style style = tile.getStyle();
        Context applicationContext = ViewHolderUtils.getApplicationContext(vh);
        // Picasso loads into the icon view using the application context; the threshold-reached
        // icon is never used here.
        Picasso.with(applicationContext).load(style.getIconResId()).into(vh.mIcon);

        // The goal is turned off and the value is formatted from 0, so the tile always shows zero
        // whatever its progress.
        vh.mBackground.setHasGoal(false);
        vh.mBackground.setColors(style.getLightColor(), style.getDarkColor());
        String value = style.getFormattedValue(applicationContext, 0);

        if (!value.equals(vh.mCurrentValue.getText())) {
            vh.mCurrentValue.setText(value);
        }
        // The unit always receives false and is set without comparing against the current text.
        vh.mUnit.setText(style.getUnit(false));
    }

    /**
     * Has no animator field, since nothing animates here and there is nothing to cancel on detach.
     */
    private static class ViewHolder extends AdapterViewHolder {

        private final ImageView mIcon;
        private final TextView mCurrentValue;
        private final TileProgressBackground mBackground;
        private final TextView mUnit;

        public ViewHolder(View itemView) {
            super(itemView);
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);

            mBackground = (TileProgressBackground) findView(R.id.tile_background);
            mIcon = (ImageView) findView(R.id.tile_icon);
            mCurrentValue = (TextView) findView(R.id.tile_value);
            mUnit = (TextView) findView(R.id.tile_unit);
        }
    }
}
