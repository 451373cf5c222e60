package com.velnenor.lifelog.ui.drawer;

import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the drawer content. This can be created using the {@link com.velnenor.lifelog.ui.drawer.DrawerContent.Builder Builder}.
 * DrawerContent is a list of {@link com.velnenor.lifelog.ui.drawer.DrawerItem items} meant to be added to the Drawer.
 */
public class DrawerContent {

    private final List<DrawerItem> mItems;
    /**
     * Holds clickable items only, keyed by id. Separators live only in mItems, and a duplicate id
     * keeps the last item added.
     */
    private final Map<Integer, ClickableDrawerItem> mItemMap;

    private DrawerContent() {
        mItems = new ArrayList<>();
        mItemMap = new HashMap<>();
    }

    /**
     * Creates a new builder for this class.
     *
     * @return the builder
     */
    public static Builder getContentBuilder() {
        return new Builder();
    }

    private void add(DrawerItem item) {
        mItems.add(item);
    }

    /**
     * Java picks this overload by static type. A ClickableDrawerItem passed as a plain DrawerItem
     * would go to the list but never reach the map.
     */
    private void add(ClickableDrawerItem item) {
        mItems.add(item);
        mItemMap.put(item.getItemId(), item);
    }

    int size() {
        return mItems.size();
    }

    DrawerItem get(int position) {
        return mItems.get(position);
    }

    /**
     * These read-only views are live, so later builder additions show up in them.
     */
    List<DrawerItem> getContent() {
        return Collections.unmodifiableList(mItems);
    }

    Map<Integer, ClickableDrawerItem> getContentMap() {
        return Collections.unmodifiableMap(mItemMap);
    }

    /**
     * Builds the drawer content item by item.
     */
    public static class Builder {
        /**
         * The builder wraps one instance, and create() returns that same object. Adding items
         * after create() changes content already handed out.
         */
        private final DrawerContent mItems = new DrawerContent();

        private Builder() {
        }

        /**
         * Adds a separator item that will draw a line with a label.
         * @param labelResId a string resource id to display as label or 0
         * @return the builder
         */
        public Builder addLabelSeparator(@StringRes int labelResId) {
            mItems.add(new LabelDrawerItem(labelResId, false));
            return this;
        }

        /**
         * Adds a line without a label.
         * @return the builder
         * @see #addLabelSeparator(int)
         */
        public Builder addSeparator() {
            // A plain line is a label separator with resource id 0.
            return addLabelSeparator(0);
        }

        /**
         * Adds a menu item that when clicked will execute the action.
         * @param uniqueId an uniqueId for the item
         * @param iconResId the resource id for the icon or 0
         * @param nameResId the resource id for the name or 0
         * @param action the action to execute on click
         * @param isGrayedOut if it should display a darker version of the icon
         * @return the builder
         */
        public Builder addItem(int uniqueId, int iconResId, int nameResId,
                DrawerItem.Action action, boolean isGrayedOut) {
            mItems.add(new ClickableDrawerItem(uniqueId, iconResId, nameResId, action, isGrayedOut));
            return this;
        }

        /**
         * Creates the content to be added to the Drawer.
         * This can be retrieved at any time and added more items.
         *
         * @return the content
         */
        public DrawerContent create() {
            return mItems;
        }
    }
}
