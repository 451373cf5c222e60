/*
 * Renders dashboard tiles whose Tile model is not visible as single-column cells, each showing the
 * tile's icon over a background in the style's light and dark colors with no goal shown. Icons
 * come from an LRU cache shared by every instance and keyed by icon resource id. The cache is
 * filled from the ImageView the first time a given icon is loaded. Each bound view forwards clicks
 * to its adapter item's onClick.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.widget.TileProgressBackground;
import com.velnenor.lifelog.utils.AnimUtils;

/**
 * Represents an inactive tile in the manage dashboard.
 */
public class InactiveTileDelegate extends TileDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.inactive_dashboard_tile_layout;

    // Cache of the tiles' drawable icons, keyed by icon resource id
    private static final LruCache<Integer, Drawable> mDrawableCache = new LruCache<>(24);

    public InactiveTileDelegate(final int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(final AdapterContent items, final int position) {
        AdapterItem<?> item = items.getItem(position);
        // The instanceof test runs first so the cast never fails on other models; visible tiles
        // are left to other delegates.
        return item.getModel() instanceof Tile && !((Tile) item.getModel()).isVisible();
    }

    @Override
    public int getColumnSpan(final int columnsPerRow) {
        // Always one column, so several inactive tiles share a row.
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(final ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(final AdapterContent items, final int position,
            final AdapterViewHolder viewHolder) {
        final AdapterItem<?> item = items.getItem(position);
        final Tile tile = (Tile) item.getModel();
        final ViewHolder vh = (ViewHolder) viewHolder;

        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                item.onClick(viewHolder);
            }
        });

        final Tile.Style style = tile.getStyle();

        final int iconResId = style.getIconResId();
        final Drawable icon = mDrawableCache.get(iconResId);

        // On a miss the icon is loaded from the resource, and the Drawable the ImageView then
        // holds is cached so later binds of the same resource id reuse it.
        if (icon == null) {
            vh.mIcon.setImageResource(iconResId);
            mDrawableCache.put(iconResId, vh.mIcon.getDrawable());
        } else {
            vh.mIcon.setImageDrawable(icon);
        }

        // Inactive tiles show no goal progress, only the style's two colors.
        vh.mBackground.setHasGoal(false);
        vh.mBackground.setColors(style.getLightColor(), style.getDarkColor());
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final TileProgressBackground mBackground;

        private final ImageView mIcon;

        public ViewHolder(final View itemView) {
            super(itemView);

            // Touch animation is set up once per holder here, not in onBindViewHolder, after
            // clearing any earlier animation state on the view.
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);

            mBackground = (TileProgressBackground) findView(R.id.tile_background);
            mIcon = (ImageView) findView(R.id.tile_icon);
        }
    }
}
