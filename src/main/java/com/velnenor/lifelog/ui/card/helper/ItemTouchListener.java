/*
 * Declares one callback that receives a container and position when an item is dismissed.
 */
package com.velnenor.lifelog.ui.card.helper;

import android.view.ViewGroup;

public interface ItemTouchListener {

    void onItemDismiss(ViewGroup container, int position);
}
