/*
 * Renders the player's level row in the challenges list. The row shows the current level as a
 * badge, plus either the points needed for the next level or a maximum-level message. When the
 * player model is null, the row is hidden rather than removed from the list.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Player;
import com.velnenor.lifelog.ui.challenges.items.PlayerItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

/**
 * Renders the {@link Player}.
 */
public class PlayerDelegate extends BaseAdapterDelegate {

    public PlayerDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        AdapterItem item = items.getItem(position);
        return item instanceof PlayerItem;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.challenge_player_item));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position,
            AdapterViewHolder viewHolder) {

        ViewHolder vh = (ViewHolder) viewHolder;
        AdapterItem item = items.getItem(position);
        PlayerItem playerItem = (PlayerItem) item;
        Player model = playerItem.getModel();
        // Visibility is set in both branches so a reused holder that was hidden for a null player
        // becomes visible again.
        if (model != null) {
            vh.itemView.setVisibility(View.VISIBLE);
            int nextLevelAt = model.getNextLevelAt();
            // -1 means the player has reached the maximum level
            if (nextLevelAt != -1) {
                // The format string must accept a string argument; for nextLevelAt 250,
                // String.valueOf gives "250", which is inserted into the formatted text.
                String text = getContext(viewHolder).getResources().
                        getString(R.string.challenges_level_bar_points);
                vh.mNextLevelAt.setText(String.format(text, String.valueOf(nextLevelAt)));
            } else {
                vh.mNextLevelAt.setText(R.string.challenges_level_bar_max);
            }

            // The level is converted to a String first, because passing the int directly would
            // call setText(int) and look it up as a resource id.
            vh.mBadge.setText(String.valueOf(model.getLevel()));
        } else {
            vh.itemView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getColumnSpan(int columns) {
        // Spans every column so the player row fills the full width.
        return columns;
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final TextView mNextLevelAt;

        private final TextView mBadge;

        public ViewHolder(View itemView) {
            super(itemView);

            mNextLevelAt = (TextView) findView(R.id.challenges_player_next_level_at);
            mBadge = (TextView) findView(R.id.challenges_player_badge);
        }

    }

}
