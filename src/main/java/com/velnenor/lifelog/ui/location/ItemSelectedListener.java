/*
 * Callback reporting whether the item at a given position is now selected.
 */
package com.velnenor.lifelog.ui.location;

public interface ItemSelectedListener {
    void itemSelected(boolean isSelected, int position);
}
