/*
 * Renders challenges in the in-progress, completed and failed states as full-width rows with a
 * title, subtitle, image and progress bar. The parent delegate is given the supported state names
 * through getSupportedStates. Binding reads the challenge's prepared list component for text,
 * progress and image, and takes the progress colour from the challenge theme. For failed
 * challenges it uses a fixed failure colour instead. Clickable items open their own click
 * handling; the rest are dimmed and disabled.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Components.CompletedInProgressFailedListComponent;
import com.velnenor.lifelog.ui.challenges.ChallengeUtils;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.widget.RoundedProgressView;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

/**
 * Renders in-progress, completed and failed challenges.
 */
public class OngoingChallengeDelegate extends AbstractChallengeDelegate {

    /**
     * The state names this delegate handles, filled once in the static block and returned to the
     * parent through getSupportedStates.
     */
    private static final Set<String> SUPPORTED_STATES = new HashSet<>();

    static {
        SUPPORTED_STATES.add("inprogress");
        SUPPORTED_STATES.add("completed");
        SUPPORTED_STATES.add("failed");
    }

    public OngoingChallengeDelegate(int viewType) {
        super(viewType);
    }

    @Override
    protected Set<String> getSupportedStates() {
        return SUPPORTED_STATES;
    }

    @Override
    public int getColumnSpan(int columns) {
        return columns;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.challenge_ongoing_item));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position,
            AdapterViewHolder viewHolder) {
        final ChallengeItem item = (ChallengeItem) items.getItem(position);
        Challenge model = item.getModel();
        final ViewHolder vh = (ViewHolder) viewHolder;

        // Assumes every challenge in these states has a prepared list component of this exact
        // type; any other type throws ClassCastException here.
        CompletedInProgressFailedListComponent comp = (CompletedInProgressFailedListComponent)
                model.getPreparedListComponent();

        ChallengeUtils.enableTextView(vh.mTitle, comp.getTitle());
        ChallengeUtils.enableTextView(vh.mSubHead, comp.getSubtitle());
        // The target becomes the bar's maximum and the current value its progress, so current 3 of
        // target 10 shows 30% if the view draws proportionally.
        vh.mProgress.setMaxProgress(comp.getProgress().getTarget());
        vh.mProgress.setProgress(comp.getProgress().getCurrent());

        // Parsed before the state check, so an unparseable theme colour throws
        // IllegalArgumentException even for failed challenges that never use it.
        int backgroundColor = Color.parseColor(model.getTheme().getBackgroundColour());
        // A null state would throw NullPointerException in the string switch. Only "failed" gets
        // the fixed colour; every other state gets the theme background colour.
        switch (model.getState()) {
            case "failed":
                vh.mProgress.setMainColorResource(R.color.challenge_failed_color);
                break;
            default:
                vh.mProgress.setMainColor(backgroundColor);
                break;
        }

        // Picasso loads the image asynchronously into the ImageView, using the context taken from
        // the holder.
        Picasso.with(getContext(vh))
                .load(comp.getImageUri())
                .into(vh.mImage);

        // Both branches set enabled state, alpha and listener, because a reused holder would
        // otherwise keep the settings of the item it last showed.
        if (item.isClickable()) {
            vh.itemView.setEnabled(true);
            vh.itemView.setAlpha(1f);
            vh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The final item captured here is the one bound at this position, and it
                    // receives this holder.
                    item.onClick(vh);
                }
            });
        } else {
            vh.itemView.setEnabled(false);
            vh.itemView.setAlpha(0.5f);
            vh.setOnClickListener(null);
        }
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final RoundedProgressView mProgress;

        private final ImageView mImage;

        private final TextView mTitle;

        private final TextView mSubHead;

        public ViewHolder(View itemView) {
            super(itemView);

            mProgress = (RoundedProgressView) findView(R.id.challenge_ongoing_progress);
            mImage = (ImageView) findView(R.id.challenge_ongoing_image);
            mTitle = (TextView) findView(R.id.challenge_ongoing_title);
            mSubHead = (TextView) findView(R.id.challenge_ongoing_subhead);
        }
    }
}
