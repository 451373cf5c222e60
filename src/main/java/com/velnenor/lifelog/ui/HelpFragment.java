/*
 * Shows the help text inside a scroll view and scrolls to the section named by the "header"
 * argument, falling back to the lifelog section when that value is missing or unknown. While
 * resumed, it registers with its HelpActivity so the activity can call scrollTo when a header is
 * tapped again, and it unregisters on pause. scrollTo reads the title's position after a short
 * delay, once layout has had a chance to run.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.lifelog.R;

/**
 * A fragment representing the help.
 */
public class HelpFragment extends Fragment {

    private View mView;

    private static final String INTENT_EXTRA_NAME_HEADER = "header";

    private static final String INTENT_EXTRA_VALUE_LIFE_LOG = "life_log";
    private static final String INTENT_EXTRA_VALUE_JOURNEY_VIEW = "journey_view";
    private static final String INTENT_EXTRA_VALUE_DASHBOARD = "dashboard";
    private static final String INTENT_EXTRA_VALUE_MAP = "map";
    private static final String INTENT_EXTRA_VALUE_ACTIVITY_GRAPH = "activity_graph";
    private static final String INTENT_EXTRA_VALUE_LIFE_BOOKMARK = "life_bookmark";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getActionBar().setTitle(R.string.options_menu_item_help);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; mView is kept because scrollTo looks up views from it later.
        mView = inflater.inflate(R.layout.help_fragment_view, null);

        String header = getArguments().getString(INTENT_EXTRA_NAME_HEADER);
        int viewId;
        if (INTENT_EXTRA_VALUE_LIFE_LOG.equals(header)) {
            viewId = R.id.title_lifelog;
        } else if (INTENT_EXTRA_VALUE_JOURNEY_VIEW.equals(header)) {
            viewId = R.id.title_journey_view;
        } else if (INTENT_EXTRA_VALUE_DASHBOARD.equals(header)) {
            viewId = R.id.title_dashboad;
        } else if (INTENT_EXTRA_VALUE_MAP.equals(header)) {
            viewId = R.id.title_map;
        } else if (INTENT_EXTRA_VALUE_ACTIVITY_GRAPH.equals(header)) {
            viewId = R.id.title_activity;
        } else if (INTENT_EXTRA_VALUE_LIFE_BOOKMARK.equals(header)) {
            viewId = R.id.title_life_bookmark;
        } else {
            viewId = R.id.title_lifelog;
        }

        // The scroll is queued rather than done now, because the view has not yet been attached or
        // laid out when onCreateView runs.
        scrollTo(viewId);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HelpActivity)getActivity()).regist(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((HelpActivity)getActivity()).unregist();
    }

    public void scrollTo(final int viewId) {
        Handler handler = new Handler();
        // Waits 10 ms on the current thread's looper, then reads the title's top offset and posts
        // the scroll to the ScrollView's own queue, so it runs after pending layout work.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final ScrollView scrollView = (ScrollView)mView.findViewById(R.id.scroll_view);
                TextView view = (TextView)mView.findViewById(viewId);
                final int top = view.getTop();
                scrollView.post(new Runnable() {

                    @Override
                    public void run() {
                        scrollView.scrollTo(0, top);
                    }
                });
            }
        }, 10);
    }
}
