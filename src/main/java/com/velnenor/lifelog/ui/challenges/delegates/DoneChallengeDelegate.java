/*
 * Shows challenges in state "done" as full-width rows with a title, a subtitle, a main image and
 * an optional trophy image. Matching by state comes from AbstractChallengeDelegate.
 * onBindViewHolder reads the model's prepared list component and expects it to be a
 * DoneListComponent. A click listener is attached only for clickable items.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Components.DoneListComponent;
import com.velnenor.lifelog.ui.challenges.ChallengeUtils;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter delegate, managing ChallengeItems of type done.
 */
public class DoneChallengeDelegate extends AbstractChallengeDelegate {

    /**
     * Filled once in the static block and returned by getSupportedStates, so only the exact state
     * string "done" matches.
     */
    private static final Set<String> SUPPORTED_STATES = new HashSet<String>();

    static {
        SUPPORTED_STATES.add("done");
    }

    /**
     * Constructor, which associates a viewtype to this delegate.
     *
     * @param viewType The view type.
     */
    public DoneChallengeDelegate(int viewType) {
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
        // Returns the whole span count, so each done challenge fills a full grid row, unlike the
        // one-column available cells.
        return spanCount;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.challenge_done_item));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position, AdapterViewHolder viewHolder) {
        final ChallengeItem item = (ChallengeItem) items.getItem(position);
        final Challenge model = item.getModel();
        final ViewHolder vh = (ViewHolder) viewHolder;
        // The cast throws ClassCastException if a done challenge carries any other kind of list
        // component.
        DoneListComponent dlc = (DoneListComponent)model.getPreparedListComponent();
        ChallengeUtils.enableTextView(vh.mTitle, dlc.getTitle());
        ChallengeUtils.enableTextView(vh.mSubHead, dlc.getSubtitle(),
                TextView.VISIBLE);

        // Load images
        Picasso.with(getContext(vh)).load(dlc.getImageUri()).into(vh.mImage);

        // The trophy is optional. With a secondary URI it is loaded like the main image; without
        // one, the view is emptied.
        if (dlc.getSecondaryUri() != null) {
            Picasso.with(getContext(vh)).load(dlc.getSecondaryUri()).into(vh.mTrophy);
        } else { // clear the view to allow empty trophy images to be set into an already bound item
            // Cancelling first stops a load started for the item previously bound to this holder
            // from finishing after the view has been cleared and showing a stale trophy.
            Picasso.with(getContext(vh)).cancelRequest(vh.mTrophy);
            vh.mTrophy.setImageDrawable(null);
        }

        // The listener is set or cleared on every bind, so a recycled holder never keeps the click
        // of the item it showed before.
        if (item.isClickable()) {
            vh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(vh);
                }
            });
        } else {
            // A non-clickable row gets no listener at all, but unlike available challenges it is
            // not dimmed or disabled.
            vh.setOnClickListener(null);
        }
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final ImageView mImage = findView(R.id.challenge_done_image);

        private final ImageView mTrophy = findView(R.id.challenge_done_trophy);

        private final TextView mTitle = findView(R.id.challenge_done_title);

        private final TextView mSubHead = findView(R.id.challenge_done_subhead);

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
