/*
 * Binds board content to a RecyclerView through one SessionCardDelegate under view type 1. The
 * delegate list is static, so every adapter instance shares the same delegate object; stable ids
 * are enabled in the constructor.
 */
package com.velnenor.lifelog.ui.location.adapter;

import com.velnenor.lifelog.ui.location.delegate.SessionCardDelegate;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.ArrayList;
import java.util.List;

public class SessionBoardAdapter extends BaseAdapter {

    static final int VIEW_TYPE_SESSION_SELECTED_CARD = 1;

    private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();

    static {
        DELEGATES.add(new SessionCardDelegate(VIEW_TYPE_SESSION_SELECTED_CARD));
    }

    public SessionBoardAdapter(AdapterContent boardContent) {
        super(boardContent, DELEGATES);
        setHasStableIds(true);
    }
}
