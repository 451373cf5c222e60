/*
 * Supplies the challenges list with its view delegates: BaseAdapter routes each item in the
 * AdapterContent to one of five delegates, each registered under its own view type number. The
 * delegate list is static and filled once, so every adapter instance shares the same delegates.
 */
package com.velnenor.lifelog.ui.challenges;

import android.support.annotation.NonNull;

import com.velnenor.lifelog.ui.challenges.delegates.AvailableChallengeDelegate;
import com.velnenor.lifelog.ui.challenges.delegates.DoneChallengeDelegate;
import com.velnenor.lifelog.ui.challenges.delegates.LabelDelegate;
import com.velnenor.lifelog.ui.challenges.delegates.OngoingChallengeDelegate;
import com.velnenor.lifelog.ui.challenges.delegates.PlayerDelegate;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for Challenges
 */
public class ChallengesAdapter extends BaseAdapter {
    /**
     * View type numbers must stay distinct; registration order below is player, label, ongoing,
     * available, done, not numeric order.
     */
    private static final int VIEW_TYPE_LABEL = 1;
    private static final int VIEW_TYPE_PLAYER = 0;
    private static final int VIEW_TYPE_ONGOING = 2;
    private static final int VIEW_TYPE_AVAILABLE = 3;
    private static final int VIEW_TYPE_DONE = 4;
    /**
     * Shared by all instances and filled once when the class loads.
     */
    private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();

    static {
        DELEGATES.add(new PlayerDelegate(VIEW_TYPE_PLAYER));

        DELEGATES.add(new LabelDelegate(VIEW_TYPE_LABEL));

        DELEGATES.add(new OngoingChallengeDelegate(VIEW_TYPE_ONGOING));

        DELEGATES.add(new AvailableChallengeDelegate(VIEW_TYPE_AVAILABLE));

        DELEGATES.add(new DoneChallengeDelegate(VIEW_TYPE_DONE));
    }

    /**
     * Constructor
     *
     * @param baseContent used for setting backing data
     */
    public ChallengesAdapter(@NonNull AdapterContent baseContent) {
        super(baseContent, DELEGATES);

        // Stable ids let RecyclerView keep item identity across data changes, so the content's ids
        // must stay fixed per item.
        setHasStableIds(true);
        setDebugModeEnabled(false);
    }
}
