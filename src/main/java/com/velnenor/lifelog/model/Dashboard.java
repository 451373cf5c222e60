package com.velnenor.lifelog.model;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class used for the Dashboard presentation. The Dashboard has an array of
 * {@link Tile} which are of the same types as used for Data presentation
 */

public class Dashboard {

    /**
     * This list contains all the items that are created and used in the
     * dashboard. Default dashboard does not contain the Select all tile.
     */
    private static final TileCreator[] DEFAULT_DASHBOARD_ITEMS = {
            new ActivityTileCreator(ActivityType.CALORIES),
            new ActivityTileCreator(ActivityType.WEIGHT),
            new ActivityTileCreator(ActivityType.STEPS),
            new ActivityTileCreator(ActivityType.WALKING),
            new ActivityTileCreator(ActivityType.BODYEFFORT),
            new ActivityTileCreator(ActivityType.RUNNING),
            new ActivityTileCreator(ActivityType.SLEEP),
            new ActivityTileCreator(ActivityType.BICYCLE),
            new ActivityTileCreator(ActivityType.TRANSPORTATION),
    };

    /**
     * This list is the items that the Dashboard should use.
     */
    private final List<Tile> mItems;

    /**
     * Tiles are built once, here, in the order the creators are given; each creator receives the
     * resources of the passed context.
     */
    private Dashboard(Context context, List<TileCreator> items) {
        mItems = new ArrayList<>();
        Resources resources = context.getResources();
        for (TileCreator item : items) {
            mItems.add(item.make(resources));
        }

    }

    /**
     * Get the Dashboard with all default items.
     *
     * @return a Dashboard
     */
    public static Dashboard getDefaultDashboard(Context context) {
        // Arrays.asList wraps the shared static array, so every dashboard is built from the same
        // creator instances, and any state set on one carries into all later dashboards.
        return new Dashboard(context, Arrays.asList(DEFAULT_DASHBOARD_ITEMS));
    }
    /**
     * The edit tile is not in the default list; callers that want it must add it themselves.
     */
    public static Tile createEditTile(Context context){
        return new EditTileCreator().make(context.getResources());
    }
    /**
     * List of all the {@link Tile} that should be shown on the Dashboard
     *
     * @return the modifiable list of tile
     */
    public List<Tile> getAllDashboardTiles() {
        // Returns a copy, so callers may add or remove tiles without changing this dashboard; the
        // Tile objects themselves are shared.
        return new ArrayList<>(mItems);
    }

    /**
     * Holds one item and turns it into a Tile using the given resources.
     */
    private abstract static class TileCreator<T> {
        private final T mItem;

        TileCreator(T item) {
            mItem = item;
        }

        final T getItem() {
            return mItem;
        }

        abstract Tile make(Resources resources);
    }

    /**
     * Class for creating tiles for {@link ActivityType} items which will
     * always exceed the goal.
     */
    private static class ActivityTileCreator extends TileCreator<ActivityType> {

        /**
         * Tiles start visible; only hide() turns this off.
         */
        private boolean mIsVisible;

        /**
         * @param item
         *            Construct {@link ActivityTileCreator} for a given
         *            {@link ActivityType}
         */
        ActivityTileCreator(ActivityType item) {
            super(item);
            mIsVisible = true;
        }

        /**
         * Returns this so it can be chained onto the constructor inside a list initializer.
         */
        public ActivityTileCreator hide(){
            mIsVisible = false;
            return this;
        }

        @Override
        Tile make(Resources resources) {
            ActivityType item = getItem();
            String uniqueId = item.getType();
            Tile.Style style = createStyle(resources, item);
            Tile tile = new Tile(uniqueId, style);
            // Visibility is applied after construction, so a hidden creator still produces a full
            // tile with its style.
            tile.setVisible(mIsVisible);
            return tile;
        }

        Tile.Style createStyle(Resources resources, ActivityType item) {
            // The counts 1 and Integer.MAX_VALUE select the unit forms stored as singular and
            // plural.
            String unitSingular = resources.getString(item.getUnit(1));
            String unitPlural = resources.getString(item.getUnit(Integer.MAX_VALUE));
            int backgroundColor = item.getPrimaryColor();
            int valueTextColor = item.getPrimaryDarkColor();
            // false gives the normal icon, true the icon for a reached goal.
            int img = item.getIconResourceId(false);
            int imgGoal = item.getIconResourceId(true);

            Tile.Style.Builder builder = Tile.Style.getBuilder()
                    .setIconResources(img, imgGoal)
                    .setColors(backgroundColor, valueTextColor)
                    .setUnitResources(unitSingular, unitPlural);

            Tile.Style.ValuePresenter valuePresenter;
            // A goal unit of 1 means the value is a time in minutes
            if (item.getGoalUnit() == 1) {
                valuePresenter = new Tile.Style.ValuePresenter() {
                    @Override
                    public String format(Context context, float progress) {
                        // Rounds to the nearest whole minute before formatting, e.g. 89.6 becomes
                        // 90.
                        return TimeUtils.convertMinutesToMinutesAndHours(Math.round(progress));
                    }
                };
            } else if (ActivityType.WEIGHT.equals(item)) {
                valuePresenter = new Tile.Style.ValuePresenter() {
                    @Override
                    public String format(Context context, float progress) {
                        return PresentationHelper.getFormattedWeight(context, progress);
                    }
                };
            } else {
                valuePresenter = new Tile.Style.ValuePresenter() {
                    @Override
                    public String format(Context context, float progress) {
                        // Other values are rounded half up to a whole number, e.g. 2.5 shows as 3.
                        return PresentationHelper.getValue(Math.round(progress));
                    }
                };
            }
            builder.setValuePresenter(valuePresenter);
            return builder.create();
        }

    }

    /**
     * Class for creating tiles for {@link ActivityType} items which have a
     * limit set in the goals.
     */
    private static class LimitedActivityTileCreator extends ActivityTileCreator {
        /**
         * @param item
         *            Tile for a specific {@link ActivityType}
         */
        LimitedActivityTileCreator(ActivityType item) {
            super(item);
        }

        /**
         * Uses the LIMIT threshold type. Visibility is left at Tile's default here, so hide() has
         * no effect on tiles from this creator.
         */
        @Override
        Tile make(Resources resources) {
            ActivityType item = getItem();
            String uniqueId = item.getType();
            Tile.Style style = createStyle(resources, item);
            return new Tile(uniqueId, style, Tile.ThresholdType.LIMIT);
        }
    }

    /**
     * Has no item: super(null) means getItem() returns null.
     */
    public static class EditTileCreator extends TileCreator<Object> {
        /**
         * Fixed id that sets the edit tile apart from activity tiles, whose ids are their type
         * strings.
         */
        public static final String ID = "MANAGE_DASHBOARD_TILE";

        public EditTileCreator() {
            super(null);
        }

        @Override
        public Tile make(Resources res) {
            // The same icon serves both states. Colors are 0 and no units or value presenter are
            // set.
            Tile.Style style = Tile.Style
                    .getBuilder()
                    .setIconResources(R.drawable.ic_manage_dashboard, R.drawable.ic_manage_dashboard)
                    .setColors(0, 0)
                    .create();
            return new Tile(ID, style);
        }


    }
}
