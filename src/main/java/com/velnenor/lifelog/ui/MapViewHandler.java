/*
 * Feeds one day of visited locations and the saved location types to a MapView, and replays them
 * up to a moving point in time. DataTask loads on a shared single-thread executor: it reads all
 * location types and the day's locations, with the last earlier location prepended, drops
 * consecutive repeats and thins the list until it is no longer above 400. onPostExecute then
 * rebuilds mLocationTypes and mAllItems. updateMap copies items whose start is not after mEndTime
 * into mCurrentItems and redraws only when that set changed. moveTo reloads when the day changes
 * and otherwise only recomputes.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.velnenor.lifelog.controller.DataListener;
import com.velnenor.lifelog.controller.VideoGameListener;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MapItem;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;
import com.velnenor.lifelog.mapcompability.MapFactory;
import com.velnenor.lifelog.mapcompatibility.api.MapDelegate;
import com.velnenor.lifelog.mapcompatibility.api.MapLocationType;
import com.velnenor.lifelog.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MapViewHandler implements VideoGameListener, DataListener {

    private Context mContext;

    private final List<MapItem> mAllItems = new ArrayList<MapItem>();

    private final List<MapLocationType> mLocationTypes = new ArrayList<MapLocationType>();

    private final ArrayList<MapItem> mCurrentItems = new ArrayList<MapItem>();

    /**
     * Set when parseLocations dropped a non-empty current set, so the next visible updateMap
     * redraws even if updateCurrentItems reports no change; it is reset only during a visible
     * update.
     */
    private boolean mCurrentItemsCleared;

    private MapView mMapView;

    /**
     * Bounds of the day being shown, plus the replay time; DataTask reads the bounds, so they must
     * be updated before a load is queued.
     */
    private long mStartOfDay, mEndOfDay, mEndTime;

    private static final int CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY = 400;

    /**
     * Static and single-threaded, so loads from every handler run one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService sExecutor = Executors
            .newSingleThreadExecutor();

    private Fragment mMapFragment;

    /**
     * Held weakly so a pending DataTask does not keep the activity alive; results are dropped once
     * it is gone.
     */
    private final WeakReference<Activity> mActivity;

    private Handler mHandler;

    public MapViewHandler(Context context, Handler handler, long endTime, Fragment fragment,
            boolean enableGestures, boolean enableClick, MapLoadedListener mapLoadedListener,
            Activity activity) {
        mContext = context;
        mActivity = new WeakReference<Activity>(activity);

        mEndTime = endTime;
        Pair<Long, Long> startEndTime = TimeUtils.getStartEndOfDay(endTime);
        mStartOfDay = startEndTime.first;
        mEndOfDay = startEndTime.second;
        // mHandler must be set before initMapView, which passes it into the MapView constructor.
        mHandler = handler;
        initMapView(fragment, enableGestures, enableClick, mapLoadedListener);

        // Load the map data
        new DataTask(mActivity).executeOnExecutor(sExecutor);
    }

    private void initMapView(Fragment fragment, boolean enableGestures, boolean enableClick,
            MapLoadedListener mapLoadedListener) {
        // A null fragment is rejected at once, since updateMap later checks its visibility.
        if (fragment == null) {
            throw new IllegalArgumentException("we must set Fragment when initMapView");
        }

        mMapFragment = fragment;

        MapDelegate mapDelegate = MapFactory.createMapDelegate(fragment, mContext,
                mapLoadedListener);
        mMapView = new MapView(mHandler, mapDelegate, enableGestures, enableClick);
    }

    public void setCamera(Location currentPos) {
        mMapView.initCamera(currentPos);
        updateMap();
    }

    public void setScreenSize(int width, int height) {
        mMapView.setScreenSize(width, height);
    }

    public void updateMap() {
        // While the fragment is hidden, nothing is recomputed or drawn and mCurrentItemsCleared
        // stays set, so the pending redraw happens on the next visible call.
        if (mMapFragment.isVisible()) {
            // updateCurrentItems is evaluated first, so mCurrentItems is brought up to date before
            // the flag is considered.
            boolean currentItemsUpdated = updateCurrentItems(mEndTime) || mCurrentItemsCleared;
            mCurrentItemsCleared = false;

            if (currentItemsUpdated) {
                mMapView.updateMap(mCurrentItems, mLocationTypes);
            }
        }

    }

    /**
     * Updates the list of current items, based on the current time. Current items are the SFPs
     * which have occurred between the start of the current day, and the current time. This is used
     * for updating the map during the 'video game' functionality.
     * @return True if items were added or removed, false if no changes were made.
     */
    private boolean updateCurrentItems(long currentTime) {
        boolean ret = false;

        // Remove old data
        if (mStartOfDay == 0
                || mEndOfDay == 0
                || mStartOfDay > currentTime
                || mEndOfDay < currentTime) {
            // remove old items
            if (!mCurrentItems.isEmpty()) {
                // Zero bounds, or a time outside the day, mean the current set belongs to another
                // day, so it is emptied and counted as a change.
                mCurrentItems.clear();
                ret = true;
            }
        }

        // add items up to the current time, remove later ones
        for (MapItem item : mAllItems) {
            // Items starting at or before the time join the set and later ones leave it, so moving
            // back in time shrinks it; with starts at 09:00 and 12:00 and a time of 10:00, only
            // the first stays.
            if (item.getStartTime() <= currentTime) {
                // MapItem does not override equals, so contains and remove match by reference;
                // this holds because mCurrentItems is cleared whenever mAllItems is rebuilt.
                if (!mCurrentItems.contains(item)) {
                    mCurrentItems.add(item);
                    ret = true;
                }
            } else {
                if (mCurrentItems.remove(item)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public void moveTo(long time) {
        // The new time is stored first so that either branch draws up to it.
        mEndTime = time;

        Pair<Long, Long> startEndTime = TimeUtils.getStartEndOfDay(time);
        // A change in the start of day means a new day; the new bounds are set before DataTask is
        // queued because it reads them.
        if (startEndTime.first != mStartOfDay) {
            // reload data if day has changed
            mStartOfDay = startEndTime.first;
            mEndOfDay = startEndTime.second;
            new DataTask(mActivity).executeOnExecutor(sExecutor);
        } else { // update map if day hasn't changed
            updateMap();
        }
    }

    @Override
    public void onDataChanged() {
        new DataTask(mActivity).executeOnExecutor(sExecutor);
    }

    private void parseLocationTypes(List<LocationType> locationTypes) {
        // Replaces the whole list; each type is copied with both its getMapIcon(true) and
        // getMapIcon(false) icons.
        mLocationTypes.clear();
        for (LocationType locationType : locationTypes) {
            mLocationTypes.add(new MapLocationType(locationType.getLocation(), locationType
                    .getType(), locationType.getName(),
                    locationType.getMapIcon(true), locationType.getMapIcon(false)));
        }
    }

    private void parseLocations(List<MoveLocation> locations) {
        mAllItems.clear();
        // Records that visible items were dropped, so updateMap redraws even if the new data
        // yields no current items.
        mCurrentItemsCleared |= !mCurrentItems.isEmpty();
        mCurrentItems.clear();

        for (MoveLocation location : locations) {
            mAllItems.add(new MapItem(location.getLocation(), location.getName(), location
                    .getStartTimeLong(), location.getEndTimeLong(),
                    location.getLocationType()));
        }
    }

    private static class DataHolder {
        private List<LocationType> locationTypes;

        private List<MoveLocation> locations;
    }

    private class DataTask extends AsyncTask<Void, Void, DataHolder> {

        WeakReference<Activity> mActivityAttached;

        private DataTask(WeakReference<Activity> activityWeakReference) {
            mActivityAttached = activityWeakReference;
        }

        @Override
        protected DataHolder doInBackground(Void... params) {

            final DataHolder data = new DataHolder();
            final ContentHandler contentHandler = new ContentHandler(mContext);

            data.locationTypes = contentHandler.getAllLocationTypes();

            // filter duplicates
            List<MoveLocation> locations = new ArrayList<MoveLocation>();

            // Prepends the last location from the 24 hours before the day starts, so the day's
            // path begins at the latest earlier position.
            MoveLocation prevLocation = contentHandler.getLastLocationIn(
                    mStartOfDay - TimeUnit.DAYS.toMillis(1), mStartOfDay);
            if (prevLocation != null) {
                locations.add(prevLocation);
            }

            locations.addAll(contentHandler.getLocationsIn(mStartOfDay, mEndOfDay));
            List<MoveLocation> filteredLocations = new ArrayList<MoveLocation>();
            MoveLocation prev = null;

            for (MoveLocation l : locations) {
                // Only consecutive repeats of the same location string are dropped: A, A, B, A
                // becomes A, B, A.
                if (prev == null || !prev.getLocation().equals(l.getLocation())) {
                    filteredLocations.add(l);
                    prev = l;
                }
            }

            locations.clear();
            locations.addAll(filteredLocations);

            // thin out the locations until they fit within the limit
            long timeSpan = 60 * 60 * 60; // initial time span in milliseconds
            // Each pass skips some items that lie within timeSpan of the last kept one; the span
            // starts at 60*60*60 = 216000 ms and doubles after any pass that removes nothing.
            while (locations.size() > CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY) {
                filteredLocations.clear();
                boolean skippedLastItem = false;

                Logger.d("Current map items exceeds maximum. Locations will be filtered.");
                for (int i = 0; i < locations.size(); i++) {
                    MoveLocation location = locations.get(i);
                    // skip a location close in time to the last kept one,
                    // but never skip two in a row
                    if (!skippedLastItem
                            && !locationIsOutsideTimespan(filteredLocations,
                                    location, timeSpan)) {
                        // A location within the span of the last kept item is skipped, but the
                        // item after a skip is always kept, so a pass removes at most about half;
                        // with starts every 100 s and a 216 s span, the items at 0, 100 and 200 s
                        // are kept, skipped and kept.
                        skippedLastItem = true;
                    } else {
                        filteredLocations.add(location);
                        skippedLastItem = false;
                    }

                    // keep all remaining items if maximum number items limit
                    // cannot be exceeded in current timespan
                    if (filteredLocations.size() + locations.size() - 1 - (i + 1)
                            < CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY) {
                        // Once the kept count plus the items still ahead, as computed above, falls
                        // below the limit, the rest are copied unchanged and the pass stops.
                        filteredLocations.addAll(locations.subList(i + 1, locations.size()));
                        break;
                    }

                }

                // widen timespan exponentially for next iteration
                if (filteredLocations.size() >= locations.size()) {
                    // Only a pass that removed nothing widens the span, so the next pass can skip
                    // items that lie further apart in time.
                    timeSpan *= 2;
                }
                locations.clear();
                locations.addAll(filteredLocations);
            }

            data.locations = locations;
            return data;
        }

        private boolean locationIsOutsideTimespan(List<MoveLocation> filteredLocations,
                MoveLocation location, long timeSpan) {
            // An empty kept list counts as outside, so the first item of every pass is kept.
            return filteredLocations.isEmpty() ||
                    filteredLocations.get(filteredLocations.size() - 1).getStartTimeLong()
                            < location.getStartTimeLong() - timeSpan;
        }

        @Override
        protected void onPostExecute(DataHolder result) {
            final Activity activity = mActivityAttached.get();
            // Results are discarded if the activity has been collected, is finishing or destroyed,
            // or if no data came back.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || result == null) {
                return;
            }
            parseLocationTypes(result.locationTypes);
            parseLocations(result.locations);
            updateMap();
        }
    }
}
