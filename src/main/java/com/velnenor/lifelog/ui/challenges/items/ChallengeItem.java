/*
 * Wraps a challenge as a list item. The item is clickable unless setClickable(false) is called. A
 * click opens the challenge details screen for a result and sends a Google Analytics click event
 * that names the challenge state. Long clicks and swipes are turned off.
 */
package com.velnenor.lifelog.ui.challenges.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.ui.challenges.ChallengeDetailsActivity;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

import java.util.Locale;

/**
 * A generic item to show each possible challenge state.
 */
public class ChallengeItem extends BaseAdapterItem<Challenge> {

    /**
     * Request code passed to startActivityForResult, so the host activity's onActivityResult can
     * recognise results from the details screen.
     */
    public static final int REQUEST_CODE = 1004;

    /**
     * Defaults to true; the ongoing delegate reads it through isClickable to enable or dim the
     * row.
     */
    private boolean mIsClickable = true;

    public ChallengeItem(Challenge model) {
        super(model);
    }

    public void setClickable(boolean state) {
        mIsClickable = state;
    }

    @Override
    public String toString() {
        Challenge model = getModel();
        // Needs an id of at least 8 characters, otherwise substring throws; state "completed" with
        // id "abcd1234ef" gives "COMPLETED # abcd1234...".
        return model.getState().toUpperCase(Locale.getDefault()) + " # " +
                model.getChallengeId().substring(0, 8) + "...";
    }

    @Override
    public final boolean isClickable() {
        return mIsClickable;
    }

    @Override
    public void onClick(AdapterViewHolder vh) {
        Challenge challenge = getModel();
        // The item view's context is cast to Activity, so the list must be hosted directly in an
        // activity context or the cast fails.
        Context context = vh.itemView.getContext();
        Intent intent = ChallengeDetailsActivity.createIntent(context, challenge);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        // The event label joins "View " and the raw state, for example "View failed".
        Event event = EventFactory.createEvent(EventCategory.CHALLENGES,
                EventAction.CLICK, "View " + challenge.getState());
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    @Override
    public final boolean isLongClickable() {
        return false;
    }

    @Override
    public final boolean onLongClick(AdapterViewHolder vh) {
        return false;
    }

    @Override
    public boolean isSwipable() {
        return false;
    }

    @Override
    public void onSwipe(AdapterViewHolder vh) {

    }
}
