package com.velnenor.lifelog.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ViewHolder utilities
 */
public class ViewHolderUtils {

    /**
     * Get application context from view holder
     * @param holder View holder
     * @return Application context
     */
    public static Context getApplicationContext(RecyclerView.ViewHolder holder) {
        View v = holder.itemView;
        Context applicationContext = null;
        // Returns null when the item view or its context is missing, so callers must handle null.
        if (v != null && v.getContext() != null) {
            applicationContext = v.getContext().getApplicationContext();
        }

        return applicationContext;
    }
}
