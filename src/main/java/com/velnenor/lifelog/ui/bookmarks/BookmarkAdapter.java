/*
 * Builds the bookmark list adapter from two delegates, one for header rows and one for bookmark
 * rows, and hands them to the base adapter with the content.
 */
package com.velnenor.lifelog.ui.bookmarks;

import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for the bookmark list
 */
public class BookmarkAdapter extends BaseAdapter {
    /**
     * Each delegate gets its own view type id, so header and bookmark rows keep their ids
     * distinct.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_BOOKMARK = 1;

    /**
     * Static, so it is filled once at class load and every BookmarkAdapter receives the same two
     * delegate objects.
     */
    private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();

    static {
        DELEGATES.add(new HeaderDelegate(VIEW_TYPE_HEADER));
        DELEGATES.add(new BookmarkDelegate(VIEW_TYPE_BOOKMARK));
    }

    /**
     * Constructor
     *
     * @param adapterContent Adapter content
     */
    public BookmarkAdapter(final AdapterContent adapterContent) {
        super(adapterContent, DELEGATES);
    }
}
