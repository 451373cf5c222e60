/*
 * Shows challenges whose state is "available" as single-column grid cells with a title, criteria
 * text, reward text and an image over the challenge's theme color. AbstractChallengeDelegate
 * matches items by looking up the model's state in SUPPORTED_STATES. onBindViewHolder reads the
 * model's prepared list component and expects it to be an AvailableListComponent. Items that are
 * not clickable are drawn disabled and half transparent.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Components.AvailableListComponent;
import com.velnenor.lifelog.ui.challenges.ChallengeUtils;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter delegate, managing ChallengeItems of type available.
 */
public class AvailableChallengeDelegate extends AbstractChallengeDelegate {

    /**
     * Filled once in the static block and returned as is by getSupportedStates, so matching is an
     * exact-string set lookup on the challenge state.
     */
    private static final Set<String> SUPPORTED_STATES = new HashSet<String>();

    static {
        SUPPORTED_STATES.add("available");
    }

    /**
     * Constructor, which associates a viewtype to this delegate.
     *
     * @param viewType The view type.
     */
    public AvailableChallengeDelegate(int viewType) {
        super(viewType);
    }

    /**
     * @return The Set of String states that are supported for this delegate.
     */
    @Override
    protected Set<String> getSupportedStates() {
        return SUPPORTED_STATES;
    }

    @Override
    public int getColumnSpan(int spanCount) {
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.challenge_available_item));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position, AdapterViewHolder viewHolder) {
        final ChallengeItem item = (ChallengeItem) items.getItem(position);
        final Challenge model = item.getModel();
        final ViewHolder vh = (ViewHolder) viewHolder;
        // The cast throws ClassCastException if an available challenge carries any other kind of
        // list component.
        AvailableListComponent alc = (AvailableListComponent) model.getPreparedListComponent();
        ChallengeUtils.enableTextView(vh.mTitle, alc.getTitle());
        ChallengeUtils.enableTextView(vh.mBody, alc.getCriteria());
        ChallengeUtils.enableTextView(vh.mPoints, alc.getReward());

        // Use the theme color as image background
        int color = Color.parseColor(model.getTheme().getBackgroundColour());
        // Masking with 0x80FFFFFF keeps the RGB channels and caps alpha at 0x80. An opaque
        // 0xFF3366CC becomes 0x803366CC, while a color whose alpha is below 0x80 ends up fully
        // transparent.
        vh.mImage.setBackgroundColor(color & 0x80FFFFFF); // Semi-transparent
        Picasso.with(getContext(vh)).load(alc.getImageUri()).into(vh.mImage);

        // Add transparency effect for non-clickable challenges
        if (item.isClickable()) {
            // Both branches set the enabled flag, alpha and listener, because a recycled holder
            // may still carry the values of a previously bound item.
            vh.itemView.setEnabled(true);
            vh.itemView.setAlpha(1.0f);
            vh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(vh);
                }
            });
        } else {
            vh.itemView.setEnabled(false);
            vh.itemView.setAlpha(0.5f);
            // Clearing the listener stops a recycled holder from firing the click of the item it
            // showed before.
            vh.setOnClickListener(null);
        }
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final ImageView mImage = findView(R.id.challenge_available_image);

        private final TextView mTitle = findView(R.id.challenge_available_title);

        private final TextView mBody = findView(R.id.challenge_available_body);

        private final TextView mPoints = findView(R.id.challenge_available_points);

        /**
         * Constructor for a View holder.
         *
         * @param itemView to associate a ViewHolder to
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
