/*
 * Pairs each medal view type id with the delegate that renders it, then hands the content and
 * delegates to BaseAdapter.
 */
package com.velnenor.lifelog.ui.challenges;

import com.velnenor.lifelog.ui.challenges.delegates.AcquiredMedalDelegate;
import com.velnenor.lifelog.ui.challenges.delegates.AvailableMedalDelegate;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * An Adapter that shows acquired and available medals.
 *
 */
public class MedalAdapter extends BaseAdapter {

    public static final int VIEW_TYPE_ACQUIRED_MEDAL = 0;
    public static final int VIEW_TYPE_AVAILABLE_MEDAL = 1;

    /**
     * Built once in the static block and shared by every MedalAdapter instance. The view type
     * constants passed to the delegates are 0 and 1.
     */
    private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();

    static {
        DELEGATES.add(new AcquiredMedalDelegate(VIEW_TYPE_ACQUIRED_MEDAL));
        DELEGATES.add(new AvailableMedalDelegate(VIEW_TYPE_AVAILABLE_MEDAL));
    }

    public MedalAdapter(AdapterContent content) {
        super(content, DELEGATES);
    }
}
