/*
 * Adapter for the session board: every position is drawn by one SessionCardDelegate under a single
 * view type, and item ids are declared stable. The delegate list is static, so all instances share
 * the same delegate.
 */
package com.velnenor.lifelog.ui.location;

import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.ArrayList;
import java.util.List;

class SessionBoardAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_SESSION_SELECTED_CARD = 1;
    private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();

    static {
        DELEGATES.add(new SessionCardDelegate(VIEW_TYPE_SESSION_SELECTED_CARD));
    }

    SessionBoardAdapter(AdapterContent content) {
        super(content, DELEGATES);
        setHasStableIds(true);
    }
}
