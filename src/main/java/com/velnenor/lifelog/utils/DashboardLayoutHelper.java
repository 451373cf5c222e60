package com.velnenor.lifelog.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Tile;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the storing, restoring and application of a user's dashboard layout.
 */
public class DashboardLayoutHelper {
    /**
     * The current version of the layout.
     */
    private static final int LAYOUT_VERSION = 1;

    /**
     * Constructor for the DashboardLayoutHelper.
     */
    private DashboardLayoutHelper() {
    }

    /**
     * Applies the layout of a list of tiles based on a saved layout. If no layout exist, only tile
     * functionality is applied, i.e. invisible tiles will be removed from the list of tiles.
     *
     * @param context Context that will be used to load data
     * @param list List to modify based on saved layout
     */
    public static void applyDashboardLayout(Context context, List<Tile> list) {
        applyLayout(context, list, true);
    }

    /**
     * Applies the layout of a list of tiles based on a saved layout. If no layout exist, nothing is
     * performed.
     *
     * @param context Context that will be used to load data
     * @param list List to modify based on saved layout
     */
    public static void applyManageDashboardLayout(Context context, List<Tile> list) {
        applyLayout(context, list, false);
    }

    /**
     * When filter is true, hidden tiles are removed from the list. When it is false, they stay in
     * the list with their visibility updated.
     */
    private static void applyLayout(Context context, List<Tile> list, boolean filter) {
        // This is null both when nothing is stored and when the stored string fails to parse or
        // validate. In that case order and visibility are left as given.
        DashboardLayout layout = getStoredLayout(context);
        if (layout == null) {
            Logger.d("No previous layout found, doing nothing...");
            if (filter) {
                removeHiddenItems(list);
            }
        } else {
            Map<String, DashboardLayoutItem> itemMap = layout.getItemMap();

            // Update the Tiles from the stored layout
            sort(list, itemMap);
            // Visibility must come from the stored layout before removeHiddenItems runs, because
            // that method acts on it.
            updateState(list, itemMap);

            // Remove hidden items
            if (filter) {
                removeHiddenItems(list);
            }
        }
    }

    /**
     * Stores the layout of a list of tiles in {@link android.content.SharedPreferences}.
     *
     * @param context Context that will be used to store data
     * @param list List to read data from
     */
    public static void storeDashboardLayout(Context context, List<Tile> list) {
        // Positions are written as list indexes 0..n-1, which is what DashboardLayout.validateData
        // requires. Tiles left out of the list are missing from the stored layout. On the next
        // apply they count as unknown and keep their own visibility.
        int nbrOfItems = list.size();
        DashboardLayoutItem[] itemArr = new DashboardLayoutItem[nbrOfItems];

        for (int i = 0; i < nbrOfItems; ++i) {
            Tile tile = list.get(i);
            itemArr[i] = new DashboardLayoutItem(tile.getId(), i, tile.isVisible());
        }

        Logger.d("Storing new layout in shared pref");
        DashboardLayout layout = new DashboardLayout(LAYOUT_VERSION, itemArr);
        JsonObject layoutJson = layout.toJson();
        if (layoutJson == null) {
            Logger.d("Layout could not be serialized, nothing stored");
            return;
        }
        String layoutString = layoutJson.toString();
        SharedPreferencesHelper.setDashboardLayout(context, layoutString);
    }

    /**
     * Fetches a saved layout from {@link android.content.SharedPreferences}.
     *
     * @param context Context that will be used to store data
     * @return The current saved layout or null if none is saved
     */
    private static DashboardLayout getStoredLayout(Context context) {
        DashboardLayout layout = null;
        String layoutString = SharedPreferencesHelper.getDashboardLayout(context);

        if (layoutString == null) {
            Logger.d("No stored layout found...returning null");
        } else {
            // A corrupt or invalid stored string yields null here and is handled like no saved
            // layout.
            layout = DashboardLayout.toObject(layoutString);
        }

        return layout;
    }

    /**
     * Updates the state of tiles in a list using data from a layout map.
     *
     * @param list List to update state for
     * @param itemMap The saved layout
     */
    protected static void updateState(List<Tile> list, Map<String, DashboardLayoutItem> itemMap) {
        for (Tile t : list) {
            // Tiles with no stored item keep their current visibility.
            DashboardLayoutItem item = itemMap.get(t.getId());

            if (item != null) {
                t.setVisible(item.isVisible());
                Logger.d("[" + t.getId() + "]: " + (t.isVisible() ? "VISIBLE" : "HIDDEN"));
            }
        }
    }

    /**
     * Sorts the tiles using data from a layout map. Unknown layout items are placed before known
     * items. If we have two unknown items nothing is done (the ordering will be left unchanged).
     *
     * @param list List to sort
     * @param itemMap The saved layout
     */
    protected static void sort(List<Tile> list, final Map<String, DashboardLayoutItem> itemMap) {
        Comparator<Tile> comparator = new Comparator<Tile>() {
            @Override
            public int compare(Tile t1, Tile t2) {
                int result = 0;

                // The same instance always compares equal, which skips the map lookups.
                if (t1 != t2) {
                    DashboardLayoutItem dli1 = itemMap.get(t1.getId());
                    DashboardLayoutItem dli2 = itemMap.get(t2.getId());

                    if (dli1 == null || dli2 == null) {
                        boolean notNull1 = dli1 != null;
                        boolean notNull2 = dli2 != null;

                        // A tile with no stored item scores 0 and a known one scores 1, so unknown
                        // tiles sort first. Two unknown tiles compare equal.
                        result = Integer.compare(notNull1 ? 1 : 0, notNull2 ? 1 : 0);
                    } else {
                        result = Integer.compare(dli1.getPosition(), dli2.getPosition());
                    }
                }

                return result;
            }
        };

        // Collections.sort is stable, so tiles that compare equal keep their current relative
        // order. For example, with stored positions A=0, B=1 and a new tile C, the result is C, A,
        // B.
        Collections.sort(list, comparator);
    }

    /**
     * Removes all tiles that are not to be visible in the list from a list of tiles.
     *
     * @param list List to update state for
     */
    protected static void removeHiddenItems(List<Tile> list) {
        // Removing through the iterator avoids ConcurrentModificationException. The list must
        // support removal.
        Iterator<Tile> iter = list.iterator();
        while (iter.hasNext()) {
            Tile tile = iter.next();
            if (!tile.isVisible()) {
                iter.remove();
            }
        }
    }

    /**
     * Represents a layout item. Serialization is made by using Gson.
     */
    protected static class DashboardLayoutItem {
        public static final String KEY_ID = "id";
        public static final String KEY_POSITION = "position";
        /**
         * Visibility is stored under the key "enabled". Changing any of these keys makes
         * previously saved layouts fail validateJson, so they are treated as absent.
         */
        public static final String KEY_VISIBLE = "enabled";

        /**
         * The annotation names must stay equal to the KEY_* constants: toJson writes the keys by
         * hand, while toObject reads through Gson.
         */
        @SerializedName(KEY_ID)
        private String mId;
        @SerializedName(KEY_POSITION)
        private int mPosition;
        @SerializedName(KEY_VISIBLE)
        private boolean mIsVisible;

        /**
         * Constructor for a layout item.
         *
         * @param id The identifier of our layout item. This must be unique for the Tile!
         * @param position The position of the Tile in the list
         * @param isVisible If the tile is to be visible in the view or not
         */
        public DashboardLayoutItem(String id, int position, boolean isVisible) {
            mId = id;
            mPosition = position;
            mIsVisible = isVisible;
        }

        /**
         * Get the identifier of our layout item.
         *
         * @return The identifier
         */
        public String getId() {
            return mId;
        }

        /**
         * Get the position of the layout item.
         *
         * @return The position
         */
        public int getPosition() {
            return mPosition;
        }

        /**
         * Check if the layout item is to be visible.
         *
         * @return True if visible False if not
         */
        public boolean isVisible() {
            return mIsVisible;
        }

        /**
         * Validates that the data is valid.
         *
         * @return True if valid else False.
         */
        public boolean validateData() {
            // A null or empty id, or a negative position, makes the item invalid.
            return !TextUtils.isEmpty(mId) && mPosition >= 0;
        }

        /**
         * Creates a JSON object of the DashboardLayoutItem.
         *
         * @return the JSON object
         */
        public JsonObject toJson() {
            JsonObject obj;

            // Invalid data gives null instead of an exception.
            if (!validateData()) {
                obj = null;
            } else {
                try {
                    obj = new JsonObject();
                    obj.addProperty(KEY_ID, mId);
                    obj.addProperty(KEY_POSITION, mPosition);
                    obj.addProperty(KEY_VISIBLE, mIsVisible);
                } catch (JsonSyntaxException e) {
                    obj = null;
                }
            }

            return obj;
        }

        /**
         * Creates a DashboardLayoutItem from a JSON string.
         *
         * @param jsonString The JSON string
         * @return The new DashboardLayoutItem
         */
        public static DashboardLayoutItem toObject(String jsonString) {
            DashboardLayoutItem item = null;

            try {
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(jsonString).getAsJsonObject();

                // Missing keys are rejected here, before Gson could leave fields at their default
                // values.
                if (validateJson(obj)) {
                    Gson gson = new Gson();
                    item = gson.fromJson(obj, DashboardLayoutItem.class);

                    if (!item.validateData()) {
                        item = null;
                    }
                }
            } catch (JsonParseException e) {
                item = null;
            }

            return item;
        }

        /**
         * Validates that all fields are present in the JsonObject.
         *
         * @param obj The JsonObject to validate
         * @return True is the fields are present else False
         */
        private static boolean validateJson(JsonObject obj) {
            return obj.has(KEY_ID) && obj.has(KEY_POSITION) && obj.has(KEY_VISIBLE);
        }
    }

    /**
     * Represents a layout. Serialization is made by using Gson.
     */
    protected static class DashboardLayout {

        public static final String KEY_VERSION = "version";
        public static final String KEY_ITEMS = "items";

        public static final int VERSION = 1;

        private static final Comparator<DashboardLayoutItem> COMPARATOR =
                new Comparator<DashboardLayoutItem>() {
                    @Override
                    public int compare(DashboardLayoutItem item1, DashboardLayoutItem item2) {
                        return Integer.compare(item1.getPosition(), item2.getPosition());
                    }
                };

        @SerializedName(KEY_VERSION)
        private int mVersion;
        @SerializedName(KEY_ITEMS)
        private DashboardLayoutItem[] mItems;

        /**
         * Constructor for a layout.
         *
         * @param version The version of the layout
         * @param items List of items in the layout
         */
        public DashboardLayout(int version, DashboardLayoutItem[] items) {
            mVersion = version;
            // The array is copied, so later changes to the caller's array do not affect the
            // layout. The items themselves are shared.
            mItems = items.clone();
        }

        /**
         * Get the version of the layout.
         *
         * @return The version
         */
        public int getVersion() {
            return mVersion;
        }

        /**
         * Get the list of items in a layout.
         *
         * @return The list of items
         */
        public List<DashboardLayoutItem> getItems() {
            // The list is backed by mItems: set() writes through, and add or remove is not
            // supported.
            return Arrays.asList(mItems);
        }

        /**
         * Get the items of a layout as a map with the item identifiers as key.
         *
         * @return The map with the items
         */
        public Map<String, DashboardLayoutItem> getItemMap() {
            Map<String, DashboardLayoutItem> map = new HashMap<>();

            for (DashboardLayoutItem item : mItems) {
                // If ids repeat, the last item wins. Layouts that pass validateData have unique
                // ids.
                map.put(item.getId(), item);
            }

            return map;
        }

        /**
         * Validates that the data is valid.
         *
         * @return True if valid else False.
         */
        public boolean validateData() {
            boolean valid;

            // An empty item array is rejected, so a layout without tiles can be neither serialized
            // nor restored.
            if (mVersion < 0 || mItems == null || mItems.length == 0) {
                valid = false;
            } else {
                List<DashboardLayoutItem> list = Arrays.asList(mItems);
                // This sorts mItems itself, because Arrays.asList is backed by the array. As a
                // result, validation leaves the items ordered by position.
                Collections.sort(list, COMPARATOR);
                int nbrOfItems = list.size();

                valid = true;
                Set<String> uniqueIdSet = new HashSet<>(nbrOfItems);
                for (int i = 0; i < nbrOfItems; ++i) {
                    DashboardLayoutItem item = list.get(i);

                    // After sorting, positions must be exactly 0..n-1. For example, {0,2,1}
                    // passes, while {0,2,3} and {0,0,1} fail.
                    if (item.getPosition() != i || !item.validateData()) {
                        valid = false;
                        break;
                    }

                    uniqueIdSet.add(item.getId());
                }

                // There must be a 1-1 relationship between id and items.
                valid &= uniqueIdSet.size() == nbrOfItems;
            }

            return valid;
        }

        /**
         * Creates a JSON object of the DashboardLayout.
         *
         * @return the JSON object
         */
        public JsonObject toJson() {
            JsonObject obj;

            // validateData runs first, so the items are written in position order.
            if (!validateData()) {
                obj = null;
            } else {
                try {
                    JsonArray arr = new JsonArray();

                    for (DashboardLayoutItem item : mItems) {
                        JsonObject itemObj = item.toJson();
                        if (itemObj != null) {
                            arr.add(itemObj);
                        } else {
                            // One item that cannot be serialized makes the whole layout null,
                            // through the catch below.
                            throw new JsonSyntaxException("Could not fully serialize");
                        }
                    }

                    obj = new JsonObject();
                    obj.addProperty(KEY_VERSION, mVersion);
                    obj.add(KEY_ITEMS, arr);
                } catch (JsonSyntaxException e) {
                    obj = null;
                }
            }

            return obj;
        }

        /**
         * Creates a DashboardLayout from a JSON string.
         *
         * @param jsonString The JSON string
         * @return The new DashboardLayout
         */
        public static DashboardLayout toObject(String jsonString) {
            DashboardLayout layout = null;
            try {
                JsonParser parser = new JsonParser();
                // getAsJsonObject throws IllegalStateException when the top level is not an
                // object, for example a JSON array. That exception is caught below.
                JsonObject obj = parser.parse(jsonString).getAsJsonObject();
                if (validateJson(obj)) {
                    Gson gson = new Gson();
                    layout = gson.fromJson(obj, DashboardLayout.class);

                    // Anything that Gson reads but that breaks the position or id rules is
                    // discarded as a whole.
                    if (!layout.validateData()) {
                        layout = null;
                    }
                }
            } catch (IllegalStateException | JsonParseException e) {
                layout = null;
            }

            return layout;
        }

        /**
         * Validates that all fields are present in the JsonObject.
         *
         * @param obj The JsonObject to validate
         * @return True is the fields are present else False
         */
        private static boolean validateJson(JsonObject obj) {
            return obj.has(KEY_VERSION) && obj.has(KEY_ITEMS);
        }
    }
}
