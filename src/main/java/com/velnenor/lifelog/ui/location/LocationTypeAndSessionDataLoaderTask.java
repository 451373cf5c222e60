/*
 * Loads one day's location points on a background thread, groups them into places with time spans,
 * picks a location type for each place and builds sessions for the listener. onPreExecute reports
 * the start. doInBackground reads stored points, merges nearby ones through addLocation and
 * isSameLocation, resolves types, thins a copy with filterLocations and hands everything to
 * SessionUtil. onPostExecute then delivers sessions and types. Context and listener are held
 * weakly, so a lost context yields empty lists and a lost listener hears nothing.
 */
package com.velnenor.lifelog.ui.location;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.utils.LocationUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Task loading the needed data to show locations
 */
public class LocationTypeAndSessionDataLoaderTask extends
        AsyncTask<Void, Void, LocationTypeAndSessionDataLoaderTask.LocationTypeAndSessionDataResult> {

    /**
     * Points closer than this many metres count as one place, for merging, type matching and
     * de-duplication alike.
     */
    private static final long LIMIT_FOR_MERGING_PLACES_METERS = 70;
    /**
     * A place with no known type is suggested only if its summed stays exceed 40 minutes.
     */
    private static final long TIME_LIMIT_FOR_SUGGESTING_PLACE = TimeUnit.MINUTES.toMillis(40);

    /** A high limit to avoid problems with too many items. */
    private static final int CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY = 400;

    private final WeakReference<Context> mContextWeakReference;
    private final long mStartTime;
    private final long mEndTime;
    private final WeakReference<LocationsProgressListener> mLocationsProgressListener;
    private final boolean mResetFocus;

    public LocationTypeAndSessionDataLoaderTask(Context context, long startOfDay, long endOfDay,
            boolean resetFocus, LocationsProgressListener locationsProgressListener) {
        mContextWeakReference = new WeakReference<>(context);
        mStartTime = startOfDay;
        mEndTime = endOfDay;
        mResetFocus = resetFocus;
        mLocationsProgressListener = new WeakReference<LocationsProgressListener>(
                locationsProgressListener);
    }

    @Override
    protected void onPreExecute() {
        LocationsProgressListener locationsProgressListener = mLocationsProgressListener.get();
        if (locationsProgressListener != null) {
            locationsProgressListener.onTaskStarted();
        }
    }

    @Override
    protected LocationTypeAndSessionDataResult doInBackground(Void... params) {
        LocationTypeAndSessionDataResult result = new LocationTypeAndSessionDataResult();
        Context appContext = mContextWeakReference.get();
        // An empty result is returned here, so onPostExecute still reports empty lists.
        if (appContext == null || isCancelled()) {
            return result;
        }
        SyncDataHandler handler = ContentHandlerFactory.getSyncDataHandler(appContext);
        List<MoveLocation> locations = handler.getLocations(mStartTime, mEndTime);
        // The server is asked only when nothing is stored for the range, and the store is then
        // read again.
        if (locations.isEmpty()) {
            DataRetriever dataRetriever = new DataRetriever(appContext);
            dataRetriever.getAndStoreLocations(
                    LoginUtils.getValidAuthentication(appContext),
                    TimeUtils.parseToServerTime(mStartTime),
                    TimeUtils.parseToServerTime(mEndTime));
            locations.addAll(handler.getLocations(mStartTime, mEndTime));
        }
        List<LocationType> locationTypes = handler.getAllLocationTypes();
        long locationStartTime = 0;
        long locationEndTime = 0;
        MoveLocation prevLocation = null;
        // Merge locations
        List<LocationData> mergedLocations = new ArrayList<>();
        // Consecutive points within 70 m of the run's first point form one stay that keeps that
        // point and its start, and only the end advances; e.g. A 8-9, A' 9-10, B 10-11 gives stays
        // A 8-10 and B 10-11.
        for (MoveLocation loc : locations) {
            if (prevLocation == null || !isSameLocation(loc.getLatLng(), prevLocation.getLatLng())) {
                if (prevLocation != null) {
                    addLocation(locationStartTime, locationEndTime, prevLocation, mergedLocations);
                }
                prevLocation = loc;
                locationStartTime = loc.getStartTimeLong();
                locationEndTime = loc.getEndTimeLong();
            } else {
                locationEndTime = loc.getEndTimeLong();
            }
        }
        
        //add the last one
        if (prevLocation != null) {
            // The loop flushes a run only when the next one starts, so the final run is added
            // here.
            addLocation(locationStartTime, locationEndTime, prevLocation, mergedLocations);
        }
        
        // Type precedence per place: its own type if among the stored types, else the first stored
        // type within 70 m, else a new suggested type if its stays exceed 40 minutes; otherwise it
        // gets none. Suggested types skip addIfNotInList.
        for (LocationData aLoc : mergedLocations) {
            MoveLocation loc = aLoc.getLocation();
            LocationType foundLocationType = getLocationType(locationTypes, loc);
            LocationType locationTypeOnLocation = loc.getLocationType();
            if (locationTypeOnLocation != null && locationTypes.contains(locationTypeOnLocation)) {
                addIfNotInList(result.locationTypes, locationTypeOnLocation);
            } else if (foundLocationType != null) {
                addIfNotInList(result.locationTypes, foundLocationType);
            } else if (aLoc.getDuration() > TIME_LIMIT_FOR_SUGGESTING_PLACE) {
                LocationType suggestedLocation = new LocationType(appContext, loc.getLocation(),
                        appContext.getResources().getString(R.string.building_suggested),
                        appContext.getResources().getString(R.string.map_dialog_location_suggested_other));
                result.locationTypes.add(suggestedLocation);
            }
        }

        //create locations data to pass to session util to be used when creating location sessions
        List<LocationData> sessionLocationData = new ArrayList<>();
        // Each place takes the first result type within 70 m; places with none are left out of the
        // session data.
        for (LocationData aLoc : mergedLocations) {
            for (LocationType aLocationType : result.locationTypes) {
                if (isSameLocation(aLocationType.getLatLng(), aLoc.getLocation().getLatLng())) {
                    aLoc.setLocationType(aLocationType);
                    sessionLocationData.add(aLoc);
                    break;
                }
            }
        }

        // Filter the locations
        List<MoveLocation> tempList = new ArrayList<>();
        // Filtering a copy leaves the original point list whole.
        tempList.addAll(locations);
        filterLocations(tempList);
        result.sessions.addAll(SessionUtil.getAllLocationSessions(appContext, tempList,
                sessionLocationData, mStartTime, mEndTime));
        return result;
    }

    /**
     * De-duplicates by distance: a type within 70 m of one already listed is dropped, so the
     * earlier one wins.
     */
    private void addIfNotInList(List<LocationType> locationTypes, LocationType locType) {
        boolean found = false;
        for (LocationType aType : locationTypes) {
            if (isSameLocation(aType.getLatLng(), locType.getLatLng())) {
                found = true;
                break;
            }
        }
        if (!found) {
            locationTypes.add(locType);
        }
    }

    /**
     * Returns the first stored type within 70 m in list order, not the nearest, or null.
     */
    private LocationType getLocationType(List<LocationType> locationTypes, MoveLocation loc) {
        for (LocationType aType : locationTypes) {
            if (isSameLocation(loc.getLatLng(), aType.getLatLng())) {
                return aType;
            }
        }
        return null;
    }

    /**
     * Return visits collect in one LocationData: e.g. A 8-10, B 10-11, A 11-12 gives A with two
     * pairs and B with one.
     */
    private void addLocation(long locationStartTime, long locationEndTime, MoveLocation location,
            List<LocationData> mergedLocations) {
        boolean found = false;
        for (LocationData aLoc : mergedLocations) {
            if (isSameLocation(location.getLatLng(), aLoc.getLocation().getLatLng())) {
                found = true;
                aLoc.addTimestamps(new Pair<>(locationStartTime, locationEndTime));
                break;
            }
        }
        if (!found) {
            LocationData aLoc = new LocationData(location);
            aLoc.addTimestamps(new Pair<>(locationStartTime, locationEndTime));
            mergedLocations.add(aLoc);
        }
    }

    private boolean isSameLocation(LatLng latLng1, LatLng latLng2) {
        // A missing coordinate never matches, so such a point always starts its own run and place
        // and gets no type by distance.
        if (latLng1 == null || latLng2 == null) {
            return false;
        }
        return LocationUtils.getDistance(latLng1, latLng2) < LIMIT_FOR_MERGING_PLACES_METERS;
    }

    @Override
    protected void onPostExecute(LocationTypeAndSessionDataResult result) {
        LocationsProgressListener locationsProgressListener = mLocationsProgressListener.get();
        if (locationsProgressListener != null) {
            locationsProgressListener.onTaskCompleted(result.sessions, result.locationTypes,
                    mResetFocus);
        }
    }

    /**
     * Shrinks the list in place: first drops each point whose getLocation() equals the last kept
     * one, then runs thinning passes while more than 400 remain.
     */
    private static void filterLocations(List<MoveLocation> locationList) {
        List<MoveLocation> tempLocations = new ArrayList<>();
        MoveLocation prevLocation = null;
        // Remove consecutive duplicate entries
        for (MoveLocation currentLocation : locationList) {
            if (prevLocation == null
                    || !prevLocation.getLocation().equals(currentLocation.getLocation())) {
                tempLocations.add(currentLocation);
                prevLocation = currentLocation;
            }
        }
        locationList.clear();
        locationList.addAll(tempLocations);
        // Filter, thinning out items close in time and widening the timespan as needed
        long maxLimitTimeSpan = 60 * 60 * 60;
        while (locationList.size() > CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY) {
            tempLocations.clear();
            // Keeping the item after any skipped one means a pass never drops two neighbours in a
            // row.
            boolean skippedLastItem = false;
            Logger.d("Current map items exceeds maximum. Locations will be filtered.");
            for (int i = 0; i < locationList.size(); i++) {
                MoveLocation locationItem = locationList.get(i);
                // Kept if the previous item was skipped or it starts more than the span after the
                // last kept item's start.
                if (skippedLastItem
                        || locationIsOutsideTimespan(tempLocations, locationItem, maxLimitTimeSpan)) {
                    tempLocations.add(locationItem);
                    skippedLastItem = false;
                } else {
                    skippedLastItem = true;
                }
                // Kept items plus those after i, less one; once under the limit the rest is copied
                // unchanged and the pass stops, so thinning touches only as much of the list as
                // needed.
                int remainingCapacity = tempLocations.size() + locationList.size() - 1
                        - (i + 1);
                if (remainingCapacity < CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY) {
                    tempLocations.addAll(locationList.subList(i + 1, locationList.size()));
                    break;
                }
            }
            // Nothing was removed, so the span widens for the next pass.
            if (tempLocations.size() >= locationList.size()) {
                maxLimitTimeSpan *= 2;
            }
            locationList.clear();
            locationList.addAll(tempLocations);
        }
    }

    private static boolean locationIsOutsideTimespan(List<MoveLocation> tempLocations,
            MoveLocation locationItem, long maxLimitTimeSpan) {
        // True for the first item, or when the last kept item started more than maxLimitTimeSpan
        // before this one.
        return tempLocations.isEmpty()
                || tempLocations.get(tempLocations.size() - 1).getStartTimeLong() < locationItem
                        .getStartTimeLong() - maxLimitTimeSpan;
    }

    // ------------------------------------------------------------------------
    //
    // Support classes
    //
    // ------------------------------------------------------------------------

    static class LocationTypeAndSessionDataResult {
        /**
         * Both lists start empty, so an early return still gives the listener non-null lists.
         */
        private final List<LocationType> locationTypes = new ArrayList<>();
        private final List<Session> sessions = new ArrayList<>();
    }
}
